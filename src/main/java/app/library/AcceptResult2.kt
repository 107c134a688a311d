package app.library

/** What RomLibrary2.linkRom reports: the accepted game's names, or not accepted. */
data class AcceptResult2(
    val nameZh: String = "",
    val nameEn: String = "",
    val accepted: Boolean = false,
)
