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
    FINGERPRINT,
    PENDING_IDENTITY,
}

/** The sync exchange's name for a save commit result. */
typealias SaveResult = SyncResult
