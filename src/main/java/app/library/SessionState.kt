package app.library

/** What a play session's sealed file shows: absent, unreadable, another session's, or this one's. */
sealed class SessionState {
    companion object {
        /** A sha1 as the hex name of its save folder and seal file. */
        fun sha1Hex(sha1: ByteArray): String = ByteCodec.toHex(sha1)
    }
}

object Missing : SessionState()

object Unreadable : SessionState()
