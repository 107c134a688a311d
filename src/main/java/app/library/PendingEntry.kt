/*
 * Holds one pending entry: ids and filename, three status flags defaulting to false, paired Zh/En
 * text fields defaulting to empty strings, candidate GameRefs and a list of diffs. Only id,
 * segment, filename and cartridgeId must be given. Data-class equality compares every field, both
 * lists included.
 */
package app.library

data class PendingEntry(
    val id: String,
    val segment: String,
    val filename: String,
    val cartridgeId: String,
    val assigned: Boolean = false,
    val unidentified: Boolean = false,
    val suspected: Boolean = false,
    val displayNameZh: String = "",
    val displayNameEn: String = "",
    val languageZh: String = "",
    val languageEn: String = "",
    val languageInferred: Boolean = false,
    val reason: String = "",
    val headerNameZh: String = "",
    val headerNameEn: String = "",
    val nameNameZh: String = "",
    val nameNameEn: String = "",
    val candidates: List<GameRef> = emptyList(),
    val catalogNameZh: String = "",
    val catalogNameEn: String = "",
    val catalogVersionZh: String = "",
    val catalogVersionEn: String = "",
    val catalogLanguageZh: String = "",
    val catalogLanguageEn: String = "",
    val previousNameZh: String = "",
    val previousNameEn: String = "",
    val diffs: List<String> = emptyList(),
)
