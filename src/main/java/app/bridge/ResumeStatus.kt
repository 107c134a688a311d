package app.bridge

/**
 * A cartridge's resume state for the detail page: when the resume record was written (seconds),
 * the play time, the screenshot file, whether a record is there and can be read, and whether play
 * sessions are still unsettled.
 */
data class ResumeStatus(
    val writtenAtSeconds: Long,
    val playTimeMs: Long,
    val shotPath: String,
    val present: Boolean,
    val readable: Boolean,
    val unsettled: Boolean,
)
