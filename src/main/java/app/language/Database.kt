/*
 * Wraps an SQLiteDatabase to run raw queries, returning each row as a list of column values, and
 * closes the database when it is closed.
 */
package app.language

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

class Database(val db: SQLiteDatabase) : AutoCloseable {
    fun query(sql: String, args: List<Any?>): List<List<Any?>> {
        // Each argument is bound as its string form, and a null argument stays null; with no
        // arguments, null is passed instead of an empty array.
        val selectionArgs = if (args.isEmpty()) {
            null
        } else {
            args.map { it?.toString() }.toTypedArray()
        }
        val rows = mutableListOf<List<Any?>>()
        db.rawQuery(sql, selectionArgs).use { cursor ->
            while (cursor.moveToNext()) {
                val row = ArrayList<Any?>(cursor.columnCount)
                for (index in 0 until cursor.columnCount) {
                    row.add(
                        when (cursor.getType(index)) {
                            // Integers come back as Long, blobs as ByteArray and SQL NULL as null;
                            // floats and text come back as String.
                            Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
                            Cursor.FIELD_TYPE_BLOB -> cursor.getBlob(index)
                            Cursor.FIELD_TYPE_NULL -> null
                            else -> cursor.getString(index)
                        }
                    )
                }
                rows.add(row)
            }
        }
        return rows
    }

    override fun close() {
        db.close()
    }
}
