/*
 * Holds a grouped cheat list with optional per-version groupings and its source.
 */
package app.cheats

internal data class CheatModel(
    val bannerName: String?,
    val groups: List<CheatGroupNode>,
    val versions: ArrayList<CheatVersionNode>?,
    val source: CheatSource = CheatSource.CATALOG
)
