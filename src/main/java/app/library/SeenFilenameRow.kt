/*
 * A rom file's seen name, parsed name, optional language tag and last-seen time.
 */
package app.library

data class SeenFilenameRow(
    val romFileId: Long,
    val fileName: String,
    val parsedName: String,
    val languageTag: String?,
    val lastSeenAt: Long,
)
