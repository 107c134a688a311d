/*
 * Wraps readExternal as a Cursor-to-ExternalPlaytimeRow function object for row mapping.
 */
package app.library

import android.database.Cursor

object ReadExternalMapper : (Cursor) -> ExternalPlaytimeRow {
    override fun invoke(cursor: Cursor): ExternalPlaytimeRow = readExternal(cursor)
}
