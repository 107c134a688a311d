package app.library

/** Outcome of applying one incoming user item. */
enum class BlockResult {
    COMMITTED,
    RECOMPARE,
    BLOCKED,
    PENDING_IDENTITY,
}
