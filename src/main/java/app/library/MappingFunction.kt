/*
 * Acts as one function value whose behavior is chosen by kind: each call casts its argument to the
 * type that kind expects, then returns a field, a formatted string, a cursor row or a digest. If
 * the argument has the wrong type, the cast throws; any kind without its own branch takes the else
 * branch and returns an empty string.
 */
package app.library

import android.database.Cursor
import app.util.queryLongValue
import java.io.File
import java.security.MessageDigest
import java.util.regex.Pattern

/** Small selector and mapping functions, picked by [kind]. */
class MappingFunction(private val kind: Int) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? = when (kind) {
        // Escapes the text so that it matches literally inside a regex; for example, "a.b" then
        // matches only "a.b" and not "axb".
        0 -> {
            arg as String
            Pattern.quote(arg)
        }
        1 -> {
            arg as PlaySessionRow
            arg.startedAt
        }
        2 -> {
            arg as PlaySessionRow
            arg.sessionId
        }
        3 -> {
            arg as Cursor
            SqliteHelpers.getStringOrThrow(arg, "session_id")
        }
        4 -> {
            // A negative byte prints as unsigned two-digit hex: -1 gives "ff", and 10 gives "0a".
            arg as Byte
            "%02x".format(arg)
        }
        5 -> {
            arg as String
            false
        }
        6 -> {
            arg as Item
            arg.view.kind
        }
        // A null startedAt would become "", sorting before any non-empty value.
        7 -> {
            arg as Item
            (arg.view.startedAt ?: "") as Comparable<*>
        }
        8 -> {
            arg as Item
            arg.view.writtenAt
        }
        9 -> {
            arg as Item
            arg.view.shotPath
        }
        10 -> {
            arg as Item
            arg.view.unit
        }
        11 -> {
            arg as Item
            arg.view.sourceDevice != "backup"
        }
        12 -> {
            arg as FileLocationRow
            // Sorting ascending by this key puts rows with an empty memberPath (0) before all
            // others (1).
            if (arg.memberPath.isEmpty()) 0 else 1
        }
        13 -> {
            arg as String
            ""
        }
        14 -> {
            arg as Cursor
            queryLongValue(arg, "it", arg, "rom_file_id")
        }
        15 -> {
            arg as CopySource
            arg.filename
        }
        16 -> {
            arg as CopySource
            arg.romId
        }
        17 -> {
            arg as String
            false
        }
        18 -> {
            // Joins key and value with a tab: key "a" and value 1 give "a\t1", and a null prints
            // as "null".
            arg as Map.Entry<*, *>
            "${arg.key}\t${arg.value}"
        }
        19 -> {
            arg as FileLocationRow
            arg.locationId
        }
        20 -> {
            arg as UnlocatedRom
            arg.sortAt
        }
        21 -> {
            arg as UnlocatedRom
            arg.id
        }
        22 -> {
            arg as SeenFilenameRow
            arg.lastSeenAt
        }
        23 -> {
            arg as SeenFilenameRow
            arg.fileName
        }
        24 -> {
            arg as File
            arg.usableSpace
        }
        25 -> {
            arg as Cursor
            // Reads the named columns from the cursor's current row, so the caller must position
            // the cursor first.
            RomFileRow(
                romFileId = SqliteHelpers.getLong(arg, "rom_file_id"),
                sha1 = SqliteHelpers.readBlob(arg, "sha1"),
                size = SqliteHelpers.getLong(arg, "size"),
                crc32 = SqliteHelpers.getLong(arg, "crc32"),
                md5 = SqliteHelpers.readBlob(arg, "md5"),
                firstSeenAt = SqliteHelpers.getLong(arg, "first_seen_at"),
            )
        }
        26 -> {
            arg as Map.Entry<*, *>
            @Suppress("UNCHECKED_CAST")
            run {
                val prefix = arg.key as String
                val files = arg.value as Map<String, PackedFile>
                val setDigest = MessageDigest.getInstance("SHA-256").also { outer ->
                    for ((member, file) in files.toSortedMap()) {
                        outer.update(member.toByteArray())
                        outer.update(0)
                        outer.update(file.modifiedMs.toString().toByteArray())
                        outer.update(MessageDigest.getInstance("SHA-256").digest(file.bytes))
                    }
                }.digest().joinToString("") { "%02x".format(it) }
                // The result is the prefix, a colon, then 64 lowercase hex characters of the
                // combined digest.
                prefix + ":" + setDigest
            }
        }
        27 -> {
            arg as PlaySessionRow
            arg.startedAt
        }
        28 -> {
            arg as PlaySessionRow
            arg.sessionId
        }
        else -> {
            arg as String
            ""
        }
    }
}
