/*
 * Maps one cursor row to a user correction through readCorrection.
 */
package app.library

import android.database.Cursor

object UserCorrectionReader : (Cursor) -> UserCorrectionRow {
    override fun invoke(cursor: Cursor): UserCorrectionRow = readCorrection(cursor)
}
