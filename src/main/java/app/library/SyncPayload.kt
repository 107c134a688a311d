package app.library

/**
 * A peer's play index merged into the library (BackgroundTask2 kind 17, run by SyncTask kind 8):
 * its settled play sessions and its external play time per folder cell.
 */
data class SyncPayload(
    val sessions: List<PlaySessionRow>,
    val playtimes: List<SyncExternalPlay>,
)

/** SyncTask's name for the same update. */
typealias IndexUpdate = SyncPayload
