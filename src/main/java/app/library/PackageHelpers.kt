/*
 * Packs save data into ZIP packages and reads them back, and also checks video packs and keeps
 * library records in step. The writers emit package.json, sessions.json, per-save directories and
 * in-memory file maps. readPackage reads them back: a first pass checks every entry's name, size
 * and running total, and a second pass parses sessions, the profile list and per-save files. For
 * video packs, readManifest, buildZipIndex and readVerifiedBytes compare the raw central directory
 * with what ZipFile reports and with the manifest's expected sizes. The remaining members resolve
 * platform and media keys from the settings' platform list, build profile-tree save paths, attach
 * shell colours and correction state from the library database, and handle small file chores such
 * as identity files, relaunch markers and stale download cleanup.
 */
package app.library

import android.content.Context
import android.database.Cursor
import android.net.ConnectivityManager
import app.bridge.CheatUtils
import app.capture.SaveLayout
import app.capture.SaveProfile
import app.capture.SaveProfileRegistry
import app.lorbetix.EmuHelpers
import app.language.HitProvider
import app.language.MatchMethod
import app.language.VersionResult
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.net.Inet4Address
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.CodingErrorAction
import java.util.Locale
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Has no fields of its own; the shared state it touches is the database and settings passed or
 * looked up per call, plus SaveFiles.LOCK, which writeDirectoryEntries and readFileMap hold while
 * walking a save directory.
 */
object PackageHelpers {
    /**
     * Recomputes the superseded flag of a ROM file's user correction after a new identification.
     * It acts only on a VersionResult matched by HASH or PADDED_HASH and only when a correction
     * exists. With onlyUnassigned set, it also acts only when that correction is unassigned.
     */
    fun updateMatchState(db: LibraryDatabase, romFileId: Long, onlyUnassigned: Boolean, result: HitProvider) {
        if (result !is VersionResult) return
        if (result.method != MatchMethod.HASH && result.method != MatchMethod.PADDED_HASH) return
        val cache = db.cheatsCache
        val correction = cache.findUserCorrection(romFileId) ?: return
        val unassigned = correction.unassigned
        if (onlyUnassigned && !unassigned) return
        // The tracker value is a comma-separated list of "romFileId=number" entries. It marks ROM
        // files whose correction must stay in force whatever the new match says.
        val reverted = db.syncTracker.getString("已改回的目录版本") ?: ""
        val entries = reverted.split(*charArrayOf(','))
        var found = false
        for (entry in entries) {
            // An entry counts only when its id equals this ROM file and its value parses as a
            // Long. For example, "42=7" matches romFileId 42, while "42" or "42=x" is ignored.
            if (entry.substringBefore('=') != romFileId.toString()) continue
            if (entry.substringAfter('=', "").toLongOrNull() != null) {
                found = true
                break
            }
        }
        // A listed ROM is never superseded, and an unassigned correction always is. An assigned
        // correction is superseded only when the result names a different game from gameId, or
        // from acceptedGameId when gameId is null. For example, gameId 5 and result.gameId 9 give
        // true, and with neither id set the result is false.
        val superseded = if (found) false
        else if (!unassigned) {
            val gameId = correction.gameId ?: correction.acceptedGameId
            if (gameId == null) false else result.gameId != gameId
        } else true
        // Writes only when the flag actually changes, so repeated calls with the same result leave
        // the table untouched.
        if (superseded != correction.superseded) cache.upsertUserCorrection(correction.copy(superseded = superseded))
    }

    /**
     * Used by readPackage on every entry name after backslashes become slashes. Any path starting
     * with "/" or containing ":" is rejected outright, and otherwise any part equal to ".." or
     * empty marks it unsafe.
     */
    fun isUnsafePath(path: String): Boolean {
        if (!path.startsWith("/") && !path.contains(":")) {
            val parts = path.split(*charArrayOf())
            if (parts.isNotEmpty()) for (part in parts) if (part == ".." || part == "") return true
            return false
        }
        return true
    }

    /**
     * Blank text gives an empty list without splitting. Otherwise the pieces are trimmed and put
     * into a set, and the output is built by walking the candidate list, so its order never
     * follows the input text.
     */
    fun parseTagList(text: String): List<String> {
        if (text.isBlank()) return emptyList()
        val parts = text.split(*charArrayOf('、', ',', ';'))
        val trimmed = ArrayList<String>(parts.size)
        for (item in parts) trimmed.add(item.trim())
        val tags = trimmed.toSet()
        val iterable = listOf("", "", "", "", "")
        val arrayList = ArrayList<String>()
        for (tag in iterable) if (tags.contains(tag)) arrayList.add(tag)
        return arrayList
    }

    /**
     * Gives every ROM in the cartridges a shell appearance from the attached catalog. The input
     * list comes back unchanged when no catalog is attached, the list is empty, the catalog lacks
     * either shell table, or no ROM id is numeric.
     */
    fun attachPlacements(db: LibraryDatabase, list: ArrayList<ShowcaseCartridge>): List<ShowcaseCartridge> {
        if (db.catalogSource != null && !list.isEmpty()) {
            val database = db.database
            // Both shell tables must exist in the attached catalog schema, because the query below
            // joins them unconditionally; finding only one of them skips styling altogether.
            val tables = queryList(database, "SELECT name FROM catalog.sqlite_master WHERE type='table' AND name IN ('shell_region','shell_version')", null) { cursor: Cursor -> cursor.getString(0) }
            if (tables.size != 2) return list
            val roms = ArrayList<ShowcaseRom>()
            // Collects ROMs from all three places a cartridge keeps them, so one query covers
            // everything that is later restyled.
            for (cartridge in list) roms.addAll(cartridge.roms + cartridge.previewRoms + listOfNotNull(cartridge.previewRom))
            val ids = ArrayList<Long>()
            for (rom in roms) {
                // ROM ids are strings here; any that don't parse as Long are left out of the query
                // and end up with the default appearance.
                val id = ("" + rom.id).toLongOrNull()
                if (id != null) ids.add(id)
            }
            val distinctIds = ids.distinct()
            if (distinctIds.isEmpty()) return list
            // The IN list is built from parsed Long values, so only numbers and commas enter the
            // SQL text. Colours come from the version shell first, then the region shell, then the
            // grey/opaque defaults. A version is used only if the identification outcome matches
            // the query's literal and a live correction does not name another game. Shell rows
            // apply only when the correction is not unassigned and there is a base version or the
            // effective kind matches the query's literal. Rows with neither shell match are
            // dropped and so are missing from the map.
            val map = queryList(database, ("\n        SELECT rf.rom_file_id,\n               COALESCE(sv.shell_front, sr.shell_front, '#4B4C4E') AS shell_front,\n               COALESCE(sv.shell_back, sr.shell_back, '#4B4C4E') AS shell_back,\n               COALESCE(sv.shell_material, sr.shell_material, 'opaque') AS shell_material\n        FROM rom_file rf\n        LEFT JOIN identification_result ir ON ir.rom_file_id=rf.rom_file_id\n        LEFT JOIN user_correction uc ON uc.rom_file_id=rf.rom_file_id AND uc.superseded=0\n        LEFT JOIN catalog.game_version v ON ir.outcome='版本' AND v.version_id=ir.version_id AND (uc.game_id IS NULL OR uc.game_id=v.game_id)\n        LEFT JOIN catalog.game_version b ON b.version_id=COALESCE(uc.base_version_id, v.base_version_id)\n        LEFT JOIN catalog.shell_version sv ON sv.version_id=COALESCE(b.version_id, v.version_id) AND COALESCE(uc.unassigned,0)=0 AND (b.version_id IS NOT NULL OR COALESCE(NULLIF(TRIM(uc.kind),''),v.kind)='官方版本')\n        LEFT JOIN catalog.shell_region sr ON sr.game_id=COALESCE(b.game_id,v.game_id) AND sr.region=COALESCE(b.region,v.region) AND COALESCE(uc.unassigned,0)=0 AND (b.version_id IS NOT NULL OR COALESCE(NULLIF(TRIM(uc.kind),''),v.kind)='官方版本')\n        WHERE rf.rom_file_id IN (" + distinctIds.joinToString(",") + ")\n          AND (sv.version_id IS NOT NULL OR sr.game_id IS NOT NULL)\n    ").trimIndent(), null) { cursor: Cursor ->
                Pair(cursor.getLong(0), ShellAppearance(cursor.getString(1), cursor.getString(2), cursor.getString(3)))
            }.toMap()
            // Rebuilds every cartridge rather than only those with hits, so a ROM with no row gets
            // ShellAppearance() and loses any shell it carried before.
            val result = ArrayList<ShowcaseCartridge>(list.size)
            for (cartridge in list) {
                val styledRoms = ArrayList<ShowcaseRom>(cartridge.roms.size)
                for (rom in cartridge.roms) styledRoms.add(withShellStyle(map, rom))
                val styledPreviewRoms = ArrayList<ShowcaseRom>(cartridge.previewRoms.size)
                for (rom in cartridge.previewRoms) styledPreviewRoms.add(withShellStyle(map, rom))
                val previewRom = cartridge.previewRom
                result.add(cartridge.copy(roms = styledRoms, previewRom = if (previewRom != null) withShellStyle(map, previewRom) else null, previewRoms = styledPreviewRoms))
            }
            return result
        }
        return list
    }

    /**
     * Looks up by the parsed id; a non-numeric id or one missing from the map yields the default
     * ShellAppearance().
     */
    fun withShellStyle(map: Map<Long, ShellAppearance>, rom: ShowcaseRom): ShowcaseRom =
        rom.copy(shell = map[rom.id.toLongOrNull()] ?: ShellAppearance())

    /**
     * Compares normalized absolute paths and requires a separator after the root, so "/a/b"
     * contains "/a/b/c" but not "/a/bc". A root of "/" normalizes to an empty string and so always
     * gives false.
     */
    fun isChildPath(root: String, child: String): Boolean {
        val normalizedRoot = normalizePath(root)
        val normalizedChild = normalizePath(child)
        if (normalizedRoot.isEmpty() || normalizedChild.isEmpty()) return false
        return normalizedChild == normalizedRoot || normalizedChild.startsWith(normalizedRoot + File.separator, false)
    }

    /**
     * Writes the JSON that readCachedSha256 later checks. The text goes to a ".tmp" sibling first,
     * so the target is replaced by a rename or a full copy rather than written piece by piece. A
     * file with no parent directory throws IllegalStateException.
     */
    fun writeIdentityFile(file: File, schemaVersion: Int, dataVersion: Int, sha256: String) {
        val parentFile = file.parentFile ?: throw IllegalStateException("发行身份没有目录")
        parentFile.mkdirs()
        val tempFile = File(parentFile, file.name + ".tmp")
        val text = JSONObject().put("schema_version", schemaVersion).put("data_version", dataVersion).put("sha256", sha256).toString()
        tempFile.writeText(text)
        // If the old file exists but cannot be deleted, a rename would not replace it, so the temp
        // file is copied over it and then removed.
        if (file.exists() && !file.delete()) {
            tempFile.copyTo(file, true)
            tempFile.delete()
            return
        }
        // Falls back to copy-then-delete whenever the rename fails, for example across file
        // systems.
        if (!tempFile.renameTo(file)) {
            tempFile.copyTo(file, true)
            tempFile.delete()
        }
    }

    /**
     * Writes format 2 with the profile keys. readPackage rejects formats above 2 and any profile
     * id that SaveProfileRegistry cannot find.
     */
    fun writeProfilesEntry(zip: ZipOutputStream, profiles: Collection<SaveProfile>) {
        val text = JSONObject().put("format", 2).put("profiles", JSONArray(profiles.map { it.key })).toString()
        val bytes = text.toByteArray(Charsets.UTF_8)
        zip.putNextEntry(ZipEntry("package.json"))
        zip.write(bytes)
        zip.closeEntry()
    }

    /**
     * Holds SaveFiles.LOCK for the whole walk, so the collected file list and the bytes copied
     * from it come from the same directory state. Files are written as "dirName/relativePath", and
     * the single sibling file is written at top level under a name reserved in usedNames.
     */
    fun writeDirectoryEntries(zip: ZipOutputStream, dirName: String, dir: File, baseName: String, usedNames: MutableSet<String>) {
        synchronized(SaveFiles.LOCK) {
            val files = ArrayList<Pair<String, File>>()
            SaveFiles.collectFiles(dirName, files, dir, "")
            for ((relativePath, source) in files) {
                val entry = ZipEntry(dirName + "/" + relativePath)
                // ZIP timestamps have two-second resolution, so the time is rounded down to a
                // multiple of 2000 ms: 1234567 becomes 1234000.
                entry.setTime(source.lastModified() / 2000L * 2000L)
                zip.putNextEntry(entry)
                // Streams the file in 8 KiB chunks instead of loading it, and use closes the input
                // even if the copy fails.
                FileInputStream(source).use { it.copyTo(zip, 8192) }
                zip.closeEntry()
            }
            val siblingFile = SaveFiles.siblingFile(dir, dirName, "")
            if (siblingFile.isFile) {
                val entry = ZipEntry(uniqueName(baseName, usedNames))
                entry.setTime(siblingFile.lastModified() / 2000L * 2000L)
                zip.putNextEntry(entry)
                FileInputStream(siblingFile).use { it.copyTo(zip, 8192) }
                zip.closeEntry()
            }
        }
    }

    /**
     * Entries are written in sorted key order, so the same map always yields the same entry order;
     * times are rounded to two seconds as in writeDirectoryEntries.
     */
    fun writeFileEntries(stream: ZipOutputStream, prefix: String, files: Map<String, PackedFile>, stem: String) {
        for ((key, value) in files.toSortedMap()) {
            val entry = ZipEntry(prefix + "/" + key)
            entry.setTime(value.modifiedMs / 2000L * 2000L)
            stream.putNextEntry(entry)
            stream.write(value.bytes)
            stream.closeEntry()
        }
        val sibling = files[prefix + ""]
        if (sibling != null) {
            val entry = ZipEntry(uniqueName(stem, HashSet<String>()))
            entry.setTime(sibling.modifiedMs / 2000L * 2000L)
            stream.putNextEntry(entry)
            stream.write(sibling.bytes)
            stream.closeEntry()
        }
    }

    /**
     * Sessions are sorted by startedAt and then sessionId, so the output does not depend on the
     * list's order.
     */
    fun writeSessionsEntry(zip: ZipOutputStream, sessions: ArrayList<PlaySessionRow>) {
        val array = JSONArray()
        for (row in sessions.sortedWith(compareBy<PlaySessionRow>({ it.startedAt }, { it.sessionId }))) {
            val json = JSONObject().put("session_id", row.sessionId).put("source_device", row.sourceDevice).put("launch_kind", row.launchKind)
                .put("retroarch_package", row.retroarchPackage ?: JSONObject.NULL)
                .put("core", row.core ?: JSONObject.NULL)
                .put("started_at", row.startedAt)
                .put("play_duration_ms", row.playDurationMs ?: JSONObject.NULL)
                .put("settled", row.settled)
                .put("end_method", row.endMethod ?: JSONObject.NULL)
            val contentKind = row.contentKind
            // Only cartridge rows with a 20-byte SHA-1 use the sha1/size form; every other row is
            // written with content_kind and content_key. A row in that branch without a content
            // key throws, aborting the whole entry.
            if (contentKind == "cartridge" && row.sha1.size == 20) {
                json.put("sha1", AppHelpers.toHex(row.sha1))
                json.put("size", row.size ?: JSONObject.NULL)
            } else {
                json.put("content_kind", contentKind)
                json.put("content_key", requireNotNull(row.contentKey))
            }
            // These optional fields are left out rather than written as JSON null. readPackage
            // reads them with optNonEmptyString, which treats absent, null and blank alike.
            row.builtinCore?.let { json.put("builtin_core", it) }
            row.launchBackend?.let { json.put("launch_backend", it) }
            array.put(json)
        }
        val text = JSONObject().put("sessions", array).toString()
        val bytes = text.toByteArray(Charsets.UTF_8)
        zip.putNextEntry(ZipEntry("sessions.json"))
        zip.write(bytes)
        zip.closeEntry()
    }

    /**
     * Maps one row by column name. Unlike readSessionRow, sha1 is read through readBlob with no
     * NULL check first.
     */
    fun readFolderRow(cursor: Cursor): ExternalPlaytimeRow = ExternalPlaytimeRow(getStringOrThrow(cursor, "device_id"), getStringOrThrow(cursor, "retroarch_folder_uri"), getStringOrThrow(cursor, "core"), readBlob(cursor, "sha1"), getLong(cursor, "accumulated_ms"), getNullableLong(cursor, "last_played_at"), getLong(cursor, "read_at"))

    fun readSessionRow(cursor: Cursor): PlaySessionRow {
        // A NULL sha1 becomes an empty array, which writeSessionsEntry then writes in the
        // content_key form because its length is not 20.
        val sha1 = if (cursor.isNull(cursor.getColumnIndexOrThrow("sha1"))) ByteArray(0) else readBlob(cursor, "sha1")
        return PlaySessionRow(getStringOrThrow(cursor, "session_id"), sha1, getNullableLong(cursor, "size"), getStringOrThrow(cursor, "source_device"), getStringOrThrow(cursor, "launch_kind"), getNullableString(cursor, "retroarch_package"), getNullableString(cursor, "core"), getLong(cursor, "started_at"), getNullableLong(cursor, "play_duration_ms"), getBoolean(cursor, "settled"), getNullableString(cursor, "end_method"), getStringOrThrow(cursor, "content_kind"), getNullableString(cursor, "content_key"), getNullableString(cursor, "builtin_core"), getNullableString(cursor, "launch_backend"))
    }

    /**
     * The marker lives in noBackupFilesDir, which Android keeps out of backups, and any previous
     * marker is overwritten.
     */
    fun writeRelaunchMarker(context: Context, marker: Int) {
        FileOutputStream(File(context.noBackupFilesDir, "app-update-relaunch")).use { stream ->
            stream.write(marker.toString().toByteArray(Charsets.UTF_8))
            // Forces the bytes to storage before the stream closes, so the marker survives an
            // immediate process exit or restart.
            stream.fd.sync()
        }
    }

    // SyncUtils' names for findPackKey, firstMediaForKey, getMediaPathFor and getPlatforms.
    fun resolvePlatform(name: String?): String? = findPackKey(name)

    /**
     * Returns the stored media value whose spelling matches key ignoring case, or null.
     */
    fun normalizePackKey(key: String?): String? = firstMediaForKey(key)

    /**
     * Resolves the value to a platform key first, then reads that platform's nested media path.
     */
    fun packKeyFor(platformKey: String): String? = getMediaPathFor(platformKey)

    fun platformConfigs(): List<Map<*, *>> = getPlatforms()

    /**
     * Null or blank input gives null. Otherwise the platform is matched ignoring case and its
     * stored spelling is returned, so "ABC" can come back as "abc"; a non-string key value also
     * gives null.
     */
    fun findPackKey(value: String?): String? {
        if (value == null || value.isBlank()) return null
        val key = findPlatformByKey(value)?.get("key")
        return key as? String
    }

    // Cross-checks the raw central directory against the entries ZipFile reports and the manifest.
    fun buildZipIndex(file: File, zipFile: ZipFile, manifest: VideoManifest): LinkedHashMap<String, ZipEntry> {
        // Every file the archive may hold, mapped to its exact size, with manifest.json itself
        // counted by its serialized byte length.
        val expected = manifest.allEntries().associate { it.path to it.bytes } + ("manifest.json" to manifest.bytes.size.toLong())
        val result = LinkedHashMap<String, ZipEntry>()
        val seen = HashSet<String>()
        val centralEntries = RandomAccessFile(file, "").use { raf ->
            val (entryCount, directorySize, directoryOffset, fileLength) = SyncUtils.findEndOfCentralDir(raf)
            // The directory must lie wholly inside the file; each bound is checked separately so
            // that no sum can overflow past fileLength.
            if (directoryOffset < 0L || directorySize < 0L || directoryOffset > fileLength || directorySize > fileLength - directoryOffset || entryCount < 0L) AppHelpers.invalidZip()
            val headerSize = 46L
            // Every central-directory header is at least 46 bytes, so a directory of 460 bytes can
            // hold at most 10 entries; larger counts are rejected before any reading.
            if (entryCount > directorySize / headerSize) AppHelpers.invalidZip()
            raf.seek(directoryOffset)
            val list = ArrayList<Pair<String, Int>>()
            // The count must fit an Int for the loop below; the previous check already bounds it
            // by directorySize / 46.
            if (entryCount > 2147483647L) AppHelpers.invalidZip()
            val count = entryCount.toInt()
            for (index in 0 until count) {
                val directoryEnd = directoryOffset + directorySize
                // There must still be room for a full fixed header before the end of the
                // directory.
                if (raf.filePointer > directoryEnd - headerSize) AppHelpers.invalidZip()
                val header = ByteArray(46)
                raf.readFully(header)
                val buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
                // Checks the central-directory header signature and rejects entries with
                // general-purpose bit 0 set, the ZIP encryption flag.
                if (buffer.getInt(0) != 33639248 || (buffer.getShort(8).toInt() and 1) != 0) AppHelpers.invalidZip()
                val nameLength = buffer.getShort(28).toInt() and 0xffff
                // Extra field and comment lengths are skipped after the name; the name, extra
                // field and comment together must still fit in the directory.
                val skip = (buffer.getShort(30).toInt() and 0xffff).toLong() + (buffer.getShort(32).toInt() and 0xffff)
                if (nameLength + skip > directoryEnd - raf.filePointer) AppHelpers.invalidZip()
                val nameBytes = ByteArray(nameLength)
                raf.readFully(nameBytes)
                val entryName = try {
                    // Decodes strictly, so malformed UTF-8 names make the archive invalid instead
                    // of being silently replaced.
                    Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(nameBytes)).toString()
                } catch (e: Exception) {
                    AppHelpers.invalidZip()
                }
                // The high byte of "version made by" is the host system; only Unix-made entries
                // carry a file type in the upper external-attribute bits.
                val madeBy = (buffer.getShort(4).toInt() and 0xffff) shr 8
                val externalAttributes = buffer.getInt(38).toLong()
                // Unix host: keep the file type bits of the external attributes
                val mode = if (madeBy == 3) (((externalAttributes and 0xffffffffL) shr 16).toInt() and 0xf000) else 0
                // An entry with either of these low attribute bits set invalidates the whole
                // archive.
                if ((externalAttributes and 0x48L) != 0L) AppHelpers.invalidZip()
                list.add(Pair(entryName, mode))
                raf.seek(raf.filePointer + skip)
            }
            // The walk must end exactly at the directory's end; leftover bytes invalidate the
            // archive.
            if (raf.filePointer != directoryOffset + directorySize) AppHelpers.invalidZip()
            list
        }
        val entries = zipFile.entries()
        var index = 0
        while (entries.hasMoreElements()) {
            val entry = entries.nextElement()
            val name = entry.name
            // ZipFile must list the same names in the same order as the raw directory, with no
            // name appearing twice; the mode for each entry is taken by that shared index.
            if (index >= centralEntries.size || centralEntries[index].first != name || !seen.add(name)) AppHelpers.invalidZip()
            val next = index + 1
            val mode = centralEntries[index].second
            val directory = entry.isDirectory
            val path = if (directory) name.removeSuffix("/") else name
            // Names must be relative, non-empty and free of backslashes, colons and NUL
            // characters; a directory is checked without its trailing slash.
            if (path.isEmpty() || path.startsWith('/') || path.contains('\\') || path.contains(':') || path.contains('\u0000')) {
                AppHelpers.invalidZip()
            }
            val parts = path.split(*charArrayOf())
            if (parts.isNotEmpty()) for (part in parts) if (part.isEmpty() || part == "." || part == "..") AppHelpers.invalidZip()
            // Unix entries must be plain directories (0x4000) or regular files (0x8000) matching
            // isDirectory, so symlinks and special files are rejected. Entries from other hosts
            // carry mode 0 and skip this check.
            if (mode != 0 && mode != (if (directory) 16384 else 32768)) AppHelpers.invalidZip()
            if (!directory) {
                val size = entry.size
                val expectedSize = expected[name]
                // Each file must be listed in the manifest with exactly this size and must have a
                // known CRC, since readVerifiedBytes compares against it.
                if (expectedSize == null || size != expectedSize || entry.crc < 0L) AppHelpers.invalidZip()
                if (name.endsWith("", false) && entry.method != 0) AppHelpers.invalidZip()
                result[name] = entry
            }
            index = next
        }
        // Directories are not indexed. After the walk, every raw entry must have been matched, and
        // the set of files must equal the expected set, with none missing and none extra.
        if (index != centralEntries.size || result.keys != expected.keys) AppHelpers.invalidZip()
        return result
    }

    /**
     * Returns a client bound to the first network with Wi-Fi transport (transport 1) that has a
     * non-loopback address. A non-loopback IPv4 address is preferred, and any other non-loopback
     * address is used otherwise.
     */
    fun findWifiAddress(context: Context): WebDavClient {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
            ?: throw IOException("no connected Wi-Fi network")
        for (network in connectivity.allNetworks) {
            val capabilities = connectivity.getNetworkCapabilities(network)
            if (capabilities != null && capabilities.hasTransport(1)) {
                val linkAddresses = connectivity.getLinkProperties(network)?.linkAddresses ?: emptyList()
                val addresses = ArrayList<InetAddress>(linkAddresses.size)
                for (linkAddress in linkAddresses) addresses.add(linkAddress.address)
                var address = addresses.firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
                // A Wi-Fi network whose addresses are all loopback is skipped, and the search
                // moves on to the next network.
                if (address == null) address = addresses.firstOrNull { !it.isLoopbackAddress } ?: continue
                return WebDavClient(network, address)
            }
        }
        throw IOException("no connected Wi-Fi network")
    }

    /**
     * Deletes file, then scans its directory for names that are exactly "." + 64 lowercase hex
     * digits + one of the four suffixes, since matchEntire needs the whole name to fit. With list
     * null every such file goes. With a list, only files whose hash equals some asset's sha256 go,
     * and an empty list deletes none.
     */
    fun deleteStaleFiles(file: File?, list: List<ReleaseAsset>?) {
        if (file == null) return
        file.delete()
        val regex = Regex("\\.([0-9a-f]{64})\\.(partial|meta|ready|previous)")
        val files: Array<File> = file.parentFile?.listFiles() ?: emptyArray()
        for (candidate in files) {
            val name = candidate.name
            val result = regex.matchEntire(name)
            if (result != null && candidate.isFile) {
                if (list == null || (!list.isEmpty() && list.any { it.sha256 == result.groupValues[1] })) candidate.delete()
            }
        }
    }

    /**
     * Keeps release metadata next to the downloaded file as "<name>.release.json".
     */
    fun releaseMetaFile(dest: File): File = File(dest.parentFile, dest.name + ".release.json")

    /**
     * Reads the nested "packs" -> "media" value; a non-map "packs" or a non-string "media" gives
     * null.
     */
    fun getMediaPath(map: Map<*, *>): String? {
        val packs = map["packs"] as? Map<*, *>
        val media = packs?.get("media")
        return media as? String
    }

    /**
     * True when the package needs the profile-tree layout: any file under cores/ or battery/, or
     * any session that is not a plain cartridge or names a built-in core. readPackage applies the
     * same first two tests to demand format 2.
     */
    fun hasBundledContent(map: Map<String, *>, sessions: List<PlaySessionRow>): Boolean {
        for (key in map.keys) if (key.startsWith("cores/", false) || key.startsWith("battery/", false)) return true
        for (row in sessions) {
            if (row.contentKind != "cartridge" || row.builtinCore != null) return true
            val backend = row.launchBackend
            if (backend != null && backend != "builtin_libretro" && row.launchKind == "") return true
        }
        return false
    }

    /**
     * Makes the path absolute without canonicalizing, so ".." and symlinks are kept as written;
     * trailing slashes and backslashes are trimmed, so "/data/x/" becomes "/data/x".
     */
    fun normalizePath(raw: String): String {
        val file = File(raw)
        val path = if (file.isAbsolute) file.path else file.absolutePath
        return path.trimEnd('/', '\\')
    }

    /**
     * An absent key, JSON null or blank value gives null; otherwise the trimmed text, with
     * org.json's optString turning numbers or booleans into their text form.
     */
    fun optNonEmptyString(key: String, json: JSONObject): String? {
        if (!json.has(key) || json.isNull(key)) return null
        val trimmed = json.optString(key, "").trim()
        return if (trimmed.isEmpty()) null else trimmed
    }

    /**
     * Needs two lookups: one to get the stored key spelling and one to fetch that platform's map.
     */
    fun getMediaPathFor(value: String): String? {
        val key = findPackKey(value) ?: return null
        val platform = findPlatformByKey(key) ?: return null
        return getMediaPath(platform)
    }

    /**
     * Walks the platform list afresh each call, matching ignoring case and skipping entries whose
     * key is not a string; the first match wins.
     */
    fun findPlatformByKey(key: String): Map<*, *>? = getPlatforms().firstOrNull {
        val platformKey = it["key"]
        platformKey is String && platformKey.equals(key, true)
    }

    /**
     * A "platforms" setting that is not a list gives an empty list, and items that are not maps
     * are dropped.
     */
    fun getPlatforms(): List<Map<*, *>> {
        val platforms = EmuHelpers.getSettings().data["platforms"]
        val iterable = platforms as? List<*> ?: return emptyList()
        val list = ArrayList<Map<*, *>>()
        for (item in iterable) if (item is Map<*, *>) list.add(item)
        return list
    }

    /** The sync manager's names for [buildBatteryPaths] and [buildUnitPaths]. */
    fun progressKeys(profile: SaveProfile, coreId: String): List<String> = buildBatteryPaths(profile, coreId)

    fun unitKeys(profile: SaveProfile, coreId: String, unit: SyncUnitKind): List<String> = buildUnitPaths(profile, coreId, unit)

    /**
     * Requires a PROFILE_TREE profile and a known core. Each resource needs a battery entry with
     * the same role, or IllegalStateException names the missing role. With coreId "c1", a shared
     * entry in group "g" gives "battery/g/a.sav" and a core-scoped one gives
     * "cores/c1/battery/a.sav". "cores/c1/resume" is always appended last.
     */
    fun buildBatteryPaths(profile: SaveProfile, coreId: String): List<String> {
        require(profile.layout == SaveLayout.PROFILE_TREE)
        if (profile.findCore(coreId) == null) throw IllegalArgumentException("unknown core for profile")
        val paths = ArrayList<String>(profile.resources.size)
        for (resource in profile.resources) {
            val role = resource.role
            val battery = profile.battery.firstOrNull { it.role == role } ?: throw IllegalStateException("missing battery placement for " + resource.role)
            val relativeName = resource.relativeName
            // The path depends on the placement's ordinal, so reordering that enum's constants
            // silently changes which files are synced where.
            val path = when (battery.placement.ordinal) {
                0 -> {
                    val group = requireNotNull(battery.group)
                    "battery/" + group + "/" + relativeName
                }
                1 -> "cores/" + coreId + "/battery/" + relativeName
                else -> throw NoWhenBranchMatchedException()
            }
            paths.add(path)
        }
        return (paths + ("cores/" + coreId + "/resume")).toList()
    }

    /**
     * Returns the hash from writeIdentityFile only when both versions match and the value is 64
     * lowercase hex digits. A missing file, bad JSON, missing keys or any mismatch all give null.
     */
    fun readCachedSha256(file: File, schemaVersion: Int, dataVersion: Int): String? {
        if (!file.isFile) return null
        var sha256: String? = null
        try {
            val json = JSONObject(file.readText(Charsets.UTF_8))
            val value = json.getString("sha256")
            if (json.getInt("schema_version") == schemaVersion && json.getInt("data_version") == dataVersion && value.length == 64) {
                // Only lowercase hex digits are accepted
                for (ch in value) {
                    if ((ch < '0' || ch > '9') && (ch < 'a' || ch > 'f')) return sha256
                }
                sha256 = value
            }
        } catch (e: Exception) {
        }
        return sha256
    }

    fun readVerifiedBytes(file: ZipFile, entry: ZipEntry): ByteArray {
        // The entry is read fully into memory through readUpTo with a 16 MiB limit.
        val bytes = file.getInputStream(entry).use { CheatUtils.readUpTo(it, 16777216) }
        val crc = CRC32()
        if (bytes.isNotEmpty()) crc.update(bytes, 0, bytes.size)
        // A CRC mismatch throws IOException rather than returning null, so callers such as
        // readPackage pass it up instead of rejecting quietly; an empty entry has CRC 0.
        if (crc.value != entry.crc) throw IOException("ZIP entry CRC mismatch")
        return bytes
    }

    /**
     * A missing manifest means the archive is not a video pack (NOT_VIDEO), while a present but
     * bad manifest is an invalid ZIP.
     */
    fun readManifest(file: ZipFile): VideoManifest {
        val entry = file.getEntry("manifest.json") ?: throw StatusException(ErrorReason.NOT_VIDEO, null)
        val size = entry.size
        // The declared size must be between 1 byte and 8 MiB inclusive.
        if (1L > size || size >= 8388609L) AppHelpers.invalidZip()
        val bytes = file.getInputStream(entry).use { input ->
            val output = ByteArrayOutputStream()
            val chunk = ByteArray(65536)
            while (true) {
                val read = input.read(chunk)
                if (read < 0) break
                // Stops as soon as the data would exceed the declared size, so an entry that lies
                // about its size cannot grow the buffer past it.
                if (output.size().toLong() + read > entry.size) AppHelpers.invalidZip()
                output.write(chunk, 0, read)
            }
            output.toByteArray()
        }
        // The bytes are parsed only if the read length equals the declared size and the CRC
        // matches; every other outcome ends in invalidZip.
        if (bytes.size.toLong() == entry.size) {
            val crc = CRC32()
            crc.update(bytes)
            if (crc.value == entry.crc) return PackCodec.parseManifest(bytes)
        }
        AppHelpers.invalidZip()
    }

    // Validates the whole archive first, then reads sessions, profiles and per-save files.
    fun readPackage(file: ZipFile): OpenedPackage? {
        // Save name -> relative path -> file, both levels in archive order.
        val map = LinkedHashMap<String, LinkedHashMap<String, PackedFile>>()
        var profileIds: Set<String> = emptySet()
        val seenNames = HashSet<String>()
        var entries = file.entries()
        var declaredTotal = 0L
        // The first pass reads no data and returns null on: more than 16384 files, duplicate names
        // after backslash-to-slash, any unknown or over-16 MiB size, a declared total above 256
        // MiB, or an unsafe path. For example, 17 files of 16 MiB each total 272 MiB and are
        // refused.
        while (entries.hasMoreElements()) {
            val entry = entries.nextElement()
            if (!entry.isDirectory) {
                if (seenNames.size >= 16384) return null
                if (!seenNames.add(entry.name.replace('\\', '/'))) return null
                if (entry.size < 0L || entry.size > 16777216L) return null
                declaredTotal += entry.size
                if (declaredTotal > 268435456L) return null
                if (isUnsafePath(entry.name.replace('\\', '/'))) return null
            }
        }
        // The second pass counts the bytes actually read, since declared sizes can be wrong, and
        // also requires each read length to equal the declared size.
        entries = file.entries()
        var readTotal = 0L
        var list: ArrayList<PlaySessionRow>? = null
        var sessionsSeen = false
        var format = 1
        while (entries.hasMoreElements()) {
            val entry = entries.nextElement()
            if (entry.isDirectory) continue
            val path = entry.name.replace('\\', '/')
            if (isUnsafePath(path)) return null
            val parts = path.split(*charArrayOf())
            if (parts.size == 1) {
                val name = parts[0]
                if (name == "sessions.json") {
                    // A CRC mismatch here throws out of readPackage instead of returning null.
                    val bytes = readVerifiedBytes(file, entry)
                    readTotal += bytes.size.toLong()
                    if (readTotal > 268435456L || bytes.size.toLong() != entry.size) return null
                    val text = String(bytes, Charsets.UTF_8)
                    // Malformed JSON or a missing sessions array rejects the whole package, but a
                    // single malformed row is only dropped.
                    list = run sessions@{
                        val json = try {
                            JSONObject(text)
                        } catch (e: Exception) {
                            return@sessions null
                        }
                        if (!json.has("sessions")) return@sessions null
                        val array = json.optJSONArray("sessions") ?: return@sessions null
                        val rows = ArrayList<PlaySessionRow>()
                        for (index in 0 until array.length()) {
                            val item = array.optJSONObject(index) ?: continue
                            val sessionId = item.optString("session_id", "").trim()
                            val row: PlaySessionRow? = run row@{
                                if (sessionId.isEmpty() || !item.has("source_device") || item.isNull("source_device")) return@row null
                                val sourceDevice = item.optString("source_device", "").trim()
                                if (sourceDevice.isEmpty()) return@row null
                                val launchKind = item.optString("launch_kind", "")
                                val retroarchPackage = optNonEmptyString("retroarch_package", item)
                                val core = optNonEmptyString("core", item)
                                val playDurationMs = if (item.has("play_duration_ms") && !item.isNull("play_duration_ms")) item.optLong("play_duration_ms") else null
                                val settled = item.optBoolean("settled", false)
                                val endMethod = optNonEmptyString("end_method", item)
                                val builtinCore = optNonEmptyString("builtin_core", item)
                                val launchBackend = optNonEmptyString("launch_backend", item)
                                // Rows have one of two shapes. One is a content_key row of kind
                                // disc_set or multipart with no sha1. The other is a cartridge row
                                // whose lowercased sha1 must pass isSha1Name. In both, started_at
                                // defaults to 0.
                                val parsed = if (item.has("content_key")) {
                                    val contentKind = item.optString("content_kind", "")
                                    if (contentKind != "disc_set" && contentKind != "multipart") return@row null
                                    val contentKey = item.optString("content_key", "").trim()
                                    if (contentKey.isEmpty() || item.has("sha1")) return@row null
                                    val startedAt = item.optLong("started_at", 0L)
                                    PlaySessionRow(sessionId, ByteArray(0), null, sourceDevice, launchKind, retroarchPackage, core, startedAt, playDurationMs, settled, endMethod, contentKind, contentKey, builtinCore, launchBackend)
                                } else {
                                    val sha1Hex = item.optString("sha1", "").trim().lowercase(Locale.ROOT)
                                    if (!SaveFiles.isSha1Name(sha1Hex)) return@row null
                                    val sha1 = PackCodec.hexToBytes(sha1Hex)
                                    val size = if (item.has("size") && !item.isNull("size")) item.optLong("size") else null
                                    val startedAt = item.optLong("started_at", 0L)
                                    PlaySessionRow(sessionId, sha1, size, sourceDevice, launchKind, retroarchPackage, core, startedAt, playDurationMs, settled, endMethod, builtinCore = builtinCore, launchBackend = launchBackend)
                                }
                                val kind = parsed.launchKind
                                val parsedCore = parsed.core
                                val parsedPackage = parsed.retroarchPackage
                                val keep = if (kind == "") {
                                    parsedPackage == null && parsedCore == null
                                } else if (kind == "") {
                                    val backend = parsed.launchBackend
                                    if (backend != null && backend != "retroarch") parsedPackage == null && parsedCore == null
                                    else parsedPackage != null && parsedCore != null && parsed.playDurationMs == null && parsed.settled
                                } else false
                                if (keep) parsed else null
                            }
                            if (row != null) rows.add(row)
                        }
                        rows
                    }
                    // Reached only when the sessions JSON as a whole was unusable.
                    if (list == null) return null
                    sessionsSeen = true
                } else if (name == "package.json") {
                    val bytes = readVerifiedBytes(file, entry)
                    readTotal += bytes.size.toLong()
                    if (readTotal > 268435456L || bytes.size.toLong() != entry.size) return null
                    // A missing format rejects the package. A missing profiles array means no
                    // profiles. A non-integer format or a non-string profile id throws
                    // JSONException out of readPackage.
                    val pair: Pair<Int, Set<String>>? = run packageInfo@{
                        val json = try {
                            JSONObject(String(bytes, Charsets.UTF_8))
                        } catch (e: Exception) {
                            return@packageInfo null
                        }
                        if (!json.has("format")) return@packageInfo null
                        val packageFormat = json.getInt("format")
                        val array = json.optJSONArray("profiles") ?: JSONArray()
                        val ids = (0 until array.length()).map { array.getString(it) }.toSet()
                        Pair(packageFormat, ids)
                    }
                    if (pair == null) return null
                    format = pair.first
                    profileIds = pair.second
                    // Newer formats and profiles this app does not know both reject the package.
                    if (format > 2) return null
                    for (id in profileIds) if (SaveProfileRegistry.findProfile(id) == null) return null
                }
                // Other top-level files are ignored.
                continue
            }
            if (parts.size >= 2) {
                val saveName = parts[0]
                val relativePath = parts.drop(1).joinToString("/")
                val isSetName = SaveFiles.isSetOrMultiName(saveName)
                // Only directories named as a SHA-1 or as a set/multipart name hold save files;
                // entries under any other directory are skipped.
                if ((SaveFiles.isSha1Name(saveName) || isSetName) && relativePath.isNotEmpty()) {
                    val nested = parts.size > 2
                    // Nested files must sit under cores/ or battery/, or the whole package is
                    // rejected. Flat files with any other suffix or name are skipped silently.
                    if (nested) {
                        if (!relativePath.startsWith("cores/") && !relativePath.startsWith("battery/")) return null
                    } else {
                        val suffix = SaveFiles.extractSuffix(saveName, relativePath)
                        if (suffix !in SaveFiles.SAVE_SLOT_NAMES && suffix != "txt" && suffix != "sync-rom.json" && !SaveFiles.isSyncMetadataName(relativePath)) continue
                    }
                    // Unknown times (-1) become 0; others are rounded down to two seconds, as the
                    // writers do.
                    val modifiedMs = if (entry.time > 0L) entry.time / 2000L * 2000L else 0L
                    val bytes = readVerifiedBytes(file, entry)
                    if (!nested && SaveFiles.extractSuffix(saveName, relativePath) == "sync-rom.json") {
                        // sync-rom.json is only allowed beside SHA-1-named saves; beside a set
                        // name it rejects the package.
                        if (isSetName) return null
                        PackUtils.parseSaveRomIdentity(saveName, bytes)
                    }
                    readTotal += bytes.size.toLong()
                    if (readTotal > 268435456L || bytes.size.toLong() != entry.size) return null
                    val inner = map.getOrPut(saveName) { LinkedHashMap() }
                    inner[relativePath] = PackedFile(modifiedMs, bytes)
                }
            }
        }
        // A package without any save files is rejected, even if it carries sessions.
        if (map.isEmpty()) return null
        val collection = map.values
        val noSessions = emptyList<PlaySessionRow>()
        var usesProfileTree = false
        // The profile-tree layout is detected by the same tests as hasBundledContent: a save path
        // under cores/ or battery/, or a session that is not a plain cartridge. Such packages need
        // format 2, and format stays 1 when there is no package.json.
        for (inner in collection) {
            for (key in inner.keys) {
                if (key.startsWith("cores/") || key.startsWith("battery/")) {
                    usesProfileTree = true
                    break
                }
            }
            if (usesProfileTree) break
        }
        if (!usesProfileTree) {
            for (row in list ?: noSessions) {
                if (row.contentKind == "cartridge" && row.builtinCore == null) continue
                usesProfileTree = true
                break
            }
        }
        if (usesProfileTree && format < 2) return null
        // Null means the archive had no sessions.json; an empty list means it had one but every
        // row was dropped.
        val sessions = if (sessionsSeen) list ?: noSessions else null
        return OpenedPackage(map, sessions, format, profileIds)
    }

    /**
     * Null or blank gives null. Otherwise it returns the stored spelling of the first media path
     * equal to key ignoring case, so "abc" can come back as "ABC".
     */
    fun firstMediaForKey(key: String?): String? {
        if (key == null || key.isBlank()) return null
        val matching = ArrayList<Map<*, *>>()
        for (platform in getPlatforms()) {
            val media = getMediaPath(platform)
            if (media != null && media.equals(key, true)) matching.add(platform)
        }
        val mediaPaths = ArrayList<String>()
        for (platform in matching) {
            val media = getMediaPath(platform)
            if (media != null) mediaPaths.add(media)
        }
        return mediaPaths.firstOrNull()
    }

    // Follows the chain of ids in the map; falls back to the start when the chain loops.
    fun resolveChain(start: Long, map: Map<Long, Long>): Long {
        // Each step records the id it leaves. With {1→2, 2→3}, start 1 gives 3. With {1→2, 2→3,
        // 3→2} the loop revisits 2 and returns start 1, even though 1 is not itself in the loop.
        var current = start
        val seen = HashSet<Long>()
        while (seen.add(current)) {
            current = map[current] ?: return current
        }
        return start
    }

    /**
     * Only normalizes, so "/a/../b" and "/b" count as different paths.
     */
    fun isSamePath(left: String, right: String): Boolean = normalizePath(left) == normalizePath(right)

    /**
     * Tries the plain name first, then numbered variants counting from 2. Whichever name is
     * returned is added to usedNames, so later calls sharing the set never get it again.
     */
    fun uniqueName(stem: String, usedNames: MutableSet<String>): String {
        val candidate = stem + ""
        if (!usedNames.contains(candidate)) {
            usedNames.add(candidate)
            return candidate
        }
        var counter = 2
        while (true) {
            val numbered = stem + " (" + counter + ""
            if (!usedNames.contains(numbered)) {
                usedNames.add(numbered)
                return numbered
            }
            counter++
        }
    }

    /**
     * Requires a PROFILE_TREE profile, a known core and a unit other than PROGRESS, which
     * buildBatteryPaths covers. Only the unit's first path is used, giving for example "cores/c1/"
     * + that path.
     */
    fun buildUnitPaths(profile: SaveProfile, coreId: String, unit: SyncUnitKind): List<String> {
        require(profile.layout == SaveLayout.PROFILE_TREE)
        require(profile.findCore(coreId) != null)
        require(unit != SyncUnitKind.PROGRESS)
        return listOf("cores/" + coreId + "/" + unit.paths.first())
    }

    /**
     * Under SaveFiles.LOCK it runs cleanupRecovery before collecting, so recovery leftovers are
     * dealt with before the directory is read. Each file is loaded fully into memory. Times are
     * kept at full precision; writeFileEntries rounds them when packing.
     */
    fun readFileMap(file: File, dirName: String): LinkedHashMap<String, PackedFile> {
        synchronized(SaveFiles.LOCK) {
            SaveFiles.prepareDir(file)
            val files = ArrayList<Pair<String, File>>()
            SaveFiles.collectFiles(dirName, files, file, "")
            val map = LinkedHashMap<String, PackedFile>()
            for ((relativePath, source) in files) {
                val bytes = source.readBytes()
                map[relativePath] = PackedFile(source.lastModified(), bytes)
            }
            return map
        }
    }
}

/** The helpers PackageHelpers calls by this name: SyncUtils.kt's invalidZip and the hex form of FileNames. */
private object AppHelpers {
    /**
     * Returns Nothing, so every call throws and callers need no code after it.
     */
    fun invalidZip(): Nothing = app.library.invalidZip()

    fun toHex(bytes: ByteArray): String = FileNames.toHex(bytes)
}

/** The video manifest codec of PackUtils2.kt. */
private object PackCodec {
    fun parseManifest(bytes: ByteArray): VideoManifest = parsePack(bytes)

    fun hexToBytes(hex: String): ByteArray = app.library.hexToBytes(hex)
}

// SaveFiles' members under the names PackageHelpers calls them by.
private fun SaveFiles.collectFiles(base: String, result: MutableList<Pair<String, File>>, dir: File, prefix: String) =
    collectSaveFiles(base, result, dir, prefix)

private fun SaveFiles.siblingFile(dir: File, base: String, suffix: String): File = resolveSuffixFile(dir, base, suffix)

private fun SaveFiles.prepareDir(dir: File) = cleanupRecovery(dir)

/**
 * The order must match buildZipIndex's destructuring: entry count, directory size, directory
 * offset, file length. Swapping two would silently mix up the bounds checks.
 */
private operator fun Directory.component1(): Long = count
private operator fun Directory.component2(): Long = size
private operator fun Directory.component3(): Long = start
private operator fun Directory.component4(): Long = boundary

/**
 * What resolveStatus finds for a category to update: the pack to download ([SaveSuccess]) or why
 * there is none ([TextResult]). Its companion gives Java callers PackageHelpers' save-path builders.
 */
abstract class PreferencesStore : AttachResult() {
    companion object {
        @JvmStatic
        fun buildBatteryPaths(profile: SaveProfile, coreId: String): List<String> = PackageHelpers.buildBatteryPaths(profile, coreId)

        @JvmStatic
        fun buildUnitPaths(profile: SaveProfile, coreId: String, unit: SyncUnitKind): List<String> =
            PackageHelpers.buildUnitPaths(profile, coreId, unit)
    }
}
