package app.library

/**
 * Both stamps are nullable, so any comparison must handle either side being absent.
 */
data class SyncLanDifference(
    val sessionId: String,
    val kind: ItemKind,
    val action: ItemState,
    val first: SyncLanStamp?,
    val second: SyncLanStamp?,
    val selectedDevice: String?,
)

typealias SyncLanDiff = SyncLanDifference
