package app.library

/** Result of dispatching a started session to the launcher: started, or failed with a reason. */
sealed interface StartResult : AcceptDecision

data class Failure(val reason: FailReason) : StartResult
