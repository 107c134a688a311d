package app.library

/** Strict snapshots must have a profile binding. */
data class SyncSaveDocument(
    val saveBasename: String,
    val romSize: Long,
    val snapshot: SyncSaveSnapshot,
    val binding: SyncSaveBinding?,
) {
    /** The sync manager's name for [binding]. */
    val profile: SyncSaveBinding? get() = binding

    init {
        // This also rejects a binding on a non-strict snapshot. A mismatch throws
        // IllegalArgumentException.
        require(snapshot.content.strict == (binding != null)) { "profile binding mismatch" }
    }

    /** The codec's name for [romSize]. */
    val size: Long get() = romSize
}
