package app.library

import kotlin.enums.EnumEntries

/** Timing phase that PhaseTimer accounts time to. */
enum class LockKind {
    OTHER, FILES, ACTIVITY_LOCK, LOCK_WAIT, RECOVERY, DATABASE;

    companion object {
        @JvmField val ENTRIES: EnumEntries<LockKind> = entries
    }
}
