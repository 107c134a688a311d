/*
 * Exposes cursor.readCorrection as a function value that turns a cursor row into a
 * UserCorrectionRow.
 */
package app.library

import android.database.Cursor

object CorrectionReader : (Cursor) -> UserCorrectionRow {
    override fun invoke(cursor: Cursor): UserCorrectionRow = cursor.readCorrection()
}
