package app.library

/** ROM 文件夹中新发现的文件位置。 */
data class NewFileLocation(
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
)
