package app.library

/**
 * A plain holder; displayName and hint may be null.
 */
class SyncEntry(
    val name: String,
    val displayName: String?,
    val priority: Int,
    val hint: String?
)
