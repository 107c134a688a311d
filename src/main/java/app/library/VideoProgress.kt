/*
 * Reports a task's phase and copied bytes; the total may be null.
 */
package app.library

data class VideoProgress(
    val taskId: String,
    val phase: OpState,
    val copiedBytes: Long,
    val totalBytes: Long?,
)
