package app.library

data class ExternalPlaytimeRow(
    val deviceId: String,
    val retroarchFolderUri: String,
    val core: String,
    val sha1: ByteArray,
    val accumulatedMs: Long,
    val lastPlayedAt: Long?,
    val readAt: Long,
) {
    // BackgroundTask2 kind 17's names for the folder, the play time and when it was read.
    val folderUri: String get() = retroarchFolderUri
    val playtimeMs: Long get() = accumulatedMs
    val syncedAt: Long get() = readAt

    // sha1 is compared by reference, while hashCode uses its content.
    override fun equals(other: Any?): Boolean =
        other is ExternalPlaytimeRow &&
            deviceId == other.deviceId &&
            retroarchFolderUri == other.retroarchFolderUri &&
            core == other.core &&
            sha1 === other.sha1 &&
            accumulatedMs == other.accumulatedMs &&
            lastPlayedAt == other.lastPlayedAt &&
            readAt == other.readAt

    /**
     * Fields combine in declaration order with multiplier 31; sha1 adds its content hash, and a
     * null lastPlayedAt adds 0.
     */
    override fun hashCode(): Int {
        var result = deviceId.hashCode()
        result = 31 * result + retroarchFolderUri.hashCode()
        result = 31 * result + core.hashCode()
        result = 31 * result + sha1.contentHashCode()
        result = 31 * result + accumulatedMs.hashCode()
        result = 31 * result + (lastPlayedAt?.hashCode() ?: 0)
        result = 31 * result + readAt.hashCode()
        return result
    }
}
