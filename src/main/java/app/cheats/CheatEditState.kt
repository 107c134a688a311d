package app.cheats

import app.bridge.CheatUtils

/** Editable name and body of a cheat, remembering the values it started with. */
class CheatEditState(
    val id: String?,
    var name: String,
    var body: String,
    val tag: String?,
) {
    /**
     * These are captured once at construction, and later edits to name and body do not change
     * them.
     */
    val originalName: String = name
    val originalBody: String = body

    // SessionTask kind 15's names: the edited name and body it commits, and the body as code.
    val draftName: String get() = name
    val draftCode: String get() = body
    var code: String
        get() = body
        set(value) { body = value }

    /** True when the trimmed name or the normalized body differs from the starting values. */
    fun hasChanged(): Boolean {
        // Whitespace at the ends of the name, and body differences removed by normalizeBody, do
        // not count as changes.
        if (name.trim() == originalName.trim() &&
            CheatUtils.normalizeBody(body) == CheatUtils.normalizeBody(originalBody)
        ) {
            return false
        }
        return true
    }
}
