package app.library

/**
 * Stored identification outcome for one ROM file, tagged with its catalog data version.
 */
data class IdentificationResultRow(
    val romFileId: Long,
    val outcome: String,
    val versionId: Long?,
    val gameId: Long?,
    val matchMethod: String?,
    val pending: Boolean,
    val pendingReason: String?,
    val candidateGameIds: List<Long>,
    val inferredLanguage: String?,
    val suspectedModified: Boolean,
    val catalogDataVersion: Long,
)
