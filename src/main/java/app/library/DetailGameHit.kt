/*
 * Immutable value holder of an id plus display, series, initial and sort strings and aliases;
 * data-class equality compares every field, including alias list order.
 */
package app.library

data class DetailGameHit(
    val id: String,
    val displayNameZh: String,
    val displayNameEn: String,
    val seriesZh: String,
    val seriesEn: String,
    val initial: String,
    val aliases: List<String>,
    val seriesNameZh: String,
    val seriesNameEn: String,
    val originalName: String,
    val initialZh: String,
    val initialEn: String,
    val sortPinyin: String,
    val sortEn: String,
    val seriesOriginal: String,
)
