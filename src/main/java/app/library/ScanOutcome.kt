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
    // reading, inflating/parsing, and the rest of the elapsed time, which is hashing.
    val readMs: Long get() = readNanos
    val inflateMs: Long get() = parseNanos
    val hashMs: Long get() = (elapsed - readNanos - parseNanos).coerceAtLeast(0L)
}

/** Settlement's name for a read file's outcome. */
typealias PreparedRead = ScanOutcome
