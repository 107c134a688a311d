/*
 * Maps the current cursor row's rom_file_id, version_id and code_hash columns into a
 * CatalogCheatToggleRow, and the companion shares one reader instance.
 */
package app.library

import android.database.Cursor

class ToggleRowReader : (Cursor) -> CatalogCheatToggleRow {
  override fun invoke(cursor: Cursor): CatalogCheatToggleRow =
      CatalogCheatToggleRow(
          cursor.getLong("rom_file_id"),
          cursor.getLong("version_id"),
          cursor.readBlob("code_hash"),
      )

  companion object {
    val reader: (Cursor) -> CatalogCheatToggleRow = ToggleRowReader()
  }
}
