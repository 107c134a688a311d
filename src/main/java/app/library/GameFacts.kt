/*
 * Carries one game entry's facts as an immutable data class: bilingual names and summaries,
 * series, subseries, publisher and genre fields, plus aliases and region sets. Nullable ids and
 * preferredRegion mark a link the entry lacks.
 */
package app.library

// 一份游戏条目的全部事实（来自 pack），中英文原样携带。
data class GameFacts(
  val gameId: Long,
  val displayName: String,
  val displayNameZh: String,
  val displayNameEn: String,
  val summaryZh: String,
  val summaryEn: String,
  val originalName: String,
  val year: Int,
  val preferredRegion: String?,
  val platform: String,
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
  val aliases: List<String>,
  val secondaryGenres: List<String>,
  val regionSets: Set<String>,
) {
  // RowQueryFunction's names for the preferred region and the declared region sets.
  val defaultRegion: String? get() = preferredRegion
  /**
   * Both getters return the backing property itself, so defaultRegion is null whenever
   * preferredRegion is, and regions is the same set instance as regionSets.
   */
  val regions: Set<String> get() = regionSets
}
