package app.library

/**
 * Immutable snapshot, so each progress update needs a new copy.
 */
data class ScanProgress(
    val active: Boolean,
    val phase: String,
    val found: Int,
    val done: Int,
    val total: Int,
    val listed: Int,
)
