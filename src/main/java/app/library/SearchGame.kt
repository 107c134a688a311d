package app.library

/**
 * Game and series names in three forms each.
 */
data class SearchGame(
    val id: Long,
    val zh: String,
    val en: String,
    val original: String,
    val seriesZh: String,
    val seriesEn: String,
    val seriesOriginal: String
)
