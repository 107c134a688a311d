package app.cheats

/**
 * A titled group of cheats. Data-class copies share the same mutable leaves list.
 */
data class CheatGroupNode(
    /** Title of the group. */
    val title: String,
    /** Cheats in this group. */
    val leaves: ArrayList<CheatLeaf>,
)
