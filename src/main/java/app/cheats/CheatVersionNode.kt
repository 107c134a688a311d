/*
 * One version entry: its title, banner name and cheat groups.
 */
package app.cheats

internal data class CheatVersionNode(
    val title: String,
    val bannerName: String?,
    val groups: ArrayList<CheatGroupNode>
)
