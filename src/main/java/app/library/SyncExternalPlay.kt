package app.library

/** 同步用的外部设备游玩记录。 */
data class SyncExternalPlay(
    val deviceId: String,
    val cell: String,
    val core: String,
    val sha1: ByteArray,
    val accumulatedMs: Long,
    val lastPlayedAt: Long?,
) {
    // BackgroundTask2 kind 17's names: the folder's sync cell (hashed folder URI) and the play time.
    val folderHash: String get() = cell
    val playtimeMs: Long get() = accumulatedMs

    // The LAN merge's names for the core and the accumulated time.
    val coreBase: String get() = core
    val totalTimeMs: Long get() = accumulatedMs
}
