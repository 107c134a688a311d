package app.lorbetix

/**
 * The note entry for one session.
 *
 * @property sessionId matching backup session id
 * @property playTimeMs session play time
 * @property writtenAtUnixMs wall-clock time the note was saved
 * @property changes the session's settings and cheat changes
 */
data class SessionNote(
    val sessionId: String,
    val playTimeMs: Long,
    val writtenAtUnixMs: Long,
    val changes: SessionChanges,
)
