package app.library

/** Result of settling two links to one peer: the link to start on next and the session to retire. */
data class LinkPair<out A, out B>(val store: A, val target: B)
