/*
 * Result of one library scan: a notice, per-phase millisecond timings, file, identification and
 * cartridge counts, and cancelled and content-changed flags.
 */
package app.library

data class LibraryScanReport(
    @JvmField val notice: ScanNotice,
    val findMs: Long,
    val readMs: Long,
    val matchMs: Long,
    val files: Int,
    val identified: Int,
    @JvmField val cartridges: Int,
    @JvmField val cancelled: Boolean,
    val inflateMs: Long,
    val hashMs: Long,
    val writeMs: Long,
    val writeBatches: Int,
    val readWallMs: Long,
    val scanMs: Long,
    @JvmField val contentChanged: Boolean,
)
