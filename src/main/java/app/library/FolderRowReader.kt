/*
 * Wraps readFolder as a function object that maps a cursor row to a RomFolderRow.
 */
package app.library

import android.database.Cursor

private object FolderRowReader : (Cursor) -> RomFolderRow {
    override fun invoke(c: Cursor): RomFolderRow = readFolder(c)
}
