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
