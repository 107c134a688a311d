package app.library

import app.language.ArchiveResult
import app.language.FileRef

/**
 * One discovered file after it was opened and read: the target, the opened file, what the
 * archive scan found, and the read's timings in nanoseconds (elapsed covers opening as well).
 */
class ScanOutcome(
    @JvmField val target: ScanTarget,
    @JvmField val fileRef: FileRef,
    @JvmField val result: ArchiveResult,
    @JvmField val elapsed: Long,
    @JvmField val readNanos: Long,
    @JvmField val parseNanos: Long,
) : ResultBase() {
    // The timings under the names settlement adds them to its stats by (still nanoseconds):
    // ArchiveReadTask passes the inflating time as readNanos and the hashing time as parseNanos;
    // the rest of the elapsed time is reading.
    val readMs: Long get() = (elapsed - readNanos - parseNanos).coerceAtLeast(0L)
    val inflateMs: Long get() = readNanos
    val hashMs: Long get() = parseNanos
}

/** Settlement's name for a read file's outcome. */
typealias PreparedRead = ScanOutcome
