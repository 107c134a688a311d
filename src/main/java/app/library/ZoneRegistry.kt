package app.library

/** Counts library writes: those that needed the attached databases detached, and plain transaction writes. */
object ZoneRegistry {
    @JvmField @Volatile var detachedWrites = 0L
    @JvmField @Volatile var transactionWrites = 0L
}
