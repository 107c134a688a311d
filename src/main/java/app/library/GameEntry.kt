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
) {
    // RomAction's names: the resolved decision, the stored identification and the candidates.
    val decision: ResolvedInfo get() = info
    val source: Identification? get() = identification
    val candidateIds: List<Long> get() = candidateGameIds.orEmpty()
    // ShowcaseTask's names: the rom file id, the catalog version, the identification and the decision.
    val part: Long get() = romFileId
    val facts: VersionInfo? get() = version
    val evidence: Identification? get() = identification
    val identity: ResolvedInfo get() = info
}

/** RomLibrary's name for a catalog version row. */
typealias VersionInfo = VersionDetail
