/*
 * Adapts readExternal into one shared function object that maps a Cursor row to an
 * ExternalPlaytimeRow.
 */
package app.library

import android.database.Cursor

class ExternalPlaytimeReader : (Cursor) -> ExternalPlaytimeRow {
    override fun invoke(c: Cursor): ExternalPlaytimeRow = readExternal(c)

    companion object {
        val EXTERNAL_READER = ExternalPlaytimeReader()
    }
}
