package app.library

/** What SessionRegistry.guardedRun did: ran the body (Proceed) or refused it. */
sealed class GuardResult

/** The owner changed before or while the body ran. */
object WrongOwner : GuardResult()

/** The key is already in flight or confirmed. */
object Duplicate : GuardResult()

object Proceed : GuardResult()
