/*
 * Writes one user correction row either to a statement binder or to ContentValues, chosen by kind.
 */
package app.library

import android.content.ContentValues

class RowWriter2(
    private val value: UserCorrectionRow,
    private val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(target: Any?) {
        when (kind) {
            // Kind 0 binds only romFileId to the statement.
            0 -> (target as StatementBinder).bindLong(value.romFileId)
            else -> (target as ContentValues).apply {
                val row = value
                put("rom_file_id", row.romFileId)
                // Nullable fields are written as explicit nulls rather than left out, so every
                // column is present.
                row.gameId?.let { put("game_id", it) } ?: putNull("game_id")
                // Booleans are stored as 1 or 0.
                put("unassigned", if (row.unassigned) 1 else 0)
                row.language?.let { put("language", it) } ?: putNull("language")
                row.kind?.let { put("kind", it) } ?: putNull("kind")
                row.baseVersionId?.let { put("base_version_id", it) } ?: putNull("base_version_id")
                row.acceptedGameId?.let { put("accepted_game_id", it) } ?: putNull("accepted_game_id")
                put("superseded", if (row.superseded) 1 else 0)
            }
        }
    }
}
