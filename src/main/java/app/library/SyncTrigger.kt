package app.library

/** Why a cloud sync was requested; the scheduler collects them until a batch takes them. */
enum class SyncTrigger {
    APP_OPEN,
    SCHEDULED,
    RETRY,
    LOCAL_USER_CHANGE,
    RECONNECTED,
    MANUAL,
    SAVED_BACKGROUND,
    SAVED_EXIT,
}
