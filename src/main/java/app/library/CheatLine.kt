package app.library

/** A cheat line's key and its enabled state. */
data class CheatLine(val key: String, val enabled: Boolean)
