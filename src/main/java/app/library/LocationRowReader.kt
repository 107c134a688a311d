/*
 * Wraps readLocation as one shared function object turning the current Cursor row into a
 * FileLocationRow.
 */
package app.library

import android.database.Cursor

class LocationRowReader : (Cursor) -> FileLocationRow {
    override fun invoke(it: Cursor): FileLocationRow = readLocation(it)

    companion object {
        val LOCATION_READER = LocationRowReader()
    }
}
