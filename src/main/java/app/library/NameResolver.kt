package app.library

/**
 * Merges a ROM file's stored identification, the user's correction and its catalog version into
 * the identity the library shows, by the same rules as the showcase query: an unassigned
 * correction clears the game, a corrected game wins, then a version's game or an identified game.
 * A superseded correction (the catalog changed under it) counts only as catalogUpdated.
 */
object NameResolver {
    fun resolveInfo(
        identification: Identification?,
        correction: UserCorrectionRow?,
        versionGameId: Long?,
        versionKind: String?,
        languages: Collection<String>,
        baseVersionId: Long?,
    ): ResolvedInfo {
        val active = correction?.takeIf { !it.superseded }
        val gameId = when {
            active?.unassigned == true -> null
            active?.gameId != null -> active.gameId
            identification?.kind == "版本" -> versionGameId
            identification?.kind == "游戏" -> identification.gameId
            else -> null
        }
        val kind = if (gameId == null) "未识别"
            else active?.kind?.takeIf { it.isNotEmpty() } ?: versionKind ?: "疑似改版"
        val userLanguages = active?.language
        val inferred = userLanguages == null && identification?.kind != "版本"
        val shownLanguages = when {
            userLanguages != null -> FileNames.parseLanguageList(userLanguages)
            !inferred -> languages.toList()
            else -> FileNames.parseLanguageList(identification?.inferredLanguages.orEmpty())
        }
        // A correction that assigns, unassigns or accepts the shown game settles a pending result.
        val settled = active != null &&
            (active.unassigned || active.gameId != null || (gameId != null && active.acceptedGameId == gameId))
        val pending = !settled && identification?.pending == true
        return ResolvedInfo(
            gameId = gameId,
            unidentified = gameId == null,
            kind = kind,
            languages = shownLanguages,
            languageInferred = inferred && shownLanguages.isNotEmpty(),
            languagesOverridden = userLanguages != null,
            pending = pending,
            pendingReasonCode = if (pending) identification?.pendingReason else null,
            suspected = kind == "疑似改版",
            hasUserChanges = active != null && (active.unassigned || active.gameId != null ||
                active.language != null || active.kind != null || active.baseVersionId != null),
            catalogUpdated = correction?.superseded == true,
            catalogUserGameId = correction?.takeIf { it.superseded }?.gameId,
            baseVersionId = active?.baseVersionId ?: baseVersionId,
        )
    }
}
