package app.library

/**
 * Every field is nullable, so a copy may carry any subset.
 */
data class SyncRetentionCopy(
    val hash: String?,
    val source: String?,
    val writtenAt: Long?,
)
