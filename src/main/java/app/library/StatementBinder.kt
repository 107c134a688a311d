/*
 * Binds values to a SQLiteStatement's placeholders in call order, starting at index 1 and never
 * resetting.
 */
package app.library

import android.database.sqlite.SQLiteStatement

class StatementBinder(private val statement: SQLiteStatement) {
    private var nextIndex = 1
    fun bindString(value: String) = statement.bindString(nextIndex++, value)
    fun bindLong(value: Long) = statement.bindLong(nextIndex++, value)
    fun bindBlob(value: ByteArray) = statement.bindBlob(nextIndex++, value)
}
