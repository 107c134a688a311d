package app.cheats

/**
 * One cheat entry in a group, with its enabled flag and original text.
 */
data class CheatLeaf(
    /** Key of the cheat entry. */
    val key: String,
    /** Display title of the cheat. */
    val title: String,
    /** Whether the cheat is enabled. */
    val enabled: Boolean,
    /** Original text of the entry. */
    val original: String,
    /** Whether the original text is shown. */
    val showOriginal: Boolean,
)
