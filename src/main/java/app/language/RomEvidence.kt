package app.language

/**
 * Data-class equality covers every field, so seenNames order also matters.
 */
data class RomEvidence(
    val size: Long,
    val crc32: Long,
    val md5: DigestBytes,
    val sha1: DigestBytes,
    val header: Header,
    val padded: PaddedHashes?,
    val memberPath: String?,
    val seenNames: List<SeenName>,
    // Always left unset here; still part of equality and the string form.
    val screenScraper: Any? = null,
)
