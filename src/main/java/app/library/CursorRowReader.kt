package app.library

import android.database.Cursor

/** Reads a cursor's current row as a column-name map (see [CursorJson.cursorToMap]). */
class CursorRowReader {
    fun row(cursor: Cursor): Map<String, Any?> = CursorJson.cursorToMap(cursor)
}
