/*
 * Bundles the result of resolving one item: the matched game, its kind and languages plus how the
 * languages were obtained, pending and suspicion status with an optional reason code, and markers
 * for user and catalog changes. A null id means the value is absent; toString prints the name
 * Resolved.
 */
package app.library

data class ResolvedInfo(
    val gameId: Long?,
    val unidentified: Boolean,
    val kind: String,
    val languages: List<String>,
    val languageInferred: Boolean,
    val languagesOverridden: Boolean,
    val pending: Boolean,
    val pendingReasonCode: String?,
    val suspected: Boolean,
    val hasUserChanges: Boolean,
    val catalogUpdated: Boolean,
    val catalogUserGameId: Long?,
    val baseVersionId: Long?
) {
    override fun toString(): String =
        "Resolved(gameId=$gameId, unidentified=$unidentified, kind=$kind, languages=$languages" +
            ", languageInferred=$languageInferred, languagesOverridden=$languagesOverridden, pending=$pending" +
            ", pendingReasonCode=$pendingReasonCode, suspected=$suspected, hasUserChanges=$hasUserChanges" +
            ", catalogUpdated=$catalogUpdated, catalogUserGameId=$catalogUserGameId, baseVersionId=$baseVersionId)"
}
