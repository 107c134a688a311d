package app.lorbetix

/** A custom cheat of the roster: its id (without "u/"), name, group, code text and state. */
data class CustomCheat(
    val id: String,
    var name: String,
    var group: String,
    var code: String,
    var enabled: Boolean,
) {
    /** Its roster path, "u/" and the id, as the roster changes name it. */
    val path: String get() = "u/$id"
}
