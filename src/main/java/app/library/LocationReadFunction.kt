package app.library

import android.database.Cursor

/**
 * Reads one [FileLocationRow] from the cursor's current row.
 */
val locationReadFunction: (Cursor) -> FileLocationRow =
    ::readLocation
