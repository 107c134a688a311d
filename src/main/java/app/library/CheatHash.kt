package app.library

/** Cheat keys (hex of a code's SHA-1) and the status a ROM's identity resolves to. */
object CheatHash {
    fun hashHex(bytes: ByteArray): String = FileNames.hexOf(bytes)

    /** [NameResolver.resolveInfo] under the name IdentificationRepository's export calls it by. */
    fun evaluateStatus(
        identification: Identification?,
        correction: UserCorrectionRow?,
        versionGameId: Long?,
        versionKind: String?,
        languages: Collection<String>,
        baseVersionId: Long?,
    ): ResolvedInfo = NameResolver.resolveInfo(identification, correction, versionGameId, versionKind, languages, baseVersionId)
}
