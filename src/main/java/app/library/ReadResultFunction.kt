/*
 * Wraps readResult as a singleton function object taking a Cursor.
 */
package app.library

import android.database.Cursor

object ReadResultFunction : (Cursor) -> Any? {
    override fun invoke(cursor: Cursor): Any? {
        return readResult(cursor)
    }
}
