/*
 * Maps a value to one of its fields, or to a formatted form of it, according to the integer kind.
 * This lets one class serve as many different (Any?) -> Any? functions, such as sort-key
 * extractors, hex formatters and cursor readers. Each call casts its argument to the shape that
 * its kind expects, so passing any other type throws.
 */
package app.library

import android.database.Cursor

/** 按编号挑选排序键、格式化字节、读取游标列等的小函数集合。 */
class ColumnSelector(val kind: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = when (kind) {
        0 -> (value as CompositeKey).primary
        1 -> (value as CompositeKey).secondary
        2 -> (value as CompositeKey).tertiary
        // Formats one byte as two lowercase hex digits, printing the byte's unsigned value: for
        // example, -1 gives ff and 10 gives 0a.
        3 -> String.format("%02x", value as Byte)
        4 -> (value as EntryKey).primary
        5 -> (value as EntryKey).secondary
        6 -> (value as EntryKey).tertiary
        7 -> toKeyString((value as EntryKey).payload)
        8 -> (value as KeyedEntry).key.primary
        9 -> (value as KeyedEntry).key.secondary
        10 -> (value as KeyedEntry).key.tertiary
        11 -> (value as KeyedEntry).primary
        12 -> (value as KeyedEntry).secondary
        13 -> (value as CompositeKey).primary
        14 -> (value as CompositeKey).secondary
        // Kinds 24 and 27 return true whatever the argument is.
        15 -> (value as CompositeKey).tertiary
        16 -> String.format("%02x", value as Byte)
        17 -> (value as EntryKey).primary
        18 -> (value as EntryKey).secondary
        19 -> (value as EntryKey).tertiary
        20 -> toKeyString((value as EntryKey).payload)
        21 -> String.format("%02x", value as Byte)
        // Kinds 22 and 23 read a Throwable: its cause, which may be null, or the simple name of
        // its runtime class.
        22 -> (value as Throwable).cause
        23 -> (value as Throwable).javaClass.simpleName
        24 -> true
        25 -> ""
        // Reads column 0 of the current row as a long, so the caller must already have moved the
        // cursor onto a row.
        26 -> (value as Cursor).getLong(0)
        27 -> true
        // Kind 28 and every kind not listed read the content_key column as a string through
        // getStringOrThrow.
        28 -> readStringColumn(value as Cursor, "content_key")
        else -> readStringColumn(value as Cursor, "content_key")
    }

    // The shapes the sort-key kinds read. Only kind 25 is ever built, so nothing makes these.
    private class CompositeKey(val primary: Any?, val secondary: Any?, val tertiary: Any?)

    private class EntryKey(val primary: Any?, val secondary: Any?, val tertiary: Any?, val payload: ByteArray)

    private class KeyedEntry(val key: CompositeKey, val primary: Any?, val secondary: Any?)

    /**
     * Joins each byte's two-digit hex form with no separator: for example, bytes 0x0a and 0xff
     * give 0aff.
     */
    private fun toKeyString(payload: ByteArray): String = payload.joinToString("") { String.format("%02x", it) }

    private fun readStringColumn(cursor: Cursor, name: String): String = getStringOrThrow(cursor, name)
}
