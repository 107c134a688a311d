/*
 * Exposes readVersion as a function object mapping a cursor to a VersionRow.
 */
package app.library

import android.database.Cursor

object VersionReader : (Cursor) -> VersionRow {
    override fun invoke(cursor: Cursor): VersionRow {
        return readVersion(cursor)
    }
}
