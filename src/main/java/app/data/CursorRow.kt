package app.data

import android.database.Cursor

/** The current row of a cursor, its columns read by name. */
class CursorRow(val cursor: Cursor) {
    private fun index(name: String): Int = cursor.getColumnIndexOrThrow(name)

    fun getLong(name: String): Long = cursor.getLong(index(name))

    fun getInt(name: String): Int = cursor.getInt(index(name))

    // A NULL text column reads as "", as by position below.
    fun getString(name: String): String = cursor.getString(index(name)).orEmpty()

    fun getBlob(name: String): ByteArray = cursor.getBlob(index(name))

    fun getStringOrNull(name: String): String? = index(name).let { if (cursor.isNull(it)) null else cursor.getString(it) }

    fun getLongOrNull(name: String): Long? = index(name).let { if (cursor.isNull(it)) null else cursor.getLong(it) }

    /** A stored id list, written as comma-separated ids (RowWriter); null when the column is NULL. */
    fun getJsonLongListOrNull(name: String): List<Long>? =
        getStringOrNull(name)?.let { text -> if (text.isEmpty()) emptyList() else text.split(',').map { it.trim().toLong() } }

    // Read by position, as RomAction's catalog lookups do; a NULL text column reads as "".
    fun getLong(index: Int): Long = cursor.getLong(index)

    fun getString(index: Int): String = cursor.getString(index).orEmpty()
}
