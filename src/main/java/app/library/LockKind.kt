package app.library

/** Timing phase that PhaseTimer accounts time to. */
enum class LockKind {
    OTHER, FILES, ACTIVITY_LOCK, LOCK_WAIT, RECOVERY;

    companion object {
        @JvmField val ENTRIES: List<LockKind> = entries
    }
}
