package app.library

/**
 * searchKeys is declared in the body, so equals, hashCode, toString and component functions ignore
 * it. It is computed once per instance, and copy() recomputes it from the new displayNameZh and
 * aliases. Optional text defaults to empty, lists to empty and influenceStatus to "pending".
 */
data class ShowcaseCartridge(
    val id: String,
    val unidentified: Boolean,
    val displayNameZh: String,
    val displayNameEn: String,
    val originalName: String,
    val nointroName: String = "",
    val filenameStem: String = "",
    val summaryZh: String = "",
    val summaryEn: String = "",
    val initialZh: String,
    val initialEn: String,
    val sortPinyin: String,
    val sortEn: String,
    val year: Int,
    val primaryGenre: String,
    val genres: List<String> = emptyList(),
    val seriesId: String,
    val seriesNameZh: String,
    val seriesNameEn: String,
    val seriesOriginal: String,
    val seriesSummaryZh: String,
    val seriesSummaryEn: String,
    val seriesPinyin: String,
    val subseriesZh: String,
    val subseriesEn: String,
    val publisherId: String,
    val publisherNameZh: String,
    val publisherNameEn: String,
    val publisherOriginal: String,
    val publisherPinyin: String,
    val aliases: List<String> = emptyList(),
    val favorite: Boolean = false,
    val pending: Boolean = false,
    val unavailable: Boolean = false,
    val romCount: Int = 0,
    val lastPlayed: Long = 0L,
    val roms: List<ShowcaseRom> = emptyList(),
    val previewRom: ShowcaseRom? = null,
    val previewRoms: List<ShowcaseRom> = emptyList(),
    val influenceStatus: String = "pending",
    val influenceSortIndex: Int = 0,
    val platform: String,
) {
    // Readings of the Chinese display name and every alias, used for search.
    val searchKeys: List<String> = (listOf(displayNameZh) + aliases)
        .flatMap { TitleSorter.readingsOf(it) }

    // The names the sync code's hall helpers read.
    val nameZh: String get() = displayNameZh

    val nameEn: String get() = displayNameEn

    // Higher is more influential (sortGames sorts descending): approved games by sort index, 1 first, as CatalogComparator orders them; other cards below.
    val influence: Int get() = if (influenceStatus == "approved" && !unidentified) -influenceSortIndex else Int.MIN_VALUE

    val seriesTitle: String get() = seriesOriginal

    val publisherTitle: String get() = publisherOriginal
}

// The sync code names a showcase card CatalogGame.
typealias CatalogGame = ShowcaseCartridge
