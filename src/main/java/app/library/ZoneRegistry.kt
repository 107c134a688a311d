package app.library

/** Counts library writes: those that needed the attached databases detached, and plain transaction writes. */
object ZoneRegistry {
    @JvmField @Volatile var detachedWrites = 0L
    @JvmField @Volatile var transactionWrites = 0L

    // The names the scan summary resets and reports them by.
    var nonExclusive: Long
        get() = transactionWrites
        set(value) { transactionWrites = value }

    var detached: Long
        get() = detachedWrites
        set(value) { detachedWrites = value }
}
