/*
 * Exposes readFolder as a function value mapping a cursor row to RomFolderRow.
 */
package app.library

import android.database.Cursor

internal val READ_FOLDER: (Cursor) -> RomFolderRow = ::readFolder
