package app.library

data class Ready3(
    val sessionKey: String,
    val payload: Builtin,
    val capabilities: Set<String>,
    val kind: SkinConfig
) : LaunchResult {
    /**
     * The printed name is Ready, not the class name Ready3.
     */
    override fun toString() =
        "Ready(sessionKey=$sessionKey, payload=$payload, capabilities=$capabilities, kind=$kind)"
}
