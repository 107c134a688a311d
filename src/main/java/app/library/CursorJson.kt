/*
 * Turns the current Cursor row into a map keyed by column name, and writes such maps, lists and
 * scalars recursively through an Android JsonWriter.
 */
package app.library

import android.database.Cursor
import android.util.JsonWriter

internal object CursorJson {
    fun cursorToMap(cursor: Cursor): MutableMap<String, Any?> {
        val map = mutableMapOf<String, Any?>()
        for (column in cursor.columnNames) {
            val index = cursor.getColumnIndexOrThrow(column)
            // Float columns take the else branch and come back as strings.
            map[column] = when (cursor.getType(index)) {
                Cursor.FIELD_TYPE_NULL -> null
                Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
                // Blobs become lowercase hex with two digits per byte; masking with 0xFF turns
                // byte -1 into ff.
                Cursor.FIELD_TYPE_BLOB -> cursor.getBlob(index).joinToString("") { byte -> "%02x".format(byte.toInt() and 0xFF) }
                else -> cursor.getString(index)
            }
        }
        return map
    }

    fun writeValue(writer: JsonWriter, value: Any?) {
        // Any value not matched here, strings included, is written as its toString() text.
        when (value) {
            null -> writer.nullValue()
            is Boolean -> writer.value(value)
            is Number -> writer.value(value)
            is Map<*, *> -> {
                writer.beginObject()
                for ((key, item) in value) {
                    // Keys must be Strings; any other key type throws ClassCastException.
                    writer.name(key as String)
                    writeValue(writer, item)
                }
                writer.endObject()
            }
            is List<*> -> {
                writer.beginArray()
                for (item in value) writeValue(writer, item)
                writer.endArray()
            }
            else -> writer.value(value.toString())
        }
    }
}
