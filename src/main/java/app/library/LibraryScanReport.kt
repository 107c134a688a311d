package app.library

/**
 * Per-scan counts and phase durations in milliseconds, plus whether the scan was cancelled.
 */
data class LibraryScanReport(
    val notice: ScanNotice,
    val findMs: Long,
    val readMs: Long,
    val matchMs: Long,
    val files: Int,
    val identified: Int,
    val cartridges: Int,
    val cancelled: Boolean,
    val inflateMs: Long,
    val hashMs: Long,
    val writeMs: Long,
    val writeBatches: Int,
    val readWallMs: Long,
    val scanMs: Long,
    val contentChanged: Boolean,
)
