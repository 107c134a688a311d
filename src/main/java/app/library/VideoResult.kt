/*
 * Outcome of one video task, with an optional reason, pack and missing-byte count.
 */
package app.library

data class VideoResult(
    val taskId: String,
    val operation: String?,
    val success: Boolean,
    val reason: ErrorReason? = null,
    val pack: VideoPackInfo? = null,
    val missingBytes: Long? = null,
)
