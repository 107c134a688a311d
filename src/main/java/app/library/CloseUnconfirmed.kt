package app.library

/**
 * Carries the exception thrown while waiting for the pending close, such as a timeout.
 */
data class CloseUnconfirmed(val error: Exception) : SyncUtils()

/** The close was not waited for: confirm was not wanted. */
object CloseSkipped : SyncUtils()

/** The pending close ended in time and confirm ran. */
object CloseConfirmed : SyncUtils()
