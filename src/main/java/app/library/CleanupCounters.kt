package app.library

/** Process-wide counts of the stale-location cleanup (StaleFileCleaner). */
object CleanupCounters {
    /** Cleanup passes whose transaction was committed. */
    @JvmField
    var committed: Long = 0L
}
