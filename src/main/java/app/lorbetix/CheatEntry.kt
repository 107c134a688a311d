package app.lorbetix

/** A single cheat entry with its group and name texts and its codes. */
data class CheatEntry(
        val key: String,
        val enabled: Boolean,
        val groupZh: String,
        val groupEn: String,
        val nameZh: String,
        val nameOrig: String,
        val borrowedZh: String,
        val borrowedEn: String,
        val codes: List<String>
)
