package app.library

/** LAN 收件结果：状态 + 数据字节 / 历史字节。 */
data class SyncLanReceipt(
    val status: ItemStatus,
    val bytes: ByteArray?,
    val history: ByteArray?,
)

/** The sync session's name for a receive result. */
typealias CompareResult = SyncLanReceipt
typealias SyncUnitReceipt = SyncLanReceipt
