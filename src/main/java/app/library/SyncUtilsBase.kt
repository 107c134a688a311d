/*
 * Gives one abstract type two roles: subclasses use it as a shared base for result cases, while
 * its companion re-exports top-level functions of the package under other names. Each companion
 * member passes its arguments through unchanged to a single top-level function and returns that
 * result, so all behaviour lives in the callee.
 */
package app.library

import android.database.Cursor
import app.library.ReleasePack as PackVersion
import app.library.ReleasePacks as PackVersions
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile

/**
 * SyncUtils stands under one name for two things: the base of the result cases that extend it
 * (Listed, CloseUnconfirmed, TextResult2, ...) and, through its companion, the functions of
 * SyncUtils.kt under the names their callers use.
 */
abstract class SyncUtils {
    companion object {
        @JvmStatic
        fun buildCartridgeKey(sha1: ByteArray, size: Long?): String = cartridgeId(sha1, size)

        /**
         * With no declared return type, this member's type is whatever toHistoryEntry returns, so
         * changing that function changes this signature too.
         */
        @JvmStatic
        fun buildSyncEntry(base: String, item: SaveItem) = toHistoryEntry(base, item)

        @JvmStatic
        fun digestTargets(targets: Map<String, ByteArray?>): String = targetsDigest(targets)

        @JvmStatic
        fun planSaveSync(root: File, base: String, device: String, operation: String, targets: Map<String, ByteArray?>) =
            restorePlan(root, base, device, operation, targets)

        /**
         * The name is package-qualified because, inside the companion, a plain failureJson would
         * resolve to this member and call itself without end.
         */
        @JvmStatic
        fun failureJson(reason: String): String = app.library.failureJson(reason)

        @JvmStatic
        fun findEndOfCentralDir(file: RandomAccessFile) = readZipDirectory(file)

        @JvmStatic
        fun manifestError(text: String, expectedPackKey: String): String? = manifestFault(text, expectedPackKey)

        @JvmStatic
        fun manifestJson(text: String): String = stripBom(text)

        @JvmStatic
        fun normalizeRelativePath(path: String): String? = safeRelativePath(path)

        @JvmStatic
        fun parseManifest(text: String, root: File, checkFiles: Boolean, expectedPackKey: String) =
            parseMediaManifest(text, root, checkFiles, expectedPackKey)

        /**
         * PackVersion here is only an import alias of ReleasePack, so callers pass the same type
         * under either name.
         */
        @JvmStatic
        fun putSchemaInfo(json: JSONObject, version: PackVersion?) = putPackVersion(json, version)

        @JvmStatic
        fun readCheatRow(cursor: Cursor) = readCheat(cursor)

        @JvmStatic
        fun readStateMap(key: String, json: JSONObject) = readSlotRecords(key, json)

        @JvmStatic
        fun selectSection(versions: PackVersions, kind: String) = packVersionFor(versions, kind)

        @JvmStatic
        fun toStateJson(state: TransferResult): JSONObject = packStateJson(state)

        @JvmStatic
        fun verifyZipStructure(file: File) = validateZip(file)
    }
}
