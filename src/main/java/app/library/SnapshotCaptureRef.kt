/*
 * Produces bytes for a block by running a SnapshotCapture while holding the store's lock.
 */
package app.library

import app.library.SnapshotCapture as SyncTask2

class SnapshotCaptureRef(
    private val snapshot: () -> Any?,
    private val conflicts: (Any?) -> Any?,
    private val round: ScanCounters,
    private val metrics: PhaseTimer2,
    private val store: SyncLanDocuments,
) : (() -> Any?) -> ByteArray {
    /**
     * The cast throws ClassCastException if the locked run returns anything other than a
     * ByteArray.
     */
    override fun invoke(block: () -> Any?): ByteArray =
        ScopedLocks.runLocked(store.lock, SyncTask2(snapshot, block, conflicts, metrics, round)) as ByteArray
}
