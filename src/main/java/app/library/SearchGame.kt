/*
 * Holds a game's id with its titles and series titles, each also readable under a second name.
 */
package app.library

data class SearchGame(
    val id: Long,
    val zh: String,
    val en: String,
    val original: String,
    val seriesZh: String,
    val seriesEn: String,
    val seriesOriginal: String
) {
    // ShowcaseTask's names for the titles.
    val titleZh: String get() = zh
    /**
     * Each alias returns its backing field unchanged.
     */
    val titleEn: String get() = en
    val seriesTitleZh: String get() = seriesZh
    val seriesTitleEn: String get() = seriesEn
    val originalTitle: String get() = original
}
