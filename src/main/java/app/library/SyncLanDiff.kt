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
) {
    /** The codec's names for the two sides, the action and the chosen device. */
    val remote: SyncLanStamp? get() = first
    val local: SyncLanStamp? get() = second
    val state: ItemState get() = action
    val chosenDevice: String? get() = selectedDevice
}

typealias SyncLanDiff = SyncLanDifference
