package app.library

/** A candidate game of a pending entry, with the names it is shown by. */
data class GameRef(
    val id: String,
    val displayNameZh: String,
    val displayNameEn: String,
    val seriesZh: String,
    val seriesEn: String,
    val initial: String,
    val aliases: List<String>,
)
