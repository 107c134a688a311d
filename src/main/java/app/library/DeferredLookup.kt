package app.library

class DeferredLookup(
    private val store: LibraryStore,
    private val key: CatalogLookupKey,
    private val kind: Int,
) : () -> Any? {
    /**
     * Only kind 0 calls identify; every other value reaches franchiseCatalogEntry.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> store.catalog.identify(key)
        else -> store.catalog.franchiseCatalogEntry(key)
    }
}
