package app.library

/**
 * Carries the exception thrown while waiting for the pending close, such as a timeout.
 */
data class CloseUnconfirmed(val error: Exception) : SyncUtils()
