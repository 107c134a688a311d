/*
 * Writes one IdentificationResultRow into a target. Mode 0 binds only romFileId to a
 * StatementBinder, and any other mode fills a ContentValues with every column.
 */
package app.library

import android.content.ContentValues

class RowWriter(private val row: IdentificationResultRow, private val mode: Int) : (Any?) -> Unit {
    override fun invoke(target: Any?): Unit = when (mode) {
        // The target is cast to the type the mode expects, so a mismatched target throws
        // ClassCastException.
        0 -> (target as StatementBinder).bindLong(row.romFileId)
        else -> {
            val values = target as ContentValues
            values.put("rom_file_id", row.romFileId)
            values.put("outcome", row.outcome)
            // Null fields are written as explicit NULLs rather than omitted, so each column is
            // always present in the values.
            row.versionId?.let { values.put("version_id", it) } ?: values.putNull("version_id")
            row.gameId?.let { values.put("game_id", it) } ?: values.putNull("game_id")
            row.matchMethod?.let { values.put("match_method", it) } ?: values.putNull("match_method")
            // Booleans are stored as 1 or 0.
            values.put("pending", if (row.pending) 1 else 0)
            row.pendingReason?.let { values.put("pending_reason", it) } ?: values.putNull("pending_reason")
            // Candidate ids are stored comma-joined, for example 3 and 7 become "3,7".
            values.put("candidate_game_ids", row.candidateGameIds.joinToString(","))
            row.inferredLanguage?.let { values.put("inferred_language", it) } ?: values.putNull("inferred_language")
            values.put("suspected_modified", if (row.suspectedModified) 1 else 0)
            values.put("catalog_data_version", row.catalogDataVersion)
        }
    }
}
