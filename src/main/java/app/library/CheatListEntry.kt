/*
 * Holds one cheat entry's key, enabled flag, version id, bilingual text fields and code.
 */
package app.library

data class CheatListEntry(
    val key: String,
    val enabled: Boolean,
    val versionId: Long,
    val groupZh: String,
    val groupEn: String,
    val descriptionZh: String,
    val descriptionOriginal: String,
    val borrowedZh: String,
    val borrowedEn: String,
    val code: String,
)
