package app.cheats



/**
 * A list of cheat groups under an optional set title.
 */
class CheatGroupSet(
    /** Title of the set, if any. */
    val title: String?,
    /** Cheat groups of the set. */
    val groups: List<CheatGroupNode>,
) : CheatPageState()
