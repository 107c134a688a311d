package app.library

/**
 * Carries the exception thrown while waiting for the pending close, such as a timeout.
 */
data class CloseUnconfirmed(val error: Exception) : SyncUtils()

/** The pending close was waited for and the confirm step ran. */
object CloseConfirmed : SyncUtils()

/** The pending close was waited for, but the open was no longer wanted, so confirm did not run. */
object CloseSkipped : SyncUtils()

/** SessionRegistry.guardedRun: the owner ticket changed, so the body's work belongs to nobody. */
object WrongOwner : SyncUtils()

/** SessionRegistry.guardedRun: the key is already in flight or confirmed, so the body did not run. */
object Duplicate : SyncUtils()

/** SessionRegistry.guardedRun: the body ran for the current owner. */
object Proceed : SyncUtils()
