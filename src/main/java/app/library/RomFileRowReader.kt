/*
 * Adapts readRomFile into a function value that maps a cursor row.
 */
package app.library

import android.database.Cursor

internal object RomFileRowReader : (Cursor) -> RomFileRow {
    override fun invoke(cursor: Cursor): RomFileRow = readRomFile(cursor)
}
