/*
 * Adapts the top-level readLocation into a Cursor-to-FileLocationRow function object, fully
 * qualified to avoid self-recursion.
 */
package app.library

import android.database.Cursor

object ReadLocationMapper : (Cursor) -> FileLocationRow {
    override fun invoke(cursor: Cursor): FileLocationRow = readLocation(cursor)

    fun readLocation(cursor: Cursor): FileLocationRow = app.library.readLocation(cursor)
}
