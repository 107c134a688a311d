package app.library

import app.bridge.SyncTask2

class SnapshotCaptureRef(
    private val snapshot: () -> Any?,
    private val conflicts: (Any?) -> Any?,
    private val round: SyncLanCompareMetrics.Round,
    private val metrics: SyncLanCompareMetrics,
    private val store: SyncLanDocuments,
) : (() -> Any?) -> ByteArray {
    /**
     * Runs the capture under the store lock; the result must be a ByteArray.
     */
    override fun invoke(block: () -> Any?): ByteArray =
        store.lock.runLocked(SyncTask2(snapshot, block, conflicts, metrics, round)) as ByteArray
}
