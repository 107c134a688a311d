package app.library

internal class PathRefCounter(private val path: String) {
    /**
     * Success leaves the count alone; failure lowers it by one and removes the path at zero or
     * below.
     */
    /** Releases one use; keep leaves the count alone (see invoke). */
    fun release(keep: Boolean) = invoke(keep)

    operator fun invoke(success: Boolean) {
        if (success) return
        synchronized(ProfileRegistry.refCounts) {
            val n = (ProfileRegistry.refCounts[path] ?: 0) - 1
            if (n <= 0) ProfileRegistry.refCounts.remove(path) else ProfileRegistry.refCounts[path] = n
        }
    }
}
