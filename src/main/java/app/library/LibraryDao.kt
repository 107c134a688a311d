/*
 * Reads and writes the library's SQLite tables on one connection: ROM files, seen filenames, play
 * sessions, external play time, user corrections, cheats, favorites, identification results and
 * history, file locations, folders and library state. Reads pass through the queryOne, queryList
 * and queryLongOrNull helpers and the cursor readers. Writes build ContentValues with the private
 * converters at the end of the file. Replacing a correction or an identification result runs a
 * delete and an insert in one transaction. Updates throw unless exactly one row changed. Many
 * later members are other names that delegate to the primary methods.
 */
package app.library

import android.content.ContentValues
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement

/**
 * Apart from the two replace paths, each method runs its statements outside any transaction, so
 * callers that need several calls to be atomic must open one themselves.
 */
class LibraryDao(val db: SQLiteDatabase) {
    /** The connection, under the name the importer and settlement code use. */
    val database: SQLiteDatabase get() = db

    /**
     * Returns only rows whose content_kind is "cartridge", so an existing id of another kind
     * yields null; getFileByRomFileId reads a row of any kind.
     */
    fun findCartridgeRomFile(romFileId: Long): RomFileRow? = db.queryOne(
        "SELECT * FROM rom_file WHERE rom_file_id = ? AND content_kind = ?",
        arrayOf(romFileId.toString(), "cartridge"),
    ) { it.readRomFile() }

    /**
     * Resolves an owner string to a rom_file id. An owner starting with "disc_set:" or
     * "multipart:" is matched whole against content_key. Any other owner must be "<sha1
     * hex>:<size>".
     */
    fun findRomFileIdByOwner(owner: String): Long? {
        if (owner.startsWith("disc_set:") || owner.startsWith("multipart:")) {
            return db.rawQuery(
                "SELECT rom_file_id FROM rom_file WHERE content_key = ?", arrayOf(owner),
            ).use { cursor -> if (cursor.moveToNext()) cursor.getLong("rom_file_id") else null }
        }
        // The owner must split into exactly two parts, and the first must be 40 lowercase hex
        // digits; uppercase hex, a missing size or an extra colon all return null.
        val parts = owner.split(':')
        if (parts.size != 2 || !parts[0].matches(Regex("[0-9a-f]{40}"))) return null
        // Turns each hex pair into one byte, giving the 20-byte blob stored in sha1; for example
        // "ff" parses to 255 and toByte makes it -1.
        val sha1 = parts[0].chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        return db.queryLongOrNull("""
            SELECT rom_file_id FROM rom_file WHERE sha1 = ? AND size = ?
        """.trimIndent()) { it.bindBlob(sha1); it.bindString(parts[1]) }
    }

    /**
     * The id lookup ignores content kind, but the row is then read back through
     * findCartridgeRomFile, so a sha1 and size match of another kind still returns null.
     */
    fun findRomFileBySha1(sizeBytes: Long, sha1: ByteArray): RomFileRow? {
        val romFileId = db.queryLongOrNull(
            "SELECT rom_file_id FROM rom_file WHERE sha1 = ? AND size = ?",
        ) { it.bindBlob(sha1); it.bindLong(sizeBytes) } ?: return null
        return findCartridgeRomFile(romFileId)
    }

    fun listCartridgeRomFiles(): List<RomFileRow> = db.queryList(
        "SELECT * FROM rom_file WHERE content_kind = ? ORDER BY rom_file_id",
        arrayOf("cartridge"),
    ) { cursor -> cursor.readRomFile() }

    fun listSeenFilenames(
        romFileId: Long,
    ): List<SeenFilenameRow> = db.queryList(
        """
        SELECT * FROM seen_filename WHERE rom_file_id = ? ORDER BY file_name
        """.trimIndent(),
        arrayOf(romFileId.toString()),
    ) { cursor -> cursor.readSeenFilename() }

    fun findPlaySession(sessionId: String): PlaySessionRow? = db.queryOne(
        "SELECT * FROM play_session WHERE session_id = ?",
        arrayOf(sessionId),
    ) { cursor -> cursor.readSession() }

    /**
     * Rows come back in the order SQLite yields them, since the query has no ORDER BY.
     */
    fun listPlaySessionsBySha1(sha1: ByteArray): List<PlaySessionRow> {
        val rows = mutableListOf<PlaySessionRow>()
        // The blob cannot go through the string arguments, so the factory binds it.
        db.rawQueryWithFactory(
            SQLiteDatabase.CursorFactory { _, masterQuery, editTable, query ->
                query.bindBlob(1, sha1); SQLiteCursor(masterQuery, editTable, query)
            },
            "SELECT * FROM play_session WHERE sha1 = ?", emptyArray(), "play_session",
        ).use { cursor -> while (cursor.moveToNext()) rows.add(cursor.readSession()) }
        return rows
    }

    /**
     * Sums play time per sha1 across cartridge sessions and external_playtime rows, and returns
     * only sha1s whose computed total is above zero.
     */
    fun listPlaytimeTotals(): List<Pair<ByteArray, Long>> {
        // ByteArray keys would compare by identity, so both maps are keyed by the lowercase hex
        // text of the sha1.
        val sessionsByKey = HashMap<String, MutableList<PlaySessionRow>>()
        val sha1ByKey = HashMap<String, ByteArray>()
        for (session in db.queryList("SELECT * FROM play_session", null) { cursor -> cursor.readSession() }) {
            // Only cartridge sessions with a 20-byte sha1 are counted; external rows pass through
            // with no kind or length check.
            if (session.contentKind != "cartridge") continue
            val sha1 = session.sha1
            if (sha1.size != 20) continue
            // Each byte becomes two hex digits, negative bytes included; bytes 0x0A and 0xFF give
            // "0aff".
            val key = sha1.joinToString("") { byte -> "%02x".format(byte) }
            // Keeps the first array seen for each key; later arrays with equal content are only
            // used through the key.
            sha1ByKey.putIfAbsent(key, sha1)
            sessionsByKey.getOrPut(key) { ArrayList() }.add(session)
        }
        val externalByKey = HashMap<String, MutableList<ExternalPlaytimeRow>>()
        for (external in db.queryList("SELECT * FROM external_playtime", null) { cursor -> cursor.readExternal() }) {
            val key = external.sha1.joinToString("") { byte -> "%02x".format(byte) }
            sha1ByKey.putIfAbsent(key, external.sha1)
            externalByKey.getOrPut(key) { ArrayList() }.add(external)
        }
        val totals = ArrayList<Pair<ByteArray, Long>>()
        for ((key, sha1) in sha1ByKey) {
            // A sha1 that appears only in external rows, or only in sessions, gets an empty list
            // for the other side.
            val total = computeTotals(
                sessionsByKey[key] ?: emptyList(), externalByKey[key] ?: emptyList(),
            ).playTimeMs
            // A null or non-positive total drops the sha1. The result order follows HashMap
            // iteration and is not stable.
            if (total != null && total > 0L) totals.add(sha1 to total)
        }
        return totals
    }

    /**
     * Reads the whole external_playtime table and filters by byte content in Kotlin, because the
     * blob is not bound as a query argument here.
     */
    fun listExternalPlaytime(sha1: ByteArray): List<ExternalPlaytimeRow> = db.queryList(
        "SELECT * FROM external_playtime",
        null,
    ) { cursor -> cursor.readExternal() }.filter { it.sha1.contentEquals(sha1) }

    fun findUserCorrection(
        romFileId: Long,
    ): UserCorrectionRow? = db.queryOne(
        """
        SELECT * FROM user_correction WHERE rom_file_id = ?
        """.trimIndent(),
        arrayOf(romFileId.toString()),
    ) { cursor -> cursor.readUserCorrection() }

    /**
     * If more than one row shares a romFileId, associateBy keeps the last one read.
     */
    fun mapUserCorrectionsByRomFile(): Map<Long, UserCorrectionRow> = db.queryList(
        "SELECT * FROM user_correction",
        null,
    ) { cursor -> cursor.readUserCorrection() }.associateBy { it.romFileId }

    /** Replaces the stored correction of the same ROM file. */
    fun saveUserCorrection(correction: UserCorrectionRow) {
        // If the insert throws, the transaction rolls back and the old correction stays. Deleting
        // zero rows is fine; the insert still runs.
        db.deleteThenInsert(
            "DELETE FROM user_correction WHERE rom_file_id = ?",
            { it.bindLong(1, correction.romFileId) },
        ) { db.insertUserCorrection(correction) }
    }

    fun findCustomCheat(cheatId: String): CustomCheatRow? = db.queryOne(
        "SELECT * FROM custom_cheat WHERE cheat_id = ?",
        arrayOf(cheatId),
    ) { cursor -> cursor.readCustomCheat() }

    fun listCustomCheats(romFileId: Long): List<CustomCheatRow> = db.queryList(
        """
        SELECT * FROM custom_cheat WHERE rom_file_id = ? ORDER BY sort_order, cheat_id
        """.trimIndent(),
        arrayOf(romFileId.toString()),
    ) { cursor -> cursor.readCustomCheat() }

    /**
     * Writes every column, cheat_id included, onto the row that has the same cheat_id.
     */
    fun updateCustomCheat(cheat: CustomCheatRow) {
        val changed = db.update(
            "custom_cheat",
            cheat.toValues(),
            "cheat_id = ?",
            arrayOf(cheat.cheatId),
        )
        // No row changed means the cheat_id is unknown; error() throws IllegalStateException.
        if (changed != 1) error("没有这条自建金手指")
    }

    fun deleteCustomCheat(cheatId: String) {
        // An unknown cheatId deletes nothing and does not report it.
        db.delete("custom_cheat", "cheat_id = ?", arrayOf(cheatId))
    }

    fun listCatalogCheatToggles(romFileId: Long): List<CatalogCheatToggleRow> = db.queryList(
        """
        SELECT * FROM catalog_cheat_toggle WHERE rom_file_id = ? ORDER BY version_id
        """.trimIndent(),
        arrayOf(romFileId.toString()),
    ) { cursor -> cursor.readCatalogToggle() }

    /**
     * Adding the same rom, version and code-hash triple twice stores one row. The existence check
     * and the insert are separate statements with no transaction around them.
     */
    fun addCatalogCheatToggle(romFileId: Long, versionId: Long, codeHash: ByteArray) {
        if (db.queryLongOrNull(
                """
                SELECT 1 FROM catalog_cheat_toggle
                WHERE rom_file_id = ? AND version_id = ? AND code_hash = ?
                """.trimIndent(),
            ) { it.bindLong(romFileId); it.bindLong(versionId); it.bindBlob(codeHash) } != null) return
        db.insertOrThrow("catalog_cheat_toggle", null, ContentValues().apply {
            put("rom_file_id", romFileId)
            put("version_id", versionId)
            put("code_hash", codeHash)
        })
    }

    /**
     * Deletes every row matching the triple. A triple that matches nothing is silently ignored.
     */
    fun deleteCatalogCheatToggle(romFileId: Long, versionId: Long, codeHash: ByteArray) {
        db.compileStatement(
            """
            DELETE FROM catalog_cheat_toggle
            WHERE rom_file_id = ? AND version_id = ? AND code_hash = ?
            """.trimIndent(),
        ).use { statement ->
            statement.bindLong(1, romFileId); statement.bindLong(2, versionId)
            statement.bindBlob(3, codeHash); statement.execute()
        }
    }

    /**
     * A favorite row carries either rom_file_id or game_id, and each list method keeps only rows
     * whose own column is not null. No duplicate check runs here; a constraint failure throws from
     * insertOrThrow.
     */
    fun addFavoriteRomFile(romFileId: Long) {
        db.insertOrThrow("favorite", null, buildValues { put("rom_file_id", romFileId) })
    }

    fun deleteFavoritesByRomFile(romFileId: Long) {
        db.delete("favorite", "rom_file_id = ?", arrayOf(romFileId.toString()))
    }

    fun addFavoriteGame(gameId: Long) {
        db.insertOrThrow("favorite", null, buildValues { put("game_id", gameId) })
    }

    fun listFavoriteGameIds(): List<Long> = db.queryList(
        "SELECT game_id FROM favorite WHERE game_id IS NOT NULL ORDER BY game_id",
        null,
    ) { cursor -> cursor.getLong("game_id") }

    fun listFavoriteRomFileIds(): List<Long> = db.queryList(
        "SELECT rom_file_id FROM favorite WHERE rom_file_id IS NOT NULL ORDER BY rom_file_id",
        null,
    ) { cursor -> cursor.getLong("rom_file_id") }

    fun findIdentificationResult(
        romFileId: Long,
    ): IdentificationResultRow? = db.queryOne(
        """
        SELECT * FROM identification_result WHERE rom_file_id = ?
        """.trimIndent(),
        arrayOf(romFileId.toString()),
    ) { cursor -> cursor.readResult() }

    /** Replaces the stored identification result of the same ROM file. */
    fun saveIdentificationResult(result: IdentificationResultRow) {
        // Must be read before the delete. Otherwise an old result with outcome "版本" would be gone
        // before its mark could be carried into identification_history. Example: stored outcome
        // "版本" and a new outcome of anything else gives contentSeen true, and history keeps 1.
        val contentSeen = isContentSeen(result.romFileId)
        db.deleteThenInsert(
            "DELETE FROM identification_result WHERE rom_file_id = ?",
            { it.bindLong(1, result.romFileId) },
        ) { db.insertIdentificationResult(result, contentSeen) }
    }

    /** 历史记录标记过内容精确命中，或当前识别结果为「版本」。 */
    fun isContentSeen(romFileId: Long): Boolean {
        // Comparing to true treats a missing history row, which gives null, as not seen.
        if (db.queryOne("SELECT content_exact_seen FROM identification_history WHERE rom_file_id=?",
                arrayOf(romFileId.toString())) { it.getInt(0) != 0 } == true) return true
        val outcome = findIdentificationResult(romFileId)?.outcome
        return outcome == "版本"
    }

    /**
     * Returns null unless the history row exists and has filename_promoted set to 1.
     */
    fun findFilenameGameId(romFileId: Long): Long? = db.queryOne(
        "SELECT filename_game_id FROM identification_history WHERE rom_file_id=? AND filename_promoted=1",
        arrayOf(romFileId.toString()),
    ) { it.getLong(0) }

    fun findHeaderEvidence(romFileId: Long): HeaderEvidenceRow? = db.queryOne(
        "SELECT * FROM header_evidence WHERE rom_file_id = ?",
        arrayOf(romFileId.toString()),
    ) { cursor -> cursor.readHeaderEvidence() }

    fun listFileLocationsByRomFile(
        romFileId: Long,
    ): List<FileLocationRow> = db.queryList(
        """
        SELECT * FROM file_location WHERE rom_file_id = ? ORDER BY location_id
        """.trimIndent(),
        arrayOf(romFileId.toString()),
    ) { cursor -> cursor.readLocation() }

    fun listFileLocationsByFolder(
        romFolderId: Long,
    ): List<FileLocationRow> = db.queryList(
        """
        SELECT * FROM file_location WHERE rom_folder_id = ? ORDER BY location_id
        """.trimIndent(),
        arrayOf(romFolderId.toString()),
    ) { cursor -> cursor.readLocation() }

    fun updateFileLocation(location: FileLocationRow) {
        // Copies every field except locationId, so the id only selects the row and is never
        // rewritten.
        val fields = NewFileLocation(
            location.romFolderId,
            location.documentUri,
            location.memberPath,
            location.fileName,
            location.size,
            location.modifiedAt,
            location.status,
            location.lastSeenAt,
            location.romFileId,
            location.emptyReason,
            location.archiveMemberRulesVersion,
        )
        val changed = db.update(
            "file_location",
            fields.toValues(),
            "location_id = ?",
            arrayOf(location.locationId.toString()),
        )
        // Zero changed rows means locationId matched nothing.
        if (changed != 1) error("没有这个文件位置")
    }

    fun listRomFolders(): List<RomFolderRow> = db.queryList(
        "SELECT * FROM rom_folder ORDER BY rom_folder_id",
        null,
    ) { cursor -> cursor.readFolder() }

    fun findRomFolder(
        romFolderId: Long,
    ): RomFolderRow? = db.queryOne(
        """
        SELECT * FROM rom_folder WHERE rom_folder_id = ?
        """.trimIndent(),
        arrayOf(romFolderId.toString()),
    ) { cursor -> cursor.readFolder() }

    /**
     * The library state is the single row with id 1. Its absence throws instead of returning null.
     */
    fun getLibraryState(): LibraryStateRow = db.queryOne(
        "SELECT * FROM library_state WHERE id = 1",
        null,
    ) { cursor -> cursor.readLibraryState() } ?: error("库状态缺少那一行")

    /**
     * A new folder starts with status "可用" and no full-scan time; the new row id is returned.
     */
    fun insertRomFolder(uri: String, displayName: String?): Long = db.insertOrThrow(
        "rom_folder",
        null,
        ContentValues().apply {
            put("uri", uri)
            put("display_name", displayName)
            put("status", "可用")
            putNull("last_full_scan_at")
        },
    )

    fun updateRomFolder(folder: RomFolderRow) {
        val changed = db.update(
            "rom_folder",
            ContentValues().apply {
                put("uri", folder.uri)
                put("display_name", folder.displayName)
                put("status", folder.status)
                val lastFullScanAt = folder.lastFullScanAt
                // A null time writes SQL NULL explicitly, which clears any earlier full-scan time.
                if (lastFullScanAt == null) {
                    putNull("last_full_scan_at")
                } else {
                    put("last_full_scan_at", lastFullScanAt)
                }
            },
            "rom_folder_id = ?",
            arrayOf(folder.romFolderId.toString()),
        )
        if (changed != 1) error("没有这个 ROM 目录")
    }

    fun updatePlaySession(session: PlaySessionRow) {
        // Rewrites every column, session_id included, onto the row whose session_id matches.
        val changed = db.update(
            "play_session",
            session.toValues(),
            "session_id = ?",
            arrayOf(session.sessionId),
        )
        if (changed != 1) error("没有这一局")
    }

    // The names the correction, identification and file views of LibraryDatabase are called by.
    fun all(): Map<Long, UserCorrectionRow> = mapUserCorrectionsByRomFile()

    /**
     * This overload takes a Long and finds a correction; the overload taking a String finds a play
     * session.
     */
    fun find(romFileId: Long): UserCorrectionRow? = findUserCorrection(romFileId)

    fun put(correction: UserCorrectionRow) = saveUserCorrection(correction)

    fun upsertUserCorrection(correction: UserCorrectionRow) = saveUserCorrection(correction)

    fun upsertIdentificationResult(result: IdentificationResultRow) = saveIdentificationResult(result)

    fun loadLibrarySnapshot(): LibraryStateRow = getLibraryState()

    fun listExternalPlaytimeBySha1(sha1: ByteArray): List<ExternalPlaytimeRow> = listExternalPlaytime(sha1)

    fun loadUserCorrections(): Map<Long, UserCorrectionRow> = mapUserCorrectionsByRomFile()

    fun listRomFiles(): List<RomFileRow> = listCartridgeRomFiles()

    fun allRoms(): List<RomFileRow> = listCartridgeRomFiles()

    /**
     * Unlike the cartridge lookups, this matches on content_key with no kind filter.
     */
    fun findByContentKey(contentKey: String): RomFileRow? = db.queryOne(
        "SELECT * FROM rom_file WHERE content_key = ?",
        arrayOf(contentKey),
    ) { cursor -> cursor.readRomFile() }

    fun findSession(sessionId: String): PlaySessionRow? = findPlaySession(sessionId)

    fun update(session: PlaySessionRow) = updatePlaySession(session)

    fun find(sessionId: String): PlaySessionRow? = findPlaySession(sessionId)

    fun findBySha1(sizeBytes: Long, sha1: ByteArray): RomFileRow? = findRomFileBySha1(sizeBytes, sha1)

    /** Every rom file's sha1 with when it was first seen (ms). */
    fun firstSeenTimes(): List<Pair<ByteArray, Long>> =
        db.queryList("SELECT sha1, first_seen_at FROM rom_file", null) { it.getBlob(0) to it.getLong(1) }

    // BackgroundTask2's names for the play-session rows and the external play time.
    fun insert(session: PlaySessionRow) = insertPlaySession(session)

    /**
     * Returns the raw external rows for the sha1, not a total.
     */
    fun externalPlaytime(sha1: ByteArray): List<ExternalPlaytimeRow> = listExternalPlaytime(sha1)

    // RomAction's names for a ROM's own sessions and its external play time.
    fun playSessions(sha1: ByteArray): List<PlaySessionRow> = listPlaySessionsBySha1(sha1)

    /**
     * Despite the name, this returns external play time rows, the same as listExternalPlaytime,
     * and computes no total.
     */
    fun playTotals(sha1: ByteArray): List<ExternalPlaytimeRow> = listExternalPlaytime(sha1)

    fun findRomFile(romFileId: Long): RomFileRow? = findCartridgeRomFile(romFileId)

    fun insertHeaderEvidence(header: HeaderEvidenceRow) {
        db.insertOrThrow("header_evidence", null, ContentValues().also { HeaderRowValues(header)(it) })
    }

    fun insertSeenFilename(row: SeenFilenameRow) {
        db.insertOrThrow("seen_filename", null, buildValues {
            put("rom_file_id", row.romFileId)
            put("file_name", row.fileName)
            put("parsed_name", row.parsedName)
            put("language_tag", row.languageTag)
            put("last_seen_at", row.lastSeenAt)
        })
    }

    /** The importer's name for replacing a file's stored identification result with [result]. */
    fun deleteIdentificationResult(result: IdentificationResultRow) = saveIdentificationResult(result)

    fun listFolderLocations(romFolderId: Long): List<FileLocationRow> = listFileLocationsByFolder(romFolderId)

    fun getSeenFilenamePort(romFileId: Long): List<SeenFilenameRow> = listSeenFilenames(romFileId)

    /** The rom_file row of any content kind. */
    fun getFileByRomFileId(romFileId: Long): RomFileRow? = db.queryOne(
        "SELECT * FROM rom_file WHERE rom_file_id = ?",
        arrayOf(romFileId.toString()),
    ) { it.readRomFile() }

    /**
     * insertOrThrow throws SQLException when the insert fails, for example on a constraint
     * violation.
     */
    fun insertPlaySession(session: PlaySessionRow) {
        db.insertOrThrow("play_session", null, session.toValues())
    }
}

// Deletes the row the statement selects, then inserts its replacement, in one transaction.
private fun SQLiteDatabase.deleteThenInsert(deleteSql: String, bind: (SQLiteStatement) -> Unit, insert: () -> Unit) {
    // If bind, the delete or the insert throws, setTransactionSuccessful is skipped, and
    // endTransaction in finally rolls both statements back.
    beginTransaction()
    try {
        compileStatement(deleteSql).use { statement -> bind(statement); statement.executeUpdateDelete() }
        insert()
        setTransactionSuccessful()
    } finally {
        endTransaction()
    }
}

/**
 * Creates a fresh ContentValues and fills it with the block.
 */
private fun buildValues(block: ContentValues.() -> Unit): ContentValues = ContentValues().apply(block)

private fun SQLiteDatabase.insertUserCorrection(correction: UserCorrectionRow) {
    insertOrThrow("user_correction", null, ContentValues().also { RowWriter2(correction, 1)(it) })
}

// The stored result row, plus the history mark that this file's content once matched a version
// exactly; the mark outlives later re-identifications.
private fun SQLiteDatabase.insertIdentificationResult(result: IdentificationResultRow, contentSeen: Boolean) {
    insertOrThrow("identification_result", null, ContentValues().also { RowWriter(result, 1)(it) })
    // The history value is never downgraded on this path: contentSeen already includes any earlier
    // mark, so once it is 1 it stays 1. Example: history 1 and a new outcome other than "版本" still
    // writes 1.
    val seen = contentSeen || result.outcome == "版本"
    // This SQLite upsert needs rom_file_id to be unique in identification_history. An existing row
    // only has content_exact_seen replaced, and its other columns are kept.
    execSQL(
        "INSERT INTO identification_history (rom_file_id, content_exact_seen) VALUES (?, ?) " +
            "ON CONFLICT(rom_file_id) DO UPDATE SET content_exact_seen = excluded.content_exact_seen",
        arrayOf<Any>(result.romFileId, if (seen) 1 else 0),
    )
}

/**
 * Booleans such as enabled are stored as 1 or 0.
 */
private fun CustomCheatRow.toValues(): ContentValues = ContentValues().apply {
    put("cheat_id", cheatId)
    put("rom_file_id", romFileId)
    put("group_name", groupName)
    put("description", description)
    put("original_text", originalText)
    put("sort_order", sortOrder)
    put("enabled", if (enabled) 1 else 0)
    put("modified_at", modifiedAt)
}

/**
 * settled is stored as 1 or 0. The sha1 array is written as a blob.
 */
private fun PlaySessionRow.toValues(): ContentValues = ContentValues().apply {
    put("session_id", sessionId)
    put("sha1", sha1)
    put("size", size)
    put("source_device", sourceDevice)
    put("launch_kind", launchKind)
    put("retroarch_package", retroarchPackage)
    put("core", core)
    put("started_at", startedAt)
    put("play_duration_ms", playDurationMs)
    put("settled", if (settled) 1 else 0)
    put("end_method", endMethod)
    put("content_kind", contentKind)
    put("content_key", contentKey)
    put("builtin_core", builtinCore)
    put("launch_backend", launchBackend)
}

/** The written columns of a file_location row (everything but its id). */
private fun NewFileLocation.toValues(): ContentValues = ContentValues().apply {
    // location_id is left out, so this map suits both insert and update without touching the id.
    put("rom_folder_id", romFolderId)
    put("document_uri", documentUri)
    put("member_path", memberPath)
    put("file_name", fileName)
    put("size", size)
    put("modified_at", modifiedAt)
    put("status", status)
    put("last_seen_at", lastSeenAt)
    put("rom_file_id", romFileId)
    put("empty_reason", emptyReason)
    put("archive_member_rules_version", archiveMemberRulesVersion)
}
