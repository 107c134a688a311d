/*
 * Turns one argument (a byte, an IndexedEntry, a CheatLine, a ChangeEntry, a Pair, a Triple or a
 * Cursor row) into a value picked by the integer kind fixed at construction. Each call casts the
 * argument to the type its branch expects, so a mismatched argument throws ClassCastException.
 * Cursor branches read columns by name through SqliteHelpers and assume the cursor already sits on
 * a row. The result is cast to T without a check, so the caller must choose T to match the kind.
 */
package app.library

import android.database.Cursor
import java.util.Locale

/** Row and value mappers used by the library queries, selected by [kind]. */
internal class ColumnMapper<T>(private val kind: Int) : (Any?) -> T {
    /**
     * Any kind not listed, negative or above 28, takes the last branch: it casts to Triple and
     * gives true only when the third element is zero as an Int, so (a, b, 0) gives true and (a, b,
     * 5) gives false.
     */
    override fun invoke(arg: Any?): T = when (kind) {
        0 -> ""
        // Formats the byte as two lowercase hex digits, so 10 gives "0a".
        1 -> "%02x".format(arg as Byte)
        2 -> "%02x".format(arg as Byte)
        3 -> (arg as IndexedEntry).label
        4 -> (arg as IndexedEntry).key
        5 -> (arg as IndexedEntry).order
        6 -> (arg as IndexedEntry).label
        7 -> (arg as IndexedEntry).key
        8 -> (arg as IndexedEntry).group
        9 -> "%02x".format(arg as Byte)
        // Unlike the other cursor branches, this one reads columns by position, 0 as a long and 1
        // as an int, so it depends on the query's column order.
        10 -> {
            val cursor = arg as Cursor
            Pair(cursor.getLong(0), cursor.getInt(1))
        }
        11 -> (arg as CheatLine).key
        12 -> if ((arg as CheatLine).enabled) 1 else 0
        13 -> {
            val pair = arg as Pair<*, *>
            "${pair.first}=${pair.second}"
        }
        // True for any status other than exactly "updated", so "Updated" also gives true.
        14 -> (arg as ChangeEntry).status != "updated"
        15 -> (arg as ChangeEntry).label
        16 -> (arg as ChangeEntry).key
        17 -> SqliteHelpers.getLong(arg as Cursor, "rom_file_id")
        18 -> SqliteHelpers.getLong(arg as Cursor, "rom_file_id")
        19 -> SqliteHelpers.getStringOrThrow(arg as Cursor, "text")
        20 -> {
            val cursor = arg as Cursor
            // Builds a CatalogVersion with rev narrowed from long to Int and an empty list in last
            // place, so no nested items are read from this row.
            CatalogVersion(
                SqliteHelpers.getLong(cursor, "game_id"),
                SqliteHelpers.getStringOrThrow(cursor, "kind"),
                SqliteHelpers.getNullableString(cursor, "region"),
                SqliteHelpers.getNullableLong(cursor, "rev")?.toInt(),
                SqliteHelpers.getNullableString(cursor, "note"),
                SqliteHelpers.getNullableLong(cursor, "base_version_id"),
                emptyList()
            )
        }
        21 -> SqliteHelpers.getStringOrThrow(arg as Cursor, "language")
        22 -> SqliteHelpers.getStringOrThrow(arg as Cursor, "value")
        23 -> {
            val cursor = arg as Cursor
            Pair(SqliteHelpers.getStringOrThrow(cursor, "setting_key"), SqliteHelpers.getStringOrThrow(cursor, "value"))
        }
        24 -> {
            val cursor = arg as Cursor
            Pair(SqliteHelpers.getStringOrThrow(cursor, "setting_key"), SqliteHelpers.getStringOrThrow(cursor, "value"))
        }
        25 -> SqliteHelpers.getStringOrThrow(arg as Cursor, "name")
        26 -> SqliteHelpers.getStringOrThrow(arg as Cursor, "name")
        27 -> {
            val cursor = arg as Cursor
            // A rom_file_id of 42 gives the key "rom:42".
            val key = "rom:" + SqliteHelpers.getLong(cursor, "rom_file_id")
            val style = ShellAppearance(
                SqliteHelpers.getStringOrThrow(cursor, "shell_front"),
                SqliteHelpers.getStringOrThrow(cursor, "shell_back"),
                SqliteHelpers.getStringOrThrow(cursor, "shell_material")
            )
            Pair(key, style)
        }
        28 -> {
            val cursor = arg as Cursor
            // Trims and lowercases with Locale.ROOT, so " EU " gives "eu" whatever the device
            // locale.
            val region = SqliteHelpers.getStringOrThrow(cursor, "region").trim().lowercase(Locale.ROOT)
            val style = ShellAppearance(
                SqliteHelpers.getStringOrThrow(cursor, "shell_front"),
                SqliteHelpers.getStringOrThrow(cursor, "shell_back"),
                SqliteHelpers.getStringOrThrow(cursor, "shell_material")
            )
            Pair(region, style)
        }
        else -> ((arg as Triple<*, *, *>).third as Number).toInt() == 0
    } as T
}
