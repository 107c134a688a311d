package app.library

/** What a play session's sealed file shows: absent, unreadable, another session's, or this one's. */
sealed class SessionState

object Missing : SessionState()

object Unreadable : SessionState()
