package app.library

data class Ready3(
    val sessionKey: String,
    val payload: Builtin,
    val capabilities: Set<Capability>,
    val kind: SkinConfig
) : LaunchResult {
    /**
     * The printed name is Ready, not the class name Ready3.
     */
    // PeerRegistry's names for the session id and handle.
    val id: String get() = sessionKey
    val handle: Builtin get() = payload

    override fun toString() =
        "Ready(sessionKey=$sessionKey, payload=$payload, capabilities=$capabilities, kind=$kind)"
}

/** A started launch session as the launcher protocol names it. */
typealias LaunchSession = Ready3
