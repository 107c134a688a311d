package app.library

/**
 * One LAN capture, run under the document store's lock: the snapshot is taken (timed as
 * SNAPSHOT), handed to the conflict check, and the caller's block then gives the captured bytes.
 */
class SnapshotCapture(
    private val snapshot: () -> Any?,
    private val block: () -> Any?,
    private val conflicts: (Any?) -> Any?,
    private val metrics: PhaseTimer2,
    private val round: ScanCounters,
) : () -> Any? {
    override fun invoke(): Any? {
        val taken = metrics.measure(CaptureStep.SNAPSHOT, round) { snapshot() }
        conflicts(taken)
        return metrics.measure(CaptureStep.ENCODE, round) { block() }
    }
}

/** The LAN sync's saved documents as a capture sees them: the lock every capture is taken under. */
class SyncLanDocuments(val lock: Any = Any())
