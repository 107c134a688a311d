package app.library

/** One file_location row joined with its rom_file and identification_result. */
data class RomFileRow2(
    val locationId: Long,
    val romFileId: Long,
    val fileName: String,
    val status: String,
    val sha1: ByteArray,
    val size: Long,
    val folderName: String,
    val outcome: String?,
    val versionId: Long?,
    val gameId: Long?,
    val pending: Boolean,
    val pendingReason: String?,
    val candidateGameIds: List<Long>?,
    val inferredLanguage: String?,
) {
    // Rows sort in location order, as the library query returns them.
    val key: Long get() = locationId
    val name: String get() = fileName
    val folder: String get() = folderName
}
