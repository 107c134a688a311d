package app.library

/** Metadata of a partially downloaded file. */
data class PartialMeta(
    val url: String,
    val sha256: String,
    val sizeBytes: Long,
    val etag: String,
    val received: Long,
)
