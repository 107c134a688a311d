package app.library


/**
 * 展品厅摘要。
 */
data class ShowcaseHall(
    val id: String,
    val entrance: String,
    val nameZh: String,
    val nameEn: String,
    val originalName: String,
    val summaryZh: String,
    val summaryEn: String,
    val sortPinyin: String,
    val count: Int,
    val yearMin: Int,
    val yearMax: Int,
    val preview: List<ShowcaseCartridge>,
    val influenceState: String,
    val influenceRank: Int,
    val influenceCoverage: String,
    val influenceFirstYear: Int,
) {
    /** The hall's sort key under the name SyncUtils reads. */
    val sortKey: String get() = sortPinyin
}
