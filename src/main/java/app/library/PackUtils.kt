/*
 * Converts library data between forms: identification results and cursor rows become row objects,
 * sync keys and save identity files are parsed, custom cheats become tab-separated text, and
 * stamps and reasons become JSON. Packs are copied into a manifest with their SHA-256. installPack
 * swaps in a downloaded pack database only after its size, hash and pack_info versions match. The
 * swap stages the file as ".incoming", moves the old database to ".retired", then moves the new
 * one into place, so restoreRetiredDatabase, called first, can put back a database left aside by
 * an interrupted swap. The private functions after the object rebind names used here.
 */
package app.library

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import app.bridge.CheatUtils
import app.bridge.analyzeCodes
import app.language.GameResult
import app.language.HitProvider
import app.language.MatchMethod
import app.language.MatchSource
import app.parse.CodeLine
import app.parse.CodeReview
import app.language.NonGameResult
import app.language.UnrecognizedResult
import app.language.VersionResult

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Base64

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no mutable state; its only field is the database file name, so each function works on its
 * arguments and the files they name.
 */
object PackUtils {

    /**
     * Picks the row by the result's subtype. The extension near the end of the file maps these
     * names onto IdentificationResultRow, so batchId is stored as catalogDataVersion, conflict as
     * pending and needsReview as suspectedModified. Only a GameResult can carry a conflict or need
     * review, and it needs review whenever it has a game id. Inferred languages are joined with
     * commas, so ["ja","zh"] becomes "ja,zh", and an empty list stores null. Any other HitProvider
     * subtype throws NoWhenBranchMatchedException.
     */
    fun buildScanRow(
        bundleId: Long,
        identification: HitProvider,
        batchId: Long,
    ): IdentificationResultRow = when (identification) {
        is VersionResult -> IdentificationResultRow(
            romFileId = bundleId, unitKind = "版本",
            matchedVersionId = identification.versionId,
            matchedGameId = null,
            matchKind = describeMatchKind(identification.method),
            conflict = false, conflictNote = null,
            conflictCandidates = emptyList(), languageTag = null,
            needsReview = false, recognizedBatchId = batchId,
        )
        is GameResult -> {
            // A non-null pending record alone marks the row as a conflict; its reason picks the
            // note and its candidate ids fill conflictCandidates.
            val record = identification.anomalyRecord
            val languages = identification.inferredLanguages
            // A GameResult with a null gameId gets the same outcome label as UnrecognizedResult,
            // but keeps its match kind and any conflict.
            IdentificationResultRow(
                romFileId = bundleId,
                unitKind = if (identification.gameId != null) "游戏" else "未识别",
                matchedVersionId = null,
                matchedGameId = identification.gameId,
                matchKind = describeMatchKind(identification.method),
                conflict = record != null,
                conflictNote = record?.reason?.let { reason ->
                    when (reason) {
                        // This when has no else branch, so it names every MatchSource value; a new
                        // value fails compilation until it gets a note here.
                        MatchSource.HEADER_NAME_DISAGREE -> "头部与名字指向不同游戏"
                        MatchSource.CODE_AMBIGUOUS -> "游戏代码对应多个游戏、名字选不出"
                        MatchSource.ALIAS_AMBIGUOUS -> "一个别名对应多个游戏"
                        MatchSource.INDEPENDENT_NAME_OVERRIDES_CODE -> "独立改版名称覆盖原作代码"
                        MatchSource.FUZZY_NAME -> "按文件名推测"
                        MatchSource.NAMES_DISAGREE -> "见过的文件名指向不同游戏"
                    }
                },
                conflictCandidates = record?.candidateGameIds ?: emptyList(),
                languageTag = languages.takeIf { it.isNotEmpty() }?.joinToString(","),
                needsReview = identification.gameId != null,
                recognizedBatchId = batchId,
            )
        }
        is UnrecognizedResult -> {
            // Unlike NonGameResult, an unrecognized file still keeps its inferred languages.
            val languages = identification.inferredLanguages
            IdentificationResultRow(
                romFileId = bundleId, unitKind = "未识别",
                matchedVersionId = null, matchedGameId = null, matchKind = null,
                conflict = false, conflictNote = null, conflictCandidates = emptyList(),
                languageTag = languages.takeIf { it.isNotEmpty() }?.joinToString(","),
                needsReview = false, recognizedBatchId = batchId,
            )
        }
        is NonGameResult -> IdentificationResultRow(
            romFileId = bundleId, unitKind = "非游戏",
            matchedVersionId = null, matchedGameId = null, matchKind = null,
            conflict = false, conflictNote = null, conflictCandidates = emptyList(),
            languageTag = null, needsReview = false, recognizedBatchId = batchId,
        )
        else -> throw NoWhenBranchMatchedException()
    }

    /**
     * Exhaustive without else, so a new MatchMethod needs a label here; FUZZY_NAME gets the same
     * text as the FUZZY_NAME conflict note.
     */
    fun describeMatchKind(method: MatchMethod): String = when (method) {
        MatchMethod.GAME_CODE -> "游戏代码"
        MatchMethod.NAME -> "名称"
        MatchMethod.FUZZY_NAME -> "按文件名推测"
        MatchMethod.SCREEN_SCRAPER -> "ScreenScraper"
        MatchMethod.HASH -> "哈希"
        MatchMethod.PADDED_HASH -> "补齐后哈希"
    }

    /**
     * Probes the catalog with openAndCheck at limit Int.MAX_VALUE. A CodeResult gives its code and
     * a CodeCountResult its count as the data version, while a NameResult throws
     * IllegalStateException through error().
     */
    fun readDataVersion(catalogFile: File): Int =
        openAndCheck(catalogFile, Int.MAX_VALUE).let { probe ->
            when (probe) {
                is CodeResult      -> probe.dataVersion
                is CodeCountResult -> probe.dataVersion
                is NameResult      -> error("库副本读不了")
                else -> throw NoWhenBranchMatchedException()
            }
        }

    /**
     * Describes one pack for the manifest, with status "missing", "present" or
     * "not_old_compatible". A pack is present only when its pack_info schema is on its kind's
     * list: catalog schemas 1 and 2, cheat schema 1. A present pack is copied into packsDir as
     * "<kind>.sqlite", overwriting any earlier copy, and the recorded hash is that of the copy.
     * For example, "cheats-pack.db" with schema 1 becomes cheats.sqlite with status present.
     */
    fun buildPackEntry(packFile: File, packsDir: File): JSONObject {
        if (!packFile.isFile) {
            return JSONObject()
                .put("status", "missing")
                .put("path", packFile.absolutePath)
        }
        val kind = packKindOf(packFile)
        val info = readPackInfo(packFile)
        // When readPackInfo returns anything but a ScanRange, schema and data stay null, and the
        // entry ends up not_old_compatible with a JSON null schema.
        val schema = (info as? ScanRange)?.startIndex
        val data = (info as? ScanRange)?.endIndex
        val old = when (kind) {
            "catalog" -> listOf(1, 2)
            "cheats"  -> listOf(1)
            else      -> emptyList()
        }
        if (schema != null && schema in old) {
            val outputName = "$kind.sqlite"
            packFile.copyTo(File(packsDir, outputName), overwrite = true)
            return JSONObject()
                .put("status", "present")
                .put("schema", schema)
                .put("data", data)
                .put("sha256", sha256Of(File(packsDir, outputName)))
                .put("file", outputName)
                .put("path", packFile.absolutePath)
        }
        // JSONObject.put with a Kotlin null would drop the key, so JSONObject.NULL keeps "schema"
        // in the entry.
        return JSONObject()
            .put("status", "not_old_compatible")
            .put("schema", schema ?: JSONObject.NULL)
            .put("path", packFile.absolutePath)
    }

    /**
     * Requires manifest.json to exist and parse, because readText and the JSONObject constructor
     * throw otherwise. Each pack is filed under its kind, and an entry already there is replaced
     * only when its status is "missing". If two packs share a kind, the first one that is present
     * is stored, and the second is skipped because the entry now exists. The manifest is rewritten
     * only when an entry changed.
     */
    fun updateManifestPacks(packiDir: File, packs: List<File>) {
        val manifestFile = File(packiDir, "manifest.json")
        val manifest = JSONObject(manifestFile.readText(Charsets.UTF_8))
        val current = manifest.optJSONObject("packs") ?: JSONObject()
        var changed = false
        for (pack in packs) {
            val kind = packKindOf(pack)
            // The existing entry is checked first, so a kept entry's pack copy is not overwritten
            // by buildPackEntry.
            val existing = if (current.has(kind)) current.getJSONObject(kind) else null
            if (existing != null && existing.optString("status") != "missing") continue
            val entry = buildPackEntry(pack, packiDir)
            // A file that is absent now never adds or replaces an entry, so this loop never writes
            // a "missing" entry.
            if (entry.getString("status") == "missing") continue
            current.put(kind, entry)
            changed = true
        }
        if (!changed) return
        manifest.put("packs", current)
        manifestFile.writeText(manifest.toString())
    }

    /**
     * The match is case-sensitive: "cheats_v1.db" is a cheat pack, but "Cheats.db" and every other
     * name count as catalog.
     */
    fun packKindOf(packFile: File): String =
        if (packFile.name.contains("cheat")) "cheats" else "catalog"

    /**
     * The library database's name inside a pack directory, checked by isManifestConsistent.
     */
    private const val DB_FILE = "library.db"

    /**
     * Reads the cursor's current row; the query must select each named column, and
     * last_full_scan_at may be null.
     */
    fun readRomFolder(cursor: Cursor): RomFolderRow = RomFolderRow(
        folderId = cursor.getLongCol("rom_folder_id"),
        treeUri = cursor.getStr("uri"),
        displayName = cursor.getStr("display_name"),
        status = cursor.getStr("status"),
        lastFullScanAt = cursor.getNullLong("last_full_scan_at"),
    )

    /**
     * Column names differ from the row's fields; for example, document_uri fills treeUri and
     * member_path fills relativePath. rom_file_id and empty_reason may be null, and
     * archive_member_rules_version is read as a long and narrowed with toInt.
     */
    fun readRomFile(cursor: Cursor): FileLocationRow = FileLocationRow(
        locationId = cursor.getLongCol("location_id"),
        folderId = cursor.getLongCol("rom_folder_id"),
        treeUri = cursor.getStr("document_uri"),
        relativePath = cursor.getStr("member_path"),
        displayName = cursor.getStr("file_name"),
        size = cursor.getLongCol("size"),
        lastModified = cursor.getLongCol("modified_at"),
        status = cursor.getStr("status"),
        lastSeenAt = cursor.getLongCol("last_seen_at"),
        dataFileId = cursor.getNullLong("rom_file_id"),
        archiveLastRejectKind = cursor.getNullStr("empty_reason"),
        archiveRulesVersion = cursor.getLongCol("archive_member_rules_version").toInt(),
    )

    /**
     * The SHA-1 and MD5 come back as raw blobs, while the CRC32 is read as a long.
     */
    fun readRomFileHash(cursor: Cursor): RomFileRow = RomFileRow(
        fileId = cursor.getLongCol("rom_file_id"),
        sha1 = cursor.readBlob("sha1"),
        fileSize = cursor.getLongCol("size"),
        crc32 = cursor.getLongCol("crc32"),
        md5 = cursor.readBlob("md5"),
        firstSeenAt = cursor.getLongCol("first_seen_at"),
    )

    /**
     * The expected key is the save folder's name. Version 1 must give it as "sha1" and keeps the
     * recorded size. Version 2 must give it as "content_key", must pass
     * SaveFiles.isSetOrMultiName, and stores size 0. Every failure, including a failed require,
     * bad JSON and an unsupported version, surfaces as one IOException with the original as its
     * cause.
     */
    fun parseSaveRomIdentity(fileName: String, bytes: ByteArray): SyncRomIdentity =
        try {
            val root = JSONObject(bytes.toString(Charsets.UTF_8))
            when (root.getInt("version")) {
                1 -> {
                    require(root.getString("sha1") == fileName)
                    SyncRomIdentity(base = fileName, size = root.getLong("size"))
                }
                2 -> {
                    require(root.getString("content_key") == fileName)
                    require(SaveFiles.isSetOrMultiName(fileName))
                    SyncRomIdentity(base = fileName, size = 0)
                }
                else -> throw IOException("unsupported save ROM identity")
            }
        } catch (cause: Exception) {
            throw IOException("invalid save ROM identity", cause)
        }

    /**
     * Builds the schema from bundled resources. If VERSION holds 3, the creation script is v3.sql
     * followed by settlement.sql, and the migration steps come from migrate/2.sql and
     * migrate/3.sql in ascending order. With version 1 the range 2..1 is empty, so there are no
     * steps.
     */
    fun loadLibrarySchema(): SchemaMigration {
        // A VERSION text that is not an integer after trimming throws NumberFormatException.
        val version = readResourceText("library-schema/VERSION").trim().toString().toInt()
        val sql = buildString {
            append(readResourceText("library-schema/v$version.sql")).append("\n")
                .append(readResourceText("library-schema/settlement.sql"))
        }
        val steps = (2..version).associateWith { n ->
            readResourceText("library-schema/migrate/$n.sql")
        }
        return SchemaMigration(version, sql, LinkedHashMap(steps),
            listOf("identification_result", "scrape_state"))
    }

    // One tab-separated line per custom cheat; entries with an invalid key, '/' or '\r' are skipped.
    fun exportCustomCheats(cheats: ArrayList<CustomCheatEntry>): String {
        // Every export starts with this header line, even when no cheat is written.
        val builder = StringBuilder("PMCU 1\n")
        for (cheat in cheats) {
            // A failed require is caught, so the cheat is skipped and the rest of the export goes
            // on.
            val key = try {
                val cheatId = cheat.cheatId
                require(cheatId.isNotEmpty() && '\t' !in cheatId && '\n' !in cheatId) {
                    "自建金手指的键不能空，也不能有制表符或换行"
                }
                "u/$cheatId"
            } catch (_: IllegalArgumentException) {
                continue
            }
            // Ids containing '/' or '\r' are skipped too, on top of the empty, tab and newline
            // checks above.
            if (cheat.cheatId.any { it == '/' || it == '\r' }) continue
            val code = cheat.code
            val parsed = CheatUtils.parse(code)
            // Only code lines whose mark equals the usable label add their text, joined with '+'.
            val formats = parsed.entries.filter { it.status == "可用" }.joinToString("+") { it.name }
            // An unresolved review writes a '0' flag and an empty last field.
            val resolvedCode = if (parsed.isResolved()) parsed.resolvedCode ?: "" else ""
            // Writes eight tab-separated fields per line: key, enabled flag, resolved flag, title,
            // note, original code, formats and resolved code. Each text field is escaped, so a tab
            // inside a title cannot split the line.
            builder.append(escapeField(key)).append('\t')
                .append(if (cheat.enabled) '1' else '0').append('\t')
                .append(if (parsed.isResolved()) '1' else '0').append('\t')
                .append(escapeField(cheat.title)).append('\t')
                .append(escapeField(cheat.note)).append('\t')
                .append(escapeField(code)).append('\t')
                .append(escapeField(formats)).append('\t')
                .append(escapeField(resolvedCode)).append('\n')
        }
        return builder.toString()
    }

    /**
     * The backslash is doubled first; doing it last would double the backslashes this function has
     * just written. A tab becomes the two characters backslash and t, and a lone backslash becomes
     * two backslashes.
     */
    fun escapeField(value: String): String =
        value.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n")

    /**
     * Handles '/' and '\' paths alike by cutting after the last of either, then drops the text
     * from the last dot on. "roms/Game.v1.gba" gives "Game.v1". A name whose only dot comes first,
     * such as ".hidden", is kept whole, because the dot must be past index 0.
     */
    fun fileStem(path: String): String {
        var name = path
        val slash = maxOf(name.lastIndexOf('/'), name.lastIndexOf('\\'))
        if (slash >= 0) {
            name = name.substring(slash + 1)
        }
        val dot = name.lastIndexOf('.')
        if (dot > 0) {
            name = name.substring(0, dot)
        }
        return name
    }

    // Prefers the file inside dir, otherwise the one beside dir.
    fun resolveSiblingFile(dir: File, name: String): File {
        val local = File(dir, name)
        val sibling = dir.parentFile?.let { File(it, name) }
        // When neither file exists, the sibling path is returned if dir has a parent, otherwise
        // the path inside dir.
        return when {
            local.isFile -> local
            sibling != null && sibling.isFile -> sibling
            else -> sibling ?: local
        }
    }

    /**
     * Accepts only "user:" followed by URL-safe Base64 of a JSON array whose first element is one
     * of the four custom kinds. A second element that is wholly 40 lowercase hex digits, a colon
     * and digits, such as "<sha1>:2", is kept and gives "history:<sha1>:2". Any other key goes
     * through FileNames.historyKeyOf and gets ":0" appended, or yields null when that does. Bad
     * Base64 or JSON also yields null.
     */
    fun historyIdFromUserId(id: String): String? {
        if (!id.startsWith("user:")) return null
        val v = try {
            JSONArray(
                Base64.getUrlDecoder().decode(
                    id.removePrefix("user:")
                ).toString(Charsets.UTF_8))
        } catch (_: IllegalArgumentException) {
            return null
        } catch (_: JSONException) {
            return null
        }
        val custom = v.optString(0) in
            listOf("override", "favorite-rom", "custom-cheat", "catalog-toggle")
        if (!custom) return null
        val key = v.optString(1)
        val sha1Key = Regex("[0-9a-f]{40}:[0-9]+").matches(key)
        val phys = if (sha1Key) key else FileNames.historyKeyOf(key) ?: return null
        val dottedKey = if (sha1Key) phys else phys + ":0"
        return "history:$dottedKey"
    }

    /**
     * Splits at the first colon: "game:42" gives ("game", 42), while ":42", "rom:x" and "game:1:2"
     * give null. toLongOrNull accepts a sign, so "rom:-1" gives ("rom", -1).
     */
    fun parseGameOrRomId(id: String): Pair<String, Long>? {
        val colon = id.indexOf(':')
        if (colon <= 0) return null
        val kind = id.substring(0, colon)
        if (kind != "game" && kind != "rom") return null
        val number = id.substring(colon + 1).toLongOrNull() ?: return null
        return kind to number
    }

    /**
     * A key starting with "u/" names a custom cheat, and the rest must be non-empty and free of
     * tabs and newlines. Any other key must be "<size>.<hash>" with exactly one dot, a size made
     * only of digits and a hash of 40 lowercase hex characters, such as "1048576." followed by 40
     * hex digits. A size too large for a Long also gives null.
     */
    fun parseRomKey(key: String): SyncRomKey? {
        if (key.startsWith("u/")) {
            val name = key.substring(2)
            return if (name.isEmpty() || '\t' in name || '\n' in name) null else CustomCheat(name)
        }
        val dot = key.indexOf('.')
        val last = key.lastIndexOf('.')
        if (dot <= 0 || dot != last) return null
        val szTxt = key.substring(0, dot)
        val md5Txt = key.substring(dot + 1)
        if (!szTxt.all { it.isDigit() }) return null
        // Uppercase A–F is rejected, so hashes must be written in lowercase hex.
        val isHex = { s: String -> s.all { it in '0'..'9' || it in 'a'..'f' } }
        if (md5Txt.length != 40 || !isHex(md5Txt)) return null
        val sz = szTxt.toLongOrNull() ?: return null
        return Catalog(sz, hexToBytes(md5Txt))
    }

    /**
     * Reads the file in 8 KB chunks rather than loading it whole, and returns the digest as 64
     * lowercase hex characters, two per byte.
     */
    fun sha256Of(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { ins ->
            val buf = ByteArray(8192)
            while (true) {
                val n = ins.read(buf); if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * True only when manifest.json and library.db both exist, the manifest's library_sha256 equals
     * the hash of library.db, and openAndCheck does not report a NameResult. A manifest without
     * library_sha256 cannot match a computed hash, so it fails.
     */
    fun isManifestConsistent(packDir: File): Boolean {
        val manifest = File(packDir, "manifest.json")
        val libDb = File(packDir, DB_FILE)
        if (!manifest.isFile || !libDb.isFile) return false
        val json = JSONObject(manifest.readText(Charsets.UTF_8))
        val declared = json.optString("library_sha256")
        if (declared != sha256Of(libDb)) return false
        return openAndCheck(libDb, Int.MAX_VALUE) !is NameResult
    }

    /**
     * Removes SQLite's journal and WAL side files beside a database. Delete results are ignored,
     * so absent files are fine.
     */
    fun deleteDatabaseSidecars(db: File) {
        File("${db.path}-journal").delete()
        File("${db.path}-wal").delete()
        File("${db.path}-shm").delete()
    }

    fun restoreRetiredDatabase(dest: File): Boolean {
        val retired = File("${dest.path}.retired")
        if (dest.exists() || !retired.exists()) return true
        return try {
            if (!retired.isFile) return false
            val identity = readPackInfo(retired) as? ScanRange ?: return false
            val ok = openDatabase2(retired, SQLiteDatabase.OPEN_READONLY).use { check ->
                check.rawQuery("PRAGMA quick_check", null).use {
                    it.moveToFirst() && it.getString(0) == "ok"
                }
            }
            if (!ok) return false
            val meta = releaseMetaFile(dest)
            val recorded = readCachedSha256(meta, identity.startIndex, identity.endIndex)
            if (recorded != null && sha256OfFile(retired) != recorded) return false
            // dest is known not to exist at this point, so the move needs no replace option.
            Files.move(retired.toPath(), dest.toPath())
            // Without a cached hash for these versions, the metadata file does not describe the
            // restored database, so it is removed.
            if (recorded == null) meta.delete()
            // Once the old database is back, a leftover staged file and the retired file's side
            // files are cleared.
            File("${dest.path}.incoming").delete()
            deleteDatabaseSidecars(retired)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * A folder without an identity file passes; otherwise the sizes must match exactly. Version 2
     * identities record size 0, so for them any non-zero actual size throws.
     */
    fun verifySaveRomSize(actualSize: Long, saveFolder: File) {
        val recorded = readSyncRomIdentity(saveFolder) ?: return
        if (recorded.size != actualSize) throw IOException("save ROM size differs")
    }

    /**
     * Returns null for a path that is not a directory, checked under the FILES lock scope.
     * Otherwise recovery leftovers are cleaned up before "<folder>.sync-rom.json" is read and
     * parsed against the folder's own name.
     */
    fun readSyncRomIdentity(directory: File): SyncRomIdentity? {
        if (runInScope(LockKind.FILES) { !directory.isDirectory }) return null
        SaveFiles.cleanupRecovery(directory)
        val file = File(directory, directory.name + ".sync-rom.json")
        return SaveFiles.readAllBytes(file)?.let { parseSaveRomIdentity(directory.name, it) }
    }

    /**
     * Installs staged over dest and returns a ProgressPair of the new versions or an
     * InstallFailure with a message. The checks run in order: restore any retired database, then
     * size and SHA-256, the pack_info versions, a supported schema, checkSchema, and whether dest
     * is already current. beforeReplace runs only after every check passes and before any file is
     * touched.
     */
    fun installPack(
        staged: File,
        dest: File,
        expected: ExpectedFullPack,
        wipeHistory: Boolean,
        supported: Set<Int>,
        validateCatalogLink: Boolean,
        beforeReplace: () -> Unit,
    ): InstallOutcome {
        if (!restoreRetiredDatabase(dest)) return InstallFailure("校验失败")
        val sha256 = expected.sha256
        // Comparing the length first skips hashing a file that cannot match.
        val matches = if (staged.isFile && staged.length() == expected.sizeBytes) {
            sha256OfFile(staged) == sha256
        } else {
            false
        }
        val failure = if (!matches) {
            InstallFailure("校验失败")
        } else {
            // An unopenable file, an empty pack_info or a failing query all end as a null probe,
            // which is reported as a check failure.
            val probe = try {
                openDatabase2(staged, SQLiteDatabase.OPEN_READONLY)
            } catch (_: Exception) {
                null
            }?.use { check ->
                try {
                    // The catalog link columns are queried only when they are to be checked; a
                    // pack lacking them fails the query and so the probe.
                    check.rawQuery(
                        if (validateCatalogLink) "SELECT schema_version, data_version, catalog_schema_version, catalog_data_version FROM pack_info LIMIT 1"
                        else "SELECT schema_version, data_version FROM pack_info LIMIT 1",
                        null,
                    ).use { q ->
                        if (!q.moveToFirst()) null else ProbeResult(
                            q.getInt(0),
                            q.getInt(1),
                            if (validateCatalogLink) q.getInt(2) else null,
                            if (validateCatalogLink) q.getInt(3) else null,
                        )
                    }
                } catch (_: Exception) {
                    null
                }
            }
            when {
                probe == null -> InstallFailure("校验失败")
                // The versions must equal the expected ones exactly, not merely be newer.
                probe.schema != expected.schemaVersion ||
                    probe.data != expected.dataVersion -> InstallFailure("校验失败")
                validateCatalogLink && (probe.catalogSchema != expected.catalogBaseSchema ||
                    probe.catalogData != expected.catalogBaseData) -> InstallFailure("校验失败")
                else -> null
            }
        }
        if (failure != null) return failure
        // This runs after verification, so a corrupt download reports a check failure even when
        // its schema is also unsupported.
        if (expected.schemaVersion !in supported) return InstallFailure("先升级应用")
        if (!validateCatalogLink) {
            try {
                // Only packs without a catalog link get the full schema check.
                checkSchema(staged)
            } catch (_: Exception) {
                return InstallFailure("校验失败")
            }
        }
        val current = if (dest.isFile) readPackInfo(dest) else null
        // An installed database with a supported schema and a data version at least the expected
        // one refuses the install, unless wipeHistory is set. Installed data 12 against expected
        // 12 is refused; against expected 13 the install goes ahead.
        if (current is ScanRange && current.startIndex in supported &&
            current.endIndex >= expected.dataVersion && !wipeHistory) return InstallFailure("已是当前版本")
        beforeReplace()
        val target = dest.parentFile ?: return InstallFailure("校验失败")
        target.mkdirs()
        val incoming = File(target, "${dest.name}.incoming")
        val retired = File(target, "${dest.name}.retired")
        val metadata = releaseMetaFile(dest)
        // The old metadata bytes are kept so they can be written back if recording the new
        // identity fails.
        val oldMetadata = metadata.takeIf(File::isFile)?.readBytes()
        val hadDatabase = dest.isFile
        return try {
            // Leftovers from an earlier attempt are cleared; restoreRetiredDatabase left a
            // ".retired" alone only because dest exists.
            if (retired.exists()) retired.delete()
            if (incoming.exists()) incoming.delete()
            deleteDatabaseSidecars(dest)
            // The staged file is copied, not moved, so a failed copy leaves dest untouched.
            Files.copy(staged.toPath(), incoming.toPath(), StandardCopyOption.REPLACE_EXISTING)
            // The order matters: once dest is moved aside, a crash before the next move leaves
            // only ".retired", which restoreRetiredDatabase puts back on the next call.
            if (hadDatabase) Files.move(dest.toPath(), retired.toPath(), StandardCopyOption.REPLACE_EXISTING)
            try {
                Files.move(incoming.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING)
            } catch (e: Exception) {
                // The old database is moved back before rethrowing, and the outer catch turns the
                // error into a check failure.
                restoreBackup(dest, retired, hadDatabase)
                throw e
            }
            try {
                writeIdentityFile(metadata, expected.schemaVersion, expected.dataVersion, sha256)
            } catch (e: Exception) {
                // If the identity cannot be recorded, the new database is removed and the old one
                // restored. The old metadata is written back, or deleted when there was none.
                // Errors during this rollback are ignored, so the original error is rethrown.
                metadata.delete()
                if (dest.exists()) dest.delete()
                restoreBackup(dest, retired, hadDatabase)
                try {
                    oldMetadata?.let(metadata::writeBytes) ?: metadata.delete()
                } catch (_: Exception) {
                }
                throw e
            }
            // On success the retired copy and both sets of side files are removed, leaving only
            // dest and its metadata.
            if (retired.exists()) retired.delete()
            deleteDatabaseSidecars(dest)
            deleteDatabaseSidecars(retired)
            ProgressPair(expected.schemaVersion, expected.dataVersion)
        } catch (_: Exception) {
            // Any error, including those rethrown above, removes the staged copy and returns a
            // check failure.
            if (incoming.exists()) incoming.delete()
            InstallFailure("校验失败")
        }
    }

    /**
     * Does nothing when there was no old database or no retired file. The move back is wrapped in
     * runCatching, so a failed restore is silent and the caller's error handling goes on.
     */
    fun restoreBackup(dbFile: File, retired: File, hadDatabase: Boolean) {
        if (!hadDatabase || !retired.isFile) return
        if (dbFile.exists()) dbFile.delete()
        runCatching {
            Files.move(retired.toPath(), dbFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * A null content hash and a null value are written as JSONObject.NULL, because put with a null
     * value would remove the key instead.
     */
    fun toJsonObject(e: SyncLanStamp): JSONObject {
        val result = JSONObject().put("kind", e.kind.name).put("tag", e.tag)
        val value = e.value?.let { c ->
            val revision = JSONObject()
            for ((key, counter) in c.revision.counters.toSortedMap()) {
                revision.put(key, counter)
            }
            JSONObject().put("content", c.contentHash ?: JSONObject.NULL).put("revision", revision)
        } ?: JSONObject.NULL
        return result.put("value", value)
    }

    /**
     * Each summary serializes itself through toJson, and the keys are put in sorted order.
     */
    fun toJsonValues(values: Map<String, SyncRetentionSummary>): JSONObject {
        val result = JSONObject()
        for ((key, summary) in values.toSortedMap()) {
            result.put(key, summary.toJson())
        }
        return result
    }

    /**
     * Sorting by id fixes the array order: {"b": "x", "a": "y"} becomes
     * [{"id":"a","reason":"y"},{"id":"b","reason":"x"}].
     */
    fun toReasonArray(reasons: Map<String, String>): JSONArray {
        val array = JSONArray()
        reasons.toSortedMap().forEach { (id, reason) ->
            array.put(JSONObject().put("id", id).put("reason", reason))
        }
        return array
    }

    /**
     * Reads from the database attached as "catalog"; without a catalog source it returns data
     * version 0 and empty maps. Games are filtered to platform 'gba' only when catalog.game has a
     * platform column. Redirects from old to new game ids are read only when an id_redirect table
     * exists. With duplicate keys, toMap keeps the last row.
     */
    fun loadCatalogSnapshot(library: LibraryDatabase): VideoCatalogSnapshot {
        val source = library.catalogSource
            ?: return VideoCatalogSnapshot(0L, emptyMap(), emptyMap())
        val dataVersion = source.dataVersion.toLong()
        val database = library.database
        val columns = database.queryList<String>("PRAGMA catalog.table_info(game)", null) {
            it.getString(1)
        }
        val games = database.queryList(
            "SELECT game_id, preferred_region FROM catalog.game" +
                if ("platform" in columns) " WHERE platform = 'gba'" else "",
            null,
        ) {
            it.getLong(0) to it.getString(1)
        }.toMap()
        val hasRedirectTable = database.rawQuery(
            "SELECT 1 FROM catalog.sqlite_master WHERE type='table' AND name='id_redirect'",
            null,
        ).use { it.moveToNext() }
        val redirects =
            if (hasRedirectTable) {
                database.queryList(
                    "SELECT old_id,new_id FROM catalog.id_redirect WHERE entity='game'",
                    null,
                ) {
                    it.getLong(0) to it.getLong(1)
                }.toMap()
            } else {
                emptyMap()
            }
        return VideoCatalogSnapshot(dataVersion, games, redirects)
    }

    /**
     * Writes to "<name>.gba.tmp" and renames it over "<name>.gba". mkdirs returns false for an
     * existing directory, hence the isDirectory check. If an existing destination cannot be
     * deleted, the call throws. If the rename fails, the bytes are written straight to the
     * destination and the temporary file is removed.
     */
    fun writeTempGba(tempDir: File, name: String, bytes: ByteArray): File {
        if (!tempDir.mkdirs() && !tempDir.isDirectory) {
            error("暂存目录建不出来")
        }
        val destination = File(tempDir, "$name.gba")
        val temporary = File(tempDir, "$name.gba.tmp")
        temporary.writeBytes(bytes)
        if (destination.exists() && !destination.delete()) error("暂存文件换不掉")
        if (!temporary.renameTo(destination)) {
            destination.writeBytes(bytes)
            temporary.delete()
        }
        return destination
    }
}

// Install results under the names installPack gives them.
typealias InstallOutcome = DownloadResult
typealias InstallFailure = StringError
typealias CustomCheatEntry = CustomCheatRow

// What PackUtils calls by other names: pack-file helpers of PackDatabaseUtils, PackageHelpers,
// PackDatabase, LibraryFilesKt, ScopedLocks and SaveFiles.
private fun readPackInfo(file: File): PackInfoResult = PackDatabaseUtils.readPackInfo(file)
private fun releaseMetaFile(dest: File): File = PackageHelpers.releaseMetaFile(dest)
private fun readCachedSha256(file: File, schemaVersion: Int, dataVersion: Int): String? =
    PackageHelpers.readCachedSha256(file, schemaVersion, dataVersion)
private fun writeIdentityFile(file: File, schemaVersion: Int, dataVersion: Int, sha256: String) =
    PackageHelpers.writeIdentityFile(file, schemaVersion, dataVersion, sha256)
private fun openDatabase2(file: File, mode: Int): SQLiteDatabase = openDatabase(file, mode)
private fun checkSchema(file: File) = PackDatabase.checkSchema(file)
/**
 * Returns whatever body returns, so readSyncRomIdentity can test isDirectory inside the FILES
 * scope.
 */
private fun <T> runInScope(kind: LockKind, body: () -> T): T = ScopedLocks.runInScope(kind, body)
private fun SaveFiles.readAllBytes(file: File): ByteArray? = readBytesOrNull(file)
private fun FileNames.Companion.historyKeyOf(key: String): String? = LibraryStore.historyKeyFromSave(key)

// Cursor columns by name, as SqliteHelpers reads them.
private fun Cursor.getLongCol(name: String): Long = getLong(name)
private fun Cursor.getNullLong(name: String): Long? = getNullableLong(name)
private fun Cursor.getNullStr(name: String): String? = getNullableString(name)

// The rows under the column names PackUtils' readers give them (extensions, so they do not clash
// with the constructors).
private fun PackUtils.RomFolderRow(folderId: Long, treeUri: String, displayName: String, status: String, lastFullScanAt: Long?) =
    RomFolderRow(romFolderId = folderId, uri = treeUri, displayName = displayName, status = status, lastFullScanAt = lastFullScanAt)

/**
 * Maps readRomFile's names onto the constructor's: treeUri fills documentUri, relativePath fills
 * memberPath, dataFileId fills romFileId and archiveLastRejectKind fills emptyReason.
 */
private fun PackUtils.FileLocationRow(
    locationId: Long, folderId: Long, treeUri: String, relativePath: String, displayName: String, size: Long,
    lastModified: Long, status: String, lastSeenAt: Long, dataFileId: Long?, archiveLastRejectKind: String?,
    archiveRulesVersion: Int,
) = FileLocationRow(
    locationId = locationId, romFolderId = folderId, documentUri = treeUri, memberPath = relativePath,
    fileName = displayName, size = size, modifiedAt = lastModified, status = status, lastSeenAt = lastSeenAt,
    romFileId = dataFileId, emptyReason = archiveLastRejectKind, archiveMemberRulesVersion = archiveRulesVersion,
)

/**
 * fileId fills romFileId and fileSize fills size.
 */
private fun PackUtils.RomFileRow(fileId: Long, sha1: ByteArray, fileSize: Long, crc32: Long, md5: ByteArray, firstSeenAt: Long) =
    RomFileRow(romFileId = fileId, sha1 = sha1, size = fileSize, crc32 = crc32, md5 = md5, firstSeenAt = firstSeenAt)

/** The identification row under the names buildScanRow gives its columns. */
private fun PackUtils.IdentificationResultRow(
    romFileId: Long, unitKind: String, matchedVersionId: Long?, matchedGameId: Long?, matchKind: String?,
    conflict: Boolean, conflictNote: String?, conflictCandidates: List<Long>, languageTag: String?,
    needsReview: Boolean, recognizedBatchId: Long,
) = IdentificationResultRow(
    romFileId = romFileId, outcome = unitKind, versionId = matchedVersionId, gameId = matchedGameId,
    matchMethod = matchKind, pending = conflict, pendingReason = conflictNote, candidateGameIds = conflictCandidates,
    inferredLanguage = languageTag, suspectedModified = needsReview, catalogDataVersion = recognizedBatchId,
)

/** The pending record of an ambiguous title match. */
private val GameResult.anomalyRecord get() = pending

// Probe results read as data versions.
private val CodeResult.dataVersion: Int get() = code
private val CodeCountResult.dataVersion: Int get() = count

// A custom cheat's fields as the export names them: the group, then the name (RosterParser's order).
private val CustomCheatRow.code: String get() = originalText
private val CustomCheatRow.title: String get() = groupName
private val CustomCheatRow.note: String get() = description

// The code review of a custom cheat as the export reads it.
private fun CheatUtils.parse(code: String): CodeReview = analyzeCodes(code)
private val CodeReview.entries: List<CodeLine> get() = lines
private val CodeLine.status: String get() = mark
private val CodeLine.name: String get() = text
/**
 * The resolved flag and the resolved code both come from codebreaker, so a review counts as
 * resolved exactly when codebreaker is set.
 */
private fun CodeReview.isResolved(): Boolean = codebreaker != null
private val CodeReview.resolvedCode: String? get() = codebreaker
