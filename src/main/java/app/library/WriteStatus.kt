package app.library

/** Outcome of one WebDAV upload: stored, or the remote copy changed and the round must compare again. */
enum class WriteStatus {
    COMMITTED,
    RECOMPARE
}
