package app.library

import app.bridge.CallbackDispatcher

internal class SaveBatchReader(
    private val store: SyncLibraryBackend,
    private val identity: SyncRomIdentity,
    private val callback: CallbackDispatcher,
) : () -> Any? {
    /**
     * Each invocation calls findCandidates again; results are never cached between calls.
     */
    override fun invoke(): Any? = store.findCandidates(identity, callback)
}

/** The save copies of a ROM come from SaveManager. */
typealias SyncLibraryBackend = SaveManager

/** SaveManager.listCopies, telling [onLoaded] once the copies are loaded. */
private fun SaveManager.findCandidates(identity: SyncRomIdentity, onLoaded: (Any?) -> Any?): List<IndexedSaveCopy> =
    listCopies(identity) { onLoaded(Unit) }
