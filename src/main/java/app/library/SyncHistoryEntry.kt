/*
 * Construction throws IllegalArgumentException unless sequence is positive and contentHash is
 * non-blank.
 */
package app.library

data class SyncHistoryEntry(
    val group: SyncHistoryGroup,
    val sequence: Long,
    val contentHash: String,
    val writtenAt: Long?,
) {
    init {
        require(sequence > 0 && contentHash.isNotBlank())
    }

    /** The codec's name for [contentHash]. */
    val hash: String get() = contentHash
}
