package app.library

/**
 * Data class equality compares scope, owner and item, so equal triples are one key.
 */
data class SyncUserKey(val scope: String, val owner: String, val item: String) {
    /** The sync session's name for [item]. */
    val name: String get() = item
}

typealias EntryKey2 = SyncUserKey
