/*
 * Wraps one ROM directory's library database, which may or may not be open, and turns its rows
 * into views for the UI. scanRoms lists backups and then reports either the open store's schema
 * version or the recorded open problem. linkRom accepts a pending identification, and listEntries
 * merges pending identifications and catalog-superseded user corrections into one sorted list.
 * Every method reads the shared database and lastError fields, so results depend on whichever open
 * or restore code last assigned them. A dismissed-ID set kept in the database settings filters
 * superseded corrections in both linkRom and listEntries.
 */
package app.library

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Its only mutable state is the database and lastError pair; each alias property below reads and
 * writes that same pair.
 */
class RomLibrary2(
    val directory: File,
    val libraryId: String,
    val clock: SystemClock2,
) {
    /**
     * Null while no store is open; the query methods then return empty or default results instead
     * of throwing.
     */
    var database: LibraryDatabase? = null
    /**
     * Problem from the last failed open; scanRoms reports it only while database is null.
     */
    var lastError: DatabaseProblem? = null
    // RomAction's names for the store/problem pair after a restore.
    var failure: LibraryDatabase?
        get() = database
        set(value) { database = value }
    /**
     * Another alias of lastError, so assigning it also changes what scanRoms reports.
     */
    var cancelReason: DatabaseProblem?
        get() = lastError
        set(value) { lastError = value }
    // SessionTask's names for the same pair after a failed open.
    var versionProblem: DatabaseProblem?
        get() = lastError
        set(value) { lastError = value }
    /**
     * Writes through to database, so assigning here replaces the store every method queries
     * without closing the one it held.
     */
    var pendingResult: LibraryDatabase?
        get() = database
        set(value) { database = value }
    val emulatorVersion = "mGBA 0.10.5"

    /**
     * A null result makes linkRom return a default AcceptResult2.
     */
    private fun parseRomId(id: String): Long? = RomIds.parseRomId(id)

    /** The lowercase hex sha1 a save file is named by when no filename was seen. */
    private fun formatKeySha1(sha1: ByteArray): String = FileNames.sha1Hex(sha1)

    /**
     * The field is cleared before close runs, so a second call sees null and closes nothing.
     */
    fun closeDatabase() {
        val dbToClose = database
        database = null
        dbToClose?.close()
    }

    /**
     * Backups are listed in every outcome; the first flag is true when a store is open or no
     * problem was recorded, and false with a reason code otherwise.
     */
    fun scanRoms(): DatabaseView {
        val backups = LibraryStore.listBackups(directory).map {
            BackupView(
                id = it.file.name,
                stamp = try {
                    LocalDateTime.parse(it.stamp, fileStampFormat)
                        .format(displayTimeFormat)
                } catch (e: Exception) {
                    it.stamp
                },
                bytes = it.sizeBytes,
                version = it.schemaVersion,
                usable = it.usable,
            )
        }
        // Schema version this build supports, reported as the target when no problem was recorded.
        val current = PackUtils.loadLibrarySchema().version
        val opened = database
        if (opened != null) {
            return DatabaseView(true, "", opened.schemaVersion, current, "", backups)
        }
        // No store and no problem means nothing has been opened yet; this still reports success,
        // with a null database version.
        val error = lastError ?: return DatabaseView(true, "", null, current, "", backups)
        // The when has no else branch, so each ProblemStatus value needs its own reason code here.
        val reason = when (error.status) {
            ProblemStatus.CANNOT_OPEN -> "unreadable"
            ProblemStatus.UPGRADE_FAILED -> "upgrade_failed"
            ProblemStatus.NEWER_VERSION -> "newer"
            ProblemStatus.WAITING_FOR_DOWNGRADE -> "downgrade_waiting"
        }
        // An unreadable file yields no version, so only the other statuses pass the stored
        // databaseVersion through.
        val version = if (error.status == ProblemStatus.CANNOT_OPEN) null
                      else error.databaseVersion
        return DatabaseView(false, reason, version,
            error.supportedVersion, error.detail, backups)
    }

    /**
     * Uses the most recently seen filename for the ROM file; with no store or no sighting it falls
     * back to the hex sha1 plus .gba.
     */
    private fun resolveSaveName(save: RomFileEntity): String {
        val opened = database
        val seen = opened?.fileDao?.getSeenFilenamePort(save.romFileId)
            ?.maxByOrNull { it.lastSeenAt }
        return seen?.fileName ?: "${formatKeySha1(save.sha1)}.gba"
    }

    /**
     * Returns null without an open store or an attached catalog, because the query reads the
     * catalog schema; GameNameCursorMapper maps the row and also receives this library.
     */
    private fun queryGameInfo(romId: Long): GameInfo? {
        val opened = database ?: return null
        if (opened.catalogName == null) return null
        return querySingle(
            opened.database,
            """
            SELECT g.display_name, g.display_name_zh, g.display_name_en, g.display_name_initial,
                   s.name_zh AS series_zh, s.name_en AS series_en
            FROM catalog.game g
            LEFT JOIN catalog.series s ON s.series_id = g.series_id
            WHERE g.game_id = ?
            """.trimIndent(),
            arrayOf(romId.toString()),
            GameNameCursorMapper(this, romId),
        )
    }

    /**
     * Gives a pair of empty strings for a null id, a missing store or an unknown game, so callers
     * can destructure without null checks.
     */
    private fun gameNames(romId: Long?): Pair<String, String> {
        if (romId != null) {
            queryGameInfo(romId)?.let { return it.nameZh to it.nameEn }
        }
        return "" to ""
    }

    /** 接受识别结果：写入用户更正，非按文件名推测的结果同时清除待处理标记 */
    fun linkRom(romIdText: String): AcceptResult2 {
        // Each early return yields a default AcceptResult2, meaning nothing was accepted; only an
        // identification still flagged pending can be accepted.
        val opened = database ?: return AcceptResult2()
        val romId = parseRomId(romIdText) ?: return AcceptResult2()
        val identification = opened.identificationDao.findIdentificationResult(romId)
            ?.takeIf { it.pending } ?: return AcceptResult2()
        val correction = opened.identificationDao.findUserCorrection(romId)
        // An explicit unassignment blocks acceptance, and a superseded correction is accepted only
        // once its ID is in the dismissed set.
        if (correction?.unassigned == true) return AcceptResult2()
        if (correction?.superseded == true && romId !in getDismissedIds()) return AcceptResult2()
        // The user's chosen game wins over the identified one; with neither there is nothing to
        // link.
        val gameId = correction?.gameId ?: identification.gameId ?: return AcceptResult2()
        // With no stored correction a blank one is created, so the accepted game still gets
        // recorded.
        val stored = correction ?: UserCorrectionEntity(romId, null, false, null, null, null, null, false)
        // Clearing superseded here also drops the ROM from the updated segment, since listEntries
        // selects only rows with superseded = 1.
        opened.identificationDao.upsertUserCorrection(stored.copy(
            gameId = correction?.gameId ?: gameId,
            unassigned = false,
            superseded = false,
            acceptedGameId = gameId,
        ))
        // Results whose match method is the filename guess stay pending after acceptance; results
        // from other match methods have their flag and reason cleared.
        if (identification.matchMethod != "按文件名推测") {
            opened.identificationDao.upsertIdentificationResult(
                identification.copy(pending = false, pendingReason = null)
            )
        }
        val (zh, en) = gameNames(gameId)
        return AcceptResult2(zh, en, true)
    }

    /** 列出待处理的 ROM，以及目录更新后被取代、尚未忽略的用户更正 */
    fun listEntries(): List<PendingEntry> {
        // Read once and used to hide superseded corrections the user has dismissed.
        val dismissed = getDismissedIds()
        val opened = database
        val correctionRows = if (opened == null) {
            emptyList<UserCorrectionEntity>()
        } else {
            // Loads ids in rom_file_id order, then refetches each row through the DAO; ids whose
            // row is missing are dropped by mapNotNull.
            queryList(
                opened.database,
                "SELECT rom_file_id FROM user_correction WHERE superseded = 1 ORDER BY rom_file_id",
                null,
            ) { it.getLong(0) }
                .mapNotNull { opened.identificationDao.findUserCorrection(it) }
        }
            .filter { it.romFileId !in dismissed }
        // ROMs shown in the updated segment are removed from the pending segment, so each file
        // appears once.
        val supersededIds = correctionRows.map(UserCorrectionEntity::romFileId).toSet()
        val rows = if (opened != null) {
            queryList(
                opened.database,
                "SELECT rom_file_id FROM identification_result WHERE pending = 1 ORDER BY rom_file_id",
                null,
            ) { it.getLong(0) }
                .mapNotNull { romFileId -> opened.identificationDao.findIdentificationResult(romFileId) }
                .filter { identification ->
                    val correction = opened.identificationDao.findUserCorrection(identification.romFileId)
                    // A pending result is listed when it has no correction, the correction is
                    // superseded, or the correction names no game and accepted none and is either
                    // not unassigned or unassigned while the result is neither unidentified nor a
                    // filename guess; && binds tighter than ||, so an unassigned correction on an
                    // unidentified result is hidden.
                    correction == null ||
                        correction.superseded ||
                        correction.gameId == null &&
                        correction.acceptedGameId == null &&
                        (!correction.unassigned ||
                            identification.outcome != "未识别" &&
                            identification.matchMethod != "按文件名推测")
                }
        } else {
            emptyList()
        }
            .filter { identification -> identification.romFileId !in supersededIds }
        val result = mutableListOf<PendingEntry>()
        for (r in rows) {
            val save = opened?.fileDao?.getFileByRomFileId(r.romFileId)
            val correction = opened?.identificationDao?.findUserCorrection(r.romFileId)
            val inferred = r.inferredLanguage
            val reason = r.pendingReason
            // Assigned only when identification found a game and the user has not unassigned it.
            val assigned = r.gameId != null && correction?.unassigned != true
            // An unassigned correction falls back to the identified game for display; otherwise
            // the correction's game wins when it is set.
            val gameId = if (correction == null || correction.unassigned) r.gameId
                         else correction.gameId ?: r.gameId
            val (zh, en) = gameNames(gameId)
            val correctionLanguage = correction?.language?.takeIf { it.isNotBlank() }
            val displayLanguage = correctionLanguage ?: inferred ?: ""
            val language = displayLanguage
            // Flagged as inferred only when the shown language comes from the identification
            // rather than from a correction.
            val inferredLanguage = correctionLanguage.isNullOrBlank() && !inferred.isNullOrBlank()
            // The set keeps the current game first and drops duplicate candidates, preserving
            // encounter order.
            val candidateIds = buildSet {
                gameId?.let(::add)
                r.candidateGameIds.forEach(::add)
            }
            // First other candidate, used as the alternative name; null when the current game is
            // the only one.
            val inferredRecommendedId = candidateIds.firstOrNull { it != gameId }
            // Any reason not listed, including null, maps to weak_name.
            val pendingReason = when (reason) {
                "独立改版名称覆盖原作代码" -> "independent_name"
                "游戏代码对应多个游戏、名字选不出" -> "multi_game"
                "头部与名字指向不同游戏" -> "header_name"
                "按文件名推测" -> "filename"
                else -> "weak_name"
            }
            // For the independent_name reason the roles swap: the header names show the
            // alternative candidate and the name-based names show the current game.
            val independent = reason == "独立改版名称覆盖原作代码"
            val (hz, he) = if (independent) gameNames(inferredRecommendedId)
                           else gameNames(gameId)
            val (nz, ne) = if (independent) gameNames(gameId)
                           else gameNames(inferredRecommendedId)
            val filename = if (save != null) resolveSaveName(save) else ""
            val cartridgeId = gameId?.let { "game:$it" } ?: ""
            // Each candidate costs one catalog query; missing info yields empty strings.
            val candidates = candidateIds.map { id ->
                val info = queryGameInfo(id)
                GameRef(
                    id = "game:$id",
                    displayNameZh = info?.nameZh ?: "",
                    displayNameEn = info?.nameEn ?: "",
                    seriesZh = info?.seriesZh ?: "",
                    seriesEn = info?.seriesEn ?: "",
                    initial = info?.initial ?: "",
                    aliases = info?.aliases ?: emptyList(),
                )
            }
            result.add(PendingEntry(
                id = "rom:${r.romFileId}",
                segment = "pending",
                filename = filename,
                cartridgeId = cartridgeId,
                assigned = assigned,
                suspected = r.suspectedModified,
                displayNameZh = zh,
                displayNameEn = en,
                languageZh = language,
                languageEn = language,
                languageInferred = inferredLanguage,
                reason = pendingReason,
                headerNameZh = hz,
                headerNameEn = he,
                nameNameZh = nz,
                nameNameEn = ne,
                candidates = candidates,
            ))
        }

        val supersededResults = mutableListOf<PendingEntry>()
        for (correction in correctionRows) {
            // Each superseded correction becomes an updated-segment entry comparing the user's
            // stored choices with the catalog's current version.
            val save = opened?.fileDao?.getFileByRomFileId(correction.romFileId)
            val result = opened?.identificationDao?.findIdentificationResult(correction.romFileId)
            // Reads the catalog version the identification points to, then its languages in a
            // second query; null without a catalog, a version id or a matching row.
            val version = result?.versionId?.let { versionId ->
                val current = database
                if (current?.catalogName != null) {
                    querySingle(
                        current.database,
                        "SELECT game_id, kind, region, rev, note, base_version_id\nFROM catalog.game_version WHERE version_id = ?",
                        arrayOf(versionId.toString()),
                    ) { cursor ->
                        SupersededVersion(
                            cursor.getLong(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            if (cursor.isNull(3)) null else cursor.getInt(3),
                            cursor.getString(4),
                            if (cursor.isNull(5)) null else cursor.getLong(5),
                            emptyList(),
                        )
                    }?.let { row ->
                        val languages = queryList(
                            current.database,
                            "SELECT language FROM catalog.version_language WHERE version_id = ? ORDER BY language",
                            arrayOf(versionId.toString()),
                        ) { it.getString(0) }
                        // Rebuilt with the languages, since the first query leaves that list
                        // empty.
                        SupersededVersion(row.gameId, row.kind, row.region, row.rev, row.note,
                            row.baseVersionId, languages)
                    }
                } else {
                    null
                }
            }
            // Prefers the version's game over the game stored on the identification.
            val gameId = version?.gameId ?: result?.gameId
            val (localizedName, englishFallback) = gameNames(gameId)
            val (oldLocalizedName, oldEnglishFallback) = gameNames(correction.gameId)
            // english 为 true 时地区与语言译为英文，并以英文逗号分隔语言
            fun renderVersion(version: SupersededVersion?, english: Boolean): String {
                // Joins non-blank note, region, Rev n and languages with spaces; region 日本, rev 1
                // and languages 日语 and 英语 render in English as "Japan Rev 1 Japanese, English".
                if (version == null) return ""
                return listOfNotNull(
                    version.note?.takeIf(String::isNotBlank),
                    version.region?.takeIf(String::isNotBlank)
                        ?.let { region -> if (english) regionNames[region] ?: region else region },
                    version.rev?.let { "Rev $it" },
                    version.languages.takeIf(List<*>::isNotEmpty)?.joinToString(
                        if (english) ", " else "、",
                    ) { language ->
                        if (english) languageNames[language] ?: language
                        else language
                    },
                ).joinToString(" ")
            }
            val catalogNameZh = renderVersion(version, false)
            val catalogNameEn = renderVersion(version, true)
            // Unknown language values pass through untranslated.
            val catalogLanguageEn = version?.languages.orEmpty().joinToString(", ") { languageNames[it] ?: it }
            val catalogLanguageZh = version?.languages.orEmpty().joinToString("、")
            val filename = if (save != null) resolveSaveName(save) else ""
            val cartridgeId = gameId?.let { "game:$it" } ?: ""
            // Each diff names a field where the stored correction disagrees with the current
            // catalog version.
            val changedFields = buildList {
                if (correction.unassigned && gameId != null || correction.gameId != null && correction.gameId != gameId) add("game")
                // Correction languages are compared as a trimmed comma-separated set, so "b, a"
                // equals a catalog list [a, b].
                if (!correction.language.isNullOrBlank() && correction.language.split(',').map(String::trim).filter(String::isNotEmpty).toSet() != version?.languages.orEmpty().toSet()) add("language")
                if (!correction.kind.isNullOrBlank() && correction.kind != version?.kind) add("kind")
                if (correction.baseVersionId != null && correction.baseVersionId != version?.baseVersionId) add("base")
                // isEmpty checks the list being built: with no identification result and no other
                // diff, a correction naming a game still reports a game change.
                if (result == null && isEmpty() && correction.gameId != null) add("game")
            }
            supersededResults.add(PendingEntry(
                id = "rom:${correction.romFileId}",
                segment = "updated",
                filename = filename,
                cartridgeId = cartridgeId,
                assigned = false,
                suspected = false,
                languageInferred = false,
                displayNameZh = localizedName,
                displayNameEn = englishFallback,
                catalogNameZh = catalogNameZh,
                catalogNameEn = catalogNameEn,
                catalogLanguageZh = catalogLanguageZh,
                catalogLanguageEn = catalogLanguageEn,
                previousNameZh = oldLocalizedName,
                previousNameEn = oldEnglishFallback,
                diffs = changedFields,
            ))
        }

        // Sorts by segment string, so "pending" entries precede "updated" ones, then by filename
        // and id.
        return (supersededResults + result).sortedWith(
            compareBy({ it.segment }, { it.filename }, { it.id })
        )
    }

    /** 读取忽略的记录 rom_file_id 列表 */
    internal fun getDismissedIds(): Set<Long> {
        // Parses the comma-separated setting, skipping blanks and non-numeric pieces; a missing or
        // blank value gives an empty set.
        val raw = database?.settings?.getString(DISMISSED_KEY)
        return raw
            ?.takeIf { it.isNotBlank() }
            ?.split(',')
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.mapNotNull { it.toLongOrNull() }
            ?.toSet()
            ?: emptySet()
    }

    /** 写回忽略的记录 */
    fun setDismissedIds(set: LinkedHashSet<Long>) {
        // Stored sorted; an empty set removes the key instead of writing an empty string, and
        // nothing is written when no store is open.
        val value = set.sorted().joinToString(",") { it.toString() }
        val opened = database
        if (opened != null) {
            if (value.isEmpty()) opened.settings.remove(DISMISSED_KEY)
            else opened.settings.putString(DISMISSED_KEY, value)
        }
    }

    /**
     * Tables and formats shared by every instance; regionNames and languageNames translate catalog
     * values, and callers pass unknown values through unchanged.
     */
    companion object {
        // 游戏名地区/语言字段译名
        val regionNames: Map<String, String> = mapOf(
            "日本" to "Japan",
            "美国" to "United States",
            "欧洲" to "Europe",
            "澳大利亚" to "Australia",
            "韩国" to "Korea",
            "中国" to "China",
            "台湾" to "Taiwan",
            "德国" to "Germany",
            "法国" to "France",
            "西班牙" to "Spain",
            "意大利" to "Italy",
            "荷兰" to "Netherlands",
            "世界" to "World",
            "无授权" to "Unlicensed",
        )

        /**
         * Both 日语 and 日文 map to Japanese, and both 英语 and 英文 map to English, so either catalog
         * spelling renders the same.
         */
        val languageNames: Map<String, String> = mapOf(
            "日语" to "Japanese",
            "英语" to "English",
            "法语" to "French",
            "德语" to "German",
            "西班牙语" to "Spanish",
            "意大利语" to "Italian",
            "荷兰语" to "Dutch",
            "简体中文" to "Chinese (Simplified)",
            "繁体中文" to "Chinese (Traditional)",
            "韩语" to "Korean",
            "葡萄牙语" to "Portuguese",
            "俄语" to "Russian",
            "丹麦语" to "Danish",
            "瑞典语" to "Swedish",
            "挪威语" to "Norwegian",
            "芬兰语" to "Finnish",
            "希腊语" to "Greek",
            "日文" to "Japanese",
            "英文" to "English",
        )

        val buttonNames: Set<String> = setOf(
            "up", "down", "left", "right", "a", "b", "l", "r", "start", "select",
            "turbo_a", "turbo_b", "turbo_l", "turbo_r",
            "fast_forward", "rewind", "quick_save", "quick_load", "none",
        )

        /**
         * Parses backup stamps down to milliseconds.
         */
        val fileStampFormat: DateTimeFormatter =
            DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmssSSS")
        /**
         * Display format keeps only minutes.
         */
        val displayTimeFormat: DateTimeFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

        /**
         * Settings key under which the dismissed rom_file_id list is kept.
         */
        private const val DISMISSED_KEY = "目录更新不再提示"
    }
}
