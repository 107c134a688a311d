package app.library

/**
 * Display names, series names, initial and aliases for one game.
 */
data class GameName(
    val zh: String,
    val en: String,
    val seriesZh: String,
    val seriesEn: String,
    val initial: String,
    val aliases: List<String>,
) {
    // RomLibrary2 reads the display names as nameZh / nameEn.
    val nameZh: String get() = zh
    val nameEn: String get() = en
}

typealias GameInfo = GameName
