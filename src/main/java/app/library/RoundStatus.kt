package app.library

/** Outcome of one cloud (WebDAV) sync round for a unit. */
enum class RoundStatus {
    SAME,
    UPLOADED,
    RECOMPARE,
    BLOCKED,
    FAILED,
}
