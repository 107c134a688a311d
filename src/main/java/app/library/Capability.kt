package app.library

/** What a launched session offers; attach requires EXIT_RESULT for a builtin session. */
enum class Capability { EXIT_RESULT }

/** The launcher's answer to an attach: attached to the running session, or refused. */
data class Attached(val sessionId: String, val handle: Builtin) : AttachResult()

data class AttachRejected(val reason: RejectReason) : AttachResult()

/** The launcher protocol's failure: a launch that could not be started. */
typealias LaunchException = ParseFailure
