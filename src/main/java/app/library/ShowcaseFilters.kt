/*
 * Holds a text query plus initial, genre and language filters, each defaulting to 全部.
 */
package app.library

data class ShowcaseFilters(
    val query: String = "",
    val initial: String = "全部",
    val genre: String = "全部",
    val language: String = "全部",
)
