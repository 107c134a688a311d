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
    val cartridges: List<ShowcaseCartridge>,
    val influenceState: String,
    val influenceRank: Int,
    val influenceCoverage: String,
    val influenceFirstYear: Int,
) {
    /** buildGroups orders halls by this key. */
    val sortKey: String get() = sortPinyin
}

// buildGroups' name for a hall.
typealias CollectionGroup = ShowcaseHall
