package app.library

import app.library.SyncRomIdentity as CatalogLookupKey

class DeferredLookup(
    private val store: SaveManager,
    private val key: CatalogLookupKey,
    private val kind: Int,
) : () -> Any? {
    /**
     * Only kind 0 calls identify; every other value reaches the store's catalog entry (storeEntry).
     */
    override fun invoke(): Any? = when (kind) {
        0 -> store.identify(key)
        else -> store.storeEntry(key)
    }
}
