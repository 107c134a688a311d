/*
 * One row holding a save's two names, its current and backup times as strings, and its older and
 * locked flags.
 */
package app.library

data class ReplaceRow(
    val id: String,
    val nameZh: String,
    val nameEn: String,
    val currentTime: String,
    val backupTime: String,
    val older: Boolean,
    val locked: Boolean,
)
