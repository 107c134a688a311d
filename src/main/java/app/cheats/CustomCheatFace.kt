package app.cheats

/** Id, name, original text and enabled state of a local Custom Cheat. */
data class CustomCheatFace(
    val id: String?,
    val name: String,
    val original: String?,
    val enabled: Boolean,
)
