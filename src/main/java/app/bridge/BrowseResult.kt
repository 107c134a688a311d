package app.bridge

/**
 * The answer of browse(): the listed folder, its parent inside a storage root ("" at a root) and the
 * entries; [code] is "" when [ok], else "outside", "unreadable" or "failed".
 */
data class BrowseResult(
    val ok: Boolean,
    val path: String,
    val parent: String,
    val entries: List<RomEntry>,
    val code: String,
)
