package app.library

import android.graphics.drawable.Drawable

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
    val preview: List<Drawable?>,
    val influenceState: String,
    val influenceRank: Int,
    val influenceCoverage: String,
    val influenceFirstYear: Int,
)
