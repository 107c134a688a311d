/*
 * Converts one input to one output, choosing the conversion by the integer id given at
 * construction. Branches read Cursor columns into rows, keys or pairs, format a Byte as two hex
 * digits, pull fields from sync or game objects, report a File's usable space, or walk a directory
 * tree with a marker path kept aside. Each branch casts its input to the type it needs, so an
 * input of the wrong type throws ClassCastException. Any id outside 0 to 28 casts the input to
 * File and returns a new one-permit Semaphore.
 */
package app.library

import android.database.Cursor
import java.io.File
import java.nio.file.Files
import java.util.concurrent.Semaphore
import org.json.JSONObject

class RowMapper3(val id: Int) : (Any?) -> Any? {
    override fun invoke(input: Any?): Any? =
         when (id) {
            0 -> (input as Cursor).getStringOrThrow("session_id")
            1 -> { input as Cursor; ExternalPlaytimeRow(
                    deviceId = input.getStringOrThrow("device_id"),
                    retroarchFolderUri = input.getStringOrThrow("retroarch_folder_uri"),
                    core = input.getStringOrThrow("core"),
                    sha1 = input.readBlob("sha1"),
                    accumulatedMs = input.getLong("accumulated_ms"),
                    lastPlayedAt = input.getNullableLong("last_played_at"),
                    readAt = input.getLong("read_at"),
                ) }
            // A Byte formats as unsigned under %x, so 0x0f gives "0f" and -1 gives "ff", the same
            // output as the masked branches.
            2 -> "%02x".format(input as Byte)
            3 -> (input as SyncExternalPlay).deviceId
            4 -> (input as SyncExternalPlay).cell
            5 -> (input as SyncExternalPlay).core
            6 -> ByteCodec.toHex((input as SyncExternalPlay).sha1)
            7 -> "%02x".format(input as Byte)
            // Branches 8 to 11 and 21 only check that the input is a String and return fixed
            // values.
            8 -> { input as String; "" }
            9 -> { input as String; true }
            10 -> { input as String; true }
            11 -> { input as String; true }
            12 -> { input as Cursor; SyncUserRecord(
                    key = SyncUserKey(
                        scope = input.getStringOrThrow("scope"),
                        owner = input.getStringOrThrow("owner"),
                        item = input.getStringOrThrow("item_key"),
                    ),
                    revision = JSONObject(input.getStringOrThrow("revision")).let { revision ->
                        SyncRevision(revision.keys().asSequence().associateWith(revision::getLong))
                    },
                    payload = input.getNullableString("payload"),
                ) }
            13 -> { input as Cursor; SyncUserKey(
                    scope = input.getStringOrThrow("scope"),
                    owner = input.getStringOrThrow("owner"),
                    item = input.getStringOrThrow("item_key"),
                ) }
            14 -> "%02x".format(input as Byte)
            // Masking with 0xff first gives the same two digits as the unmasked branches, for
            // example -1 becomes 255 and then "ff".
            15 -> "%02x".format((input as Byte).toInt() and 0xff)
            16 -> (input as File).usableSpace
            17 -> "%02x".format(input as Byte)
            18 -> (input as Cursor).getStringOrThrow("name")
            // The region is nullable, so the pair's second half may be null while the game id is
            // always read as a long.
            19 -> { input as Cursor; input.getLong("game_id") to input.getNullableString("preferred_region") }
            20 -> { input as Cursor; input.getLong("old_id") to input.getLong("new_id") }
            21 -> { input as String; Unit }
            22 -> (input as File).usableSpace
            23 -> {
                // The walk below starts at this directory and is handed the same File as its root.
                var root = input as File
                // Resolve the ".owned" marker against the directory unless the marker path is already rooted
                val owned = File(".owned")
                val ownedPath = owned.path
                val separator = File.separatorChar
                val ownedSeparator = ownedPath.indexOf(separator)
                val rootBoundary =
                    when {
                        // A path that starts with two separators has its root end after the second
                        // name segment, or at the end of the path if no separator follows.
                        ownedSeparator == 0 && ownedPath.length > 1 && ownedPath[1] == separator ->
                            ownedPath.indexOf(separator, 2).let { slash ->
                                if (slash < 0) 1 else ownedPath.indexOf(separator, slash + 1).let { if (it < 0) ownedPath.length else it + 1 }
                            }
                        ownedSeparator == 0 -> 1
                        // A separator straight after a colon, as in "C:\x", puts the boundary just
                        // past that separator.
                        ownedSeparator > 0 && ownedPath[ownedSeparator - 1] == ':' -> ownedSeparator + 1
                        // A bare drive form such as "C:" is rooted up to its full length.
                        ownedSeparator == -1 && ownedPath.endsWith(':') -> ownedPath.length
                        else -> 0
                    }
                val preserved =
                    if (rootBoundary > 0) {
                        // A marker path that is rooted is used as it stands and is not joined to
                        // the directory.
                        owned
                    } else {
                        val path = root.toString()
                        // For ".owned" the boundary is 0, so a root of "/data/x" or "/data/x/"
                        // both give "/data/x/.owned", and an empty root gives ".owned".
                        if (path.isEmpty() || path.endsWith(separator)) File("$path$owned") else File("$path$separator$owned")
                    }
                Files.walkFileTree(root.toPath(), DeleteTreeVisitor(preserved, root))
                Unit
            }
            24 -> "%02x".format((input as Byte).toInt() and 0xff)
            25 -> (input as VideoGame).clips.asSequence()
            // Returns null when the Throwable has no cause.
            26 -> (input as Throwable).cause
            27 -> (input as VideoGame).clips.asSequence()
            28 -> "%02x".format(input as Byte)
            else -> { input as File; Semaphore(1) }
        }
}
