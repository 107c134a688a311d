package app.library

/**
 * Cheat choice that names a custom cheat by its id.
 */
internal data class Custom(val cheatId: String) : UseCheat()
