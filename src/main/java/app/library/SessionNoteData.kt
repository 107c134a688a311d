package app.library

/**
 * Play time is a duration; the write time is an epoch timestamp.
 */
data class SessionNoteData(
    val sessionId: String,
    val playTimeMs: Long,
    val writtenAtUnixMs: Long,
    val changes: SessionChangeList,
) {
    // The names the settle task (BackgroundTask2 kind 9) reads a seal file's note by.
    val durationMs: Long get() = playTimeMs
    val outcome: SessionChangeList get() = changes
    val message: Long get() = writtenAtUnixMs
}

/** A session's seal-file note as the settle task takes it. */
typealias SettleRequest = SessionNoteData
