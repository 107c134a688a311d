/*
 * Carries one game's names, year, preferred region, series fields, publisher fields and platform
 * as a single flat row. The id and region properties read gameId and preferredRegion on each
 * access rather than storing copies, so they always match those fields. region is null whenever
 * preferredRegion is null.
 */
package app.library

data class HallGameRow(
    val gameId: Long,
    val displayName: String,
    val displayNameZh: String,
    val displayNameEn: String,
    val originalName: String,
    val year: Int,
    val preferredRegion: String?,
    val seriesId: Long?,
    val seriesNameZh: String,
    val seriesNameEn: String,
    val seriesOriginal: String,
    val seriesSummaryZh: String,
    val seriesSummaryEn: String,
    val seriesPinyin: String,
    val subseriesZh: String,
    val subseriesEn: String,
    val primaryGenre: String,
    val publisherId: Long?,
    val publisherNameZh: String,
    val publisherNameEn: String,
    val publisherOriginal: String,
    val publisherPinyin: String,
    val platform: String,
) {
    // ShowcaseTask's names for the id and the region versions are ordered by.
    val id: Long get() = gameId
    val region: String? get() = preferredRegion
}
