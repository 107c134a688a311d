package app.library

/**
 * Outcome of committing one received save or profile (SaveManager.tryCommit, SaveSyncManager's
 * receive and commit paths).
 */
enum class SyncResult {
    COMMITTED,
    RECOMPARE,
    BLOCKED,
    UNAVAILABLE,
    DAMAGED,
    INCOMPATIBLE,
    FINGERPRINT
}
