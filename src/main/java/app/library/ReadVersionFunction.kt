/*
 * Wraps readVersion as a Cursor function object, with one shared instance in READ_VERSION.
 */
package app.library

import android.database.Cursor

/** 指向 [VersionRows.readVersion] 的函数引用。 */
class ReadVersionFunction : (Cursor) -> Any? {
    override fun invoke(cursor: Cursor): Any? = readVersion(cursor)

    companion object {
        val READ_VERSION = ReadVersionFunction()
    }
}
