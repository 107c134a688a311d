/*
 * Reports one save sync round's status, with a conflict when present.
 */
package app.library

internal data class SyncSaveRoundResult(
    val status: RoundStatus,
    val conflict: SyncSaveConflict? = null,
)
