package app.library

/** One member of a showcase preview, with the fields needed to draw it. */
data class ShowcasePreviewMember(
    val romId: Long,
    val gameId: Long?,
    val sha1: String,
    val available: Boolean,
    val pending: Boolean,
    val kind: String,
    val region: String,
    val firstSeen: Long,
    val videoRegion: String,
    val filename: String,
    val rev: Int,
    val markers: List<String>,
    val languages: ArrayList<String>,
)
