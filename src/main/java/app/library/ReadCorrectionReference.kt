/*
 * Exposes readCorrection as a singleton function that maps a Cursor row to a UserCorrectionRow or
 * null.
 */
package app.library

import android.database.Cursor

internal object ReadCorrectionReference : (Cursor) -> UserCorrectionRow? by ::readCorrection
