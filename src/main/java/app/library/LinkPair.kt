package app.library

/** Result of settling two links to one peer: the link to start on next and the session to retire. */
data class LinkPair<out A, out B>(val store: A, val target: B) {
    // LanSyncSession.openLink's names: the link to start next and the session to retire.
    val next: A get() = store
    val retired: B get() = target
}
