package app.library

import android.database.Cursor

/**
 * Reads one [PlaySessionRow] from the cursor's current row.
 */
val sessionReadFunction: (Cursor) -> PlaySessionRow =
    ::readSession
