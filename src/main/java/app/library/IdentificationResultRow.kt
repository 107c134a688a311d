/*
 * Holds one ROM file's identification result: the outcome, the matched version and game, the
 * pending state and its reason, the candidate games, the inferred language and the catalog data
 * version.
 */
package app.library

import android.database.Cursor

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
) {
    /** The candidate game ids, under the name the unmatched export reads. */
    val candidates: List<Long> get() = candidateGameIds

    companion object {
        /**
         * Hands the cursor to readResult, which builds the row.
         */
        fun read(cursor: Cursor): IdentificationResultRow = readResult(cursor)
    }
}
