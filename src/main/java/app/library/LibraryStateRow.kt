package app.library

/**
 * Each field may be absent from the stored state row.
 */
data class LibraryStateRow(
    val catalogDataVersion: Long?,
    val normalizationVersion: String?,
    val deviceId: String?,
) {
    /** SyncSavedProvider's name for this device's id. */
    val client: String? get() = deviceId
}
