package app.library

import android.database.Cursor
import java.util.Locale

/** Row and value mappers used by the library queries, selected by [kind]. */
internal class ColumnMapper(private val kind: Int) : (Any?) -> Any? {
    /**
     * Any unlisted kind falls to the last branch, which is true when the triple's third value is
     * zero. A wrong argument type throws ClassCastException.
     */
    override fun invoke(arg: Any?): Any? = when (kind) {
        0 -> ""
        // Formats a byte as two lowercase hex digits: 10 gives "0a", and -1 gives "ff".
        1 -> "%02x".format(arg as Byte)
        2 -> "%02x".format(arg as Byte)
        3 -> (arg as IndexedEntry).label
        4 -> (arg as IndexedEntry).key
        5 -> (arg as IndexedEntry).order
        6 -> (arg as IndexedEntry).label
        7 -> (arg as IndexedEntry).key
        8 -> (arg as IndexedEntry).group
        9 -> "%02x".format(arg as Byte)
        10 -> {
            val cursor = arg as Cursor
            // Reads columns by index, so the query's first two columns must be a long, then an
            // int.
            Pair(cursor.getLong(0), cursor.getInt(1))
        }
        11 -> (arg as ToggleEntry).key
        12 -> if ((arg as ToggleEntry).enabled) 1 else 0
        13 -> {
            val pair = arg as Pair<*, *>
            "${pair.first}=${pair.second}"
        }
        // True for every status except exactly "updated", compared case-sensitively.
        14 -> (arg as ChangeEntry).status != "updated"
        15 -> (arg as ChangeEntry).label
        16 -> (arg as ChangeEntry).key
        17 -> CursorReader.getLong(arg as Cursor, "rom_file_id")
        18 -> CursorReader.getLong(arg as Cursor, "rom_file_id")
        19 -> CursorReader.getString(arg as Cursor, "text")
        20 -> {
            val cursor = arg as Cursor
            // rev is narrowed with toInt, so a value beyond Int range wraps.
            GameVersion(
                CursorReader.getLong(cursor, "game_id"),
                CursorReader.getString(cursor, "kind"),
                CursorReader.getStringOrNull(cursor, "region"),
                CursorReader.getLongOrNull(cursor, "rev")?.toInt(),
                CursorReader.getStringOrNull(cursor, "note"),
                CursorReader.getLongOrNull(cursor, "base_version_id"),
                emptyList()
            )
        }
        21 -> CursorReader.getString(arg as Cursor, "language")
        22 -> CursorReader.getString(arg as Cursor, "value")
        23 -> {
            val cursor = arg as Cursor
            Pair(CursorReader.getString(cursor, "setting_key"), CursorReader.getString(cursor, "value"))
        }
        24 -> {
            val cursor = arg as Cursor
            Pair(CursorReader.getString(cursor, "setting_key"), CursorReader.getString(cursor, "value"))
        }
        25 -> CursorReader.getString(arg as Cursor, "name")
        26 -> CursorReader.getString(arg as Cursor, "name")
        27 -> {
            val cursor = arg as Cursor
            // A rom_file_id of 42 gives the key "rom:42".
            val key = "rom:" + CursorReader.getLong(cursor, "rom_file_id")
            val style = ShellStyle(
                CursorReader.getString(cursor, "shell_front"),
                CursorReader.getString(cursor, "shell_back"),
                CursorReader.getString(cursor, "shell_material")
            )
            Pair(key, style)
        }
        28 -> {
            val cursor = arg as Cursor
            // " EU " becomes "eu"; ROOT keeps the casing independent of the device locale.
            val region = CursorReader.getString(cursor, "region").trim().lowercase(Locale.ROOT)
            val style = ShellStyle(
                CursorReader.getString(cursor, "shell_front"),
                CursorReader.getString(cursor, "shell_back"),
                CursorReader.getString(cursor, "shell_material")
            )
            Pair(region, style)
        }
        else -> ((arg as Triple<*, *, *>).third as Number).toInt() == 0
    }
}
