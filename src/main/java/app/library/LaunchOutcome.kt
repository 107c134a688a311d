package app.library

/** Result of a launch: whether it was accepted and, if not, why. */
data class LaunchOutcome(
    val accepted: Boolean,
    val reason: FailReason? = null,
    val playTimeMs: Long? = null,
    val saveCommitted: Boolean = false,
    val sessionKey: String? = null,
    val payload: Builtin? = null
) {
    /** The outcome of a start: accepted or refused, with the session key and payload. */
    constructor(accepted: Boolean, reason: FailReason?, sessionKey: String?, payload: Builtin?) :
        this(accepted, reason, null, false, sessionKey, payload)
}
