package app.library

/**
 * Every field is nullable, so a copy may carry any subset.
 */
data class SyncRetentionCopy(
    val contentHash: String?,
    val source: String?,
    val writtenAt: Long?,
) {
    /** [contentHash] under the name the manifest writer reads it by. */
    val hash: String? get() = contentHash
}
