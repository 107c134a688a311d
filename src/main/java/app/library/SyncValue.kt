package app.library

data class SyncValue(
    val contentHash: String?,
    val revision: SyncRevision,
) {
    /**
     * A value needs a content hash or at least one revision counter.
     */
    init { require(contentHash != null || revision.counters.isNotEmpty()) }
    /**
     * The hash is kept, so a null hash with empty counters throws.
     */
    fun withRevision(value: SyncRevision): SyncValue = SyncValue(contentHash, value)

    /** The sync exchange's name for [contentHash]. */
    val hash: String? get() = contentHash
}

/** The sync session's name for an item's stamped value. */
typealias ItemVersion = SyncValue
