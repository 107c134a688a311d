package app.library

/**
 * One file location row; romFileId and emptyReason may be null.
 */
data class FileLocationRow(
    val locationId: Long,
    val romFolderId: Long,
    val documentUri: String,
    val memberPath: String,
    val fileName: String,
    val size: Long,
    val modifiedAt: Long,
    val status: String,
    val lastSeenAt: Long,
    val romFileId: Long?,
    val emptyReason: String?,
    val archiveMemberRulesVersion: Int,
) {
    /** LibrarySession names the location id id. */
    val id: Long get() = locationId

    // The names the readability check and the best-copy choice read.
    val entryName: String get() = memberPath
    val path: String get() = documentUri
    val archiveDate: Long get() = modifiedAt
}
