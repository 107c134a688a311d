package app.library

/**
 * Remembered sort choices: one settings key per tab, and for the grouped tabs (series, genre,
 * publisher) a second one for the games inside a hall; the values are the modes [sortGames] and
 * [defaultSortMode] know.
 */
object SortKeys {
    private val gameModes = setOf("name", "year", "influence", "recent")

    fun categoryKey(tab: String, inHall: Boolean): String = if (inHall) "排序:$tab:馆内" else "排序:$tab"

    /** The values a tab's list may be sorted by: games by any game mode, halls by name or their default order. */
    fun tabSortKeys(tab: String, inHall: Boolean): Set<String> =
        if (inHall || tab !in SortPreferences.groupKeys) gameModes
        else setOf("name", defaultSortMode(tab, false))
}
