package app.library

/** Why a launch or an attach to a running session was refused. */
enum class FailReason { PROTOCOL_INCOMPATIBLE, START_FAILED }

typealias RejectReason = FailReason
