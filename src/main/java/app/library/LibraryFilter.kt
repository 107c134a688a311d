package app.library

/**
 * The showcase's search and narrowing choices: search text, title initial, genre and region. An
 * empty value or "全部" leaves that filter off.
 */
data class LibraryFilter(
    val query: String = "",
    val initial: String = "",
    val genre: String = "",
    val region: String = "",
)
