package app.library

/**
 * Wraps one BuiltinLaunch; LaunchOutcome carries it as an optional payload.
 */
data class Builtin(val launch: BuiltinLaunch)

/** A builtin session's handle in the launcher protocol. */
typealias BuiltinHandle = Builtin
