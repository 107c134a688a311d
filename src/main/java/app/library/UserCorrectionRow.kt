package app.library

import android.database.Cursor

/**
 * One correction row keyed by romFileId; nullable columns may be absent.
 */
data class UserCorrectionRow(
    val romFileId: Long,
    val gameId: Long?,
    val unassigned: Boolean,
    val language: String?,
    val kind: String?,
    val baseVersionId: Long?,
    val acceptedGameId: Long?,
    val superseded: Boolean
) {
    // The names RomLibrary (excluded, versionId, title, note) and WebDavClient (filenameGameId)
    // read these columns by.
    val excluded: Boolean get() = unassigned
    val versionId: Long? get() = baseVersionId
    val filenameGameId: Long? get() = acceptedGameId
    val title: String? get() = kind
    val note: Long? get() = acceptedGameId

    // ShowcaseTask's name for the language list, as stored (comma-separated).
    val languages: String? get() = language

    fun copy(languages: String?): UserCorrectionRow = copy(language = languages)

    fun copy(versionId: Long?): UserCorrectionRow = copy(baseVersionId = versionId)

    /** WebDavClient's copy with its three redirected ids. */
    fun copy(gameId: Long?, versionId: Long?, filenameGameId: Long?): UserCorrectionRow =
        copy(gameId = gameId, baseVersionId = versionId, acceptedGameId = filenameGameId)

    companion object {
        fun fromCursor(cursor: Cursor): UserCorrectionRow = readCorrection(cursor)
    }
}

/** RomLibrary2 names the correction row UserCorrectionEntity. */
typealias UserCorrectionEntity = UserCorrectionRow

/** RomLibrary and WebDavClient name the correction row UserCorrection. */
typealias UserCorrection = UserCorrectionRow
