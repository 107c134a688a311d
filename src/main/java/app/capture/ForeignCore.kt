package app.capture



/** The file belongs to a different core than the one the session runs. */
class ForeignCore(val fileCoreKey: String, val sessionCoreKey: String) : SaveCompat() {
    /**
     * Equal only when each key matches in its own position; swapping the file and session keys
     * gives a different result.
     */
    override fun equals(other: Any?) = other is ForeignCore && fileCoreKey == other.fileCoreKey && sessionCoreKey == other.sessionCoreKey
    override fun hashCode() = 31 * fileCoreKey.hashCode() + sessionCoreKey.hashCode()
    override fun toString() = "ForeignCore(fileCoreKey=$fileCoreKey, sessionCoreKey=$sessionCoreKey)"
}
