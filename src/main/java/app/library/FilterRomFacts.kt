/*
 * Gathers one ROM file's outcome, version and game ids, pending state, inferred language, kind and
 * user correction.
 */
package app.library

data class FilterRomFacts(
    val fileName: String,
    val outcome: String?,
    val versionId: Long?,
    val machineGameId: Long?,
    val machinePending: Boolean,
    val pendingReason: String?,
    val inferredLanguage: String?,
    val versionGameId: Long?,
    val kind: String?,
    val nointro: String?,
    val correction: UserCorrectionRow?,
)
