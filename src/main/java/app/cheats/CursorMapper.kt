/*
 * Implements one function object whose constructor-given kind selects a single mapping, applied to
 * whatever value the caller hands it: field extractors used as sort or grouping keys, byte-to-hex
 * formatting, and readers that turn a Cursor's current row into a value or pair. Each call casts
 * its argument to the type its kind expects, so pairing a kind with the wrong input fails with a
 * ClassCastException. Every kind not matched below, negative ones included, falls through to the
 * old_id/new_id reader.
 */
package app.cheats

import android.database.Cursor
import app.language.NameHit
import app.language.SeenName
import app.library.Cartridge
import app.library.CheatRow
import app.library.FileLocationRow
import app.library.HallFact
import app.library.SqliteHelpers
import app.library.VersionRow

// Small mapping functions: cursor rows to values, plus sort keys and byte formatting.
class CursorMapper(private val kind: Int): (Any?) -> Any? {

    override fun invoke(p1: Any?): Any? {
        return when(kind) {
            0 -> (p1 as MenuScreen).title
            // Kind 1 only checks that the argument is a String and yields 0f for any of them,
            // giving every string the same float key.
            1 -> {
                p1 as String
                0f
            }
            // The byte is masked to 0..255 before printing, so -1 becomes "ff" rather than a
            // negative number, and 10 is padded to "0a".
            2 -> ((p1 as Byte).toInt() and 0xFF).toString(16).padStart(2, '0')
            // Kinds 3 to 6 are identical: each returns the matched text.
            3 -> (p1 as MatchResult).value
            4 -> (p1 as MatchResult).value
            5 -> (p1 as MatchResult).value
            6 -> (p1 as MatchResult).value
            // Kind 7 reads the SeenName in the triple's first slot; kind 8 returns the second slot
            // as a comparable key.
            7 -> ((p1 as Triple<*, *, *>).first as SeenName).seenAtMillis
            8 -> (p1 as Triple<*, *, *>).second as Comparable<*>
            9 -> (p1 as NameHit).seenAtMillis
            10 -> (p1 as NameHit).index
            11 -> ((p1 as Byte).toInt() and 0xFF).toString(16).padStart(2, '0')
            // Only the row the cursor already sits on is read; moving the cursor is left to the
            // caller.
            12 -> (p1 as Cursor).getString(0)
            13 -> (p1 as Cartridge).name
            14 -> (p1 as Cartridge).romFileId
            // A null or empty memberPath maps to 0 and any other to 1, so an ascending sort puts
            // rows without a member path first.
            15 -> if ((p1 as FileLocationRow).memberPath.isNullOrEmpty()) 0 else 1
            16 -> (p1 as FileLocationRow).locationId
            17 -> {
                val cursor = p1 as Cursor
                // The column is looked up through its own name, so whatever the query calls its
                // first column is read.
                SqliteHelpers.getLong(cursor, cursor.columnNames[0])
            }
            18 -> {
                val cursor = p1 as Cursor
                val major = cursor.getLong(0)
                val minor = cursor.getLong(1)
                Pair(major, minor)
            }
            // A missing rev counts as 0 when used as a key.
            19 -> (p1 as VersionRow).rev ?: 0
            20 -> (p1 as VersionRow).versionId
            21 -> (p1 as CheatRow).groupSort
            22 -> (p1 as CheatRow).groupId
            23 -> (p1 as CheatRow).sortOrder
            24 -> (p1 as CheatRow).cheatId
            25 -> {
                val it = p1 as Cursor
                val cheatId = SqliteHelpers.getLong(it, "cheat_id")
                val sortOrder = SqliteHelpers.getLong(it, "sort_order")
                // The Chinese description and group title may be null and become ""; the
                // original-language texts and the code go through getStringOrThrow.
                val zh = SqliteHelpers.getNullableString(it, "description_zh") ?: ""
                val en = SqliteHelpers.getStringOrThrow(it, "description_original")
                val code = SqliteHelpers.getStringOrThrow(it, "codebreaker")
                val groupId = SqliteHelpers.getLong(it, "group_id")
                val groupSort = SqliteHelpers.getLong(it, "group_sort")
                val groupZh = SqliteHelpers.getNullableString(it, "title_zh") ?: ""
                val groupEn = SqliteHelpers.getStringOrThrow(it, "title_original")
                CheatRow(cheatId, sortOrder, zh, en, code, groupId, groupSort, groupZh, groupEn)
            }
            26 -> {
                val it = p1 as Cursor
                // Columns by position: entity id, rank, state, coverage, first year (the
                // influence_hall query's order, HallFact's own).
                val contentId = it.getLong(0)
                val stars = it.getInt(1)
                val covered = it.getString(2)
                val firstSort = it.getString(3)
                val timesPlayed = it.getInt(4)

                Pair(contentId, HallFact(stars, covered, firstSort, timesPlayed))
            }
            27 -> {
                val it = p1 as Cursor
                val locationId = it.getLong(0)
                val role = it.getInt(1)
                Pair(locationId, role)
            }
            28 -> {
                val it = p1 as Cursor
                val result = it.getLong(0)
                val role = it.getInt(1)
                Pair(result, role)
            }
            else -> {
                // Reached for any kind not listed above, and pairs the old id with its new id.
                val cursor = p1 as Cursor
                SqliteHelpers.getLong(cursor, "old_id") to
                        SqliteHelpers.getLong(cursor, "new_id")
            }
        }
    }
}
