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
    // BackgroundTask2 kind 9 reads the note as a settle request: the play time, the changes to
    // apply and the time they are applied at.
    val durationMs: Long get() = playTimeMs
    val outcome: SessionChangeList get() = changes
    val message: Long get() = writtenAtUnixMs
}
