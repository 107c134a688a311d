/*
 * Maps one cursor row to a CatalogCheatToggleRow from its rom_file_id, version_id and code_hash
 * columns; the companion instance is the shared reader.
 */
package app.library

import android.database.Cursor

internal class CheatToggleReader : (Cursor) -> CatalogCheatToggleRow {
    override fun invoke(cursor: Cursor): CatalogCheatToggleRow {
        return CatalogCheatToggleRow(
            SqliteHelpers.getLong(cursor, "rom_file_id"),
            SqliteHelpers.getLong(cursor, "version_id"),
            SqliteHelpers.readBlob(cursor, "code_hash"),
        )
    }

    companion object {
        val instance: CheatToggleReader = CheatToggleReader()
    }
}
