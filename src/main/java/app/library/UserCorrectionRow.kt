package app.library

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
)

/** RomLibrary2 names the correction row UserCorrectionEntity. */
typealias UserCorrectionEntity = UserCorrectionRow
