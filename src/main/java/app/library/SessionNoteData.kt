package app.library

/**
 * Play time is a duration; the write time is an epoch timestamp.
 */
data class SessionNoteData(
    val sessionId: String,
    val playTimeMs: Long,
    val writtenAtUnixMs: Long,
    val changes: SessionChangeList,
)
