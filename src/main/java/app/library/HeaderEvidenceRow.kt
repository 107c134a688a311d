package app.library

/** 头部/补丁取证记录。 */
public data class HeaderEvidenceRow(
    val romFileId: Long,
    val padChecked: Boolean,
    val paddedHit: Boolean,
    val paddedFill: Int?,
    val paddedSize: Long?,
    val paddedSha1: ByteArray?,
    val headerTitle: String?,
    val gameCode: String?,
    val makerCode: String?,
    val byteBc: Int?,
    val complementOk: Boolean?,
    val logo96Ok: Boolean?,
    val screenscraperQueriedAt: Long?,
    val screenscraperResult: String?,
    val screenscraperGameId: Long?,
    val padEvidenceSize: Long?,
    val padSha1Zero: ByteArray?,
    val padSha1Ff: ByteArray?,
)
