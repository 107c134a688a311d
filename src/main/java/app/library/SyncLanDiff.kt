package app.library

/**
 * Both stamps are nullable, so any comparison must handle either side being absent.
 */
data class SyncLanDifference(
    val id: String,
    val kind: SyncKind,
    val action: SyncLanAction,
    val first: SyncLanStamp?,
    val second: SyncLanStamp?,
    val selectedDevice: String?,
)
