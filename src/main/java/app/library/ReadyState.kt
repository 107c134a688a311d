package app.library

internal data class Ready(
    val sessionKey: String,
    val prepared: PreparedSession,
) : FileNames()
