package app.library

/**
 * Equality compares reason, so failures with different text are never equal.
 */
data class Failed(val reason: String) : SyncStatus()
