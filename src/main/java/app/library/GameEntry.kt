package app.library

/** One cartridge ROM file of the library with its locations, identification and resolved identity. */
data class GameEntry(
    val romFileId: Long,
    val locations: List<RomFileRow2>,
    val sha1: ByteArray,
    val size: Long,
    val identification: Identification?,
    val version: VersionInfo?,
    val info: ResolvedInfo,
    val candidateGameIds: List<Long>?,
)

/** RomLibrary's name for a catalog version row. */
typealias VersionInfo = VersionDetail
