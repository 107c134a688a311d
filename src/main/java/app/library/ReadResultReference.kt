/*
 * Exposes readResult as a singleton function that maps a Cursor row to an IdentificationResultRow
 * or null.
 */
package app.library

import android.database.Cursor

internal object ReadResultReference : (Cursor) -> IdentificationResultRow? by ::readResult
