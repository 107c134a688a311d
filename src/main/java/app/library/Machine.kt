/*
 * Immutable record of an outcome, optional game id, pending flag with reason, and language.
 */
package app.library

internal data class Machine(
    val outcome: String?,
    val gameId: Long?,
    val pending: Boolean,
    val pendingReason: String?,
    val inferredLanguage: String?,
)
