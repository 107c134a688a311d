/*
 * One custom cheat row tied to a ROM file id, with ordering and enabled flag.
 */
package app.library

data class CustomCheatRow(
    val cheatId: String,
    val romFileId: Long,
    val groupName: String,
    val description: String,
    val originalText: String,
    val sortOrder: Long,
    val enabled: Boolean,
    val modifiedAt: Long
)
