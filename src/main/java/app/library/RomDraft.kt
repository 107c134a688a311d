/*
 * Holds one ROM's listing fields as an immutable value: ids, identification state, file names,
 * availability flags, timestamps, version, and region or language data.
 */
package app.library

data class RomDraft(
    val kind: String,
    val romFileId: Long,
    val groupKey: String,
    val gameId: Long?,
    val unidentified: Boolean,
    val outcome: String?,
    val filename: String,
    val stem: String,
    val unavailable: Boolean,
    val pending: Boolean,
    val firstSeen: Long,
    val lastPlayedSeconds: Long,
    val version: VersionDetail?,
    val headerGameCode: String?,
    val inferredLanguage: String?,
    val languagesOverride: List<String>?,
    val videoRegion: String,
)
