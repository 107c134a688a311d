/*
 * Groups ROM files into shelf entries, picks titles, selects catalog cheats for a ROM and writes
 * reports and snapshots, all from library, identification and catalog tables on the one SQLite
 * connection in bundle. Cheat selection runs buildSelection → resolveMatch → resolveVersionChain
 * or classify → resolveFromOfficial → buildCandidates. loadRedirects supplies a LinkResolver that
 * rewrites version ids, and a HashMap created per call caches loadCheats results so each version's
 * cheats are read once. Title and display-name lookups fall back from catalog game names to the
 * first seen filename, then to the location's file name. exportUnmatchedSnapshot reads a scan
 * stamp before and after its reads and retries until the two agree.
 */
package app.library

import android.database.sqlite.SQLiteException
import app.bridge.CheatUtils
import app.bridge.resolveCode
import app.library.ExportScanState as ScanStamp
import app.library.RomCopySource as DocumentLocation
import app.library.ScanInProgressException as SnapshotUnstableException
import app.library.Selected as UnmatchedRom
import app.library.UnmatchedRomExport as UnmatchedSnapshot
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import kotlin.math.abs

/**
 * The catalog.* and cheats.* tables are reached as schemas on bundle.database, so several methods
 * first check bundle.catalogSource or bundle.cheatsSource and return an empty or null result when
 * it is missing.
 */
class IdentificationRepository(val bundle: LibraryDatabase) {

    /**
     * ROM file ids are collected folder by folder in insertion order, and the linked set removes
     * repeats, so a ROM present in two folders is counted once.
     */
    fun listGameGroups(): List<GroupSummary> {
        val romFileIds = linkedSetOf<Long>()
        for (folder in bundle.catalogCache.listRomFolders()) {
            for (loc in bundle.catalogCache.listFileLocationsByFolder(folder.romFolderId)) {
                loc.romFileId?.let { romFileIds.add(it) }
            }
        }
        // Groups keep first-seen order. A ROM is skipped when it has no catalog row, an outcome of
        // "非游戏" or no file location, so every group holds at least one entry.
        val groups = LinkedHashMap<String, MutableList<RomOnShelf>>()
        for (romFileId in romFileIds.toList()) {
            val rom = bundle.catalogCache.findCartridgeRomFile(romFileId) ?: continue
            val result = bundle.cheatsCache.findIdentificationResult(romFileId)
            if (result?.outcome == "非游戏") continue
            val best = pickBestVersion(bundle.catalogCache, romFileId, readableOnly = false) ?: continue
            val key = groupKey(rom, result)
            groups.getOrPut(key) { mutableListOf() }.add(RomOnShelf(rom, result, best))
        }
        // The representative is the first entry whose chosen location is "可用", or else the last
        // entry. Its location drives both the title and isUnavailable.
        val summaries = groups.values.map { entries ->
            val representative = entries.firstOrNull { it.location.status == "可用" } ?: entries.last()
            // Play time is summed over every ROM in the group, so ROMs with 30 and 45 minutes give
            // a group total of 75 minutes. computeTotals receives both the recorded sessions and
            // the external playtime for each SHA-1.
            val totalMs = entries.sumOf { entry ->
                val sha1 = entry.rom.sha1
                val sessions = bundle.settingsCache.listPlaySessionsBySha1(sha1)
                val external = bundle.settingsCache.listExternalPlaytimeBySha1(sha1)
                computeTotals(sessions, external).playTimeMs
            }
            // isUnidentified is true only when no entry has a result with an outcome other than
            // "未识别". A group mixing one identified and one unidentified ROM therefore counts as
            // identified. Sorting puts available groups (false) ahead of unavailable ones, then
            // orders by title.
            GroupSummary(
                romFileId = representative.rom.romFileId,
                totalMs = totalMs,
                title = resolveTitle(representative.rom, representative.result, representative.location),
                isPending = entries.any { it.result?.pending == true },
                isUnavailable = representative.location.status != "可用",
                isUnidentified = entries.none { it.result != null && it.result?.outcome != "未识别" },
            )
        }.sortedWith(compareBy<GroupSummary>({ it.isUnavailable }, { it.title }))
        return summaries
    }

    /**
     * Redirects are enabled only when a catalog is attached, pack_info records a catalog data
     * version, and the attached catalog's version is strictly newer. For example, a stored 12
     * against a catalog 12 gives a disabled resolver with an empty map.
     */
    fun loadRedirects(): LinkResolver {
        val source = bundle.catalogSource ?: return LinkResolver(false, emptyMap())
        val packVersion = source.dataVersion
        // Only the first pack_info row is read. An empty table yields null, which disables
        // redirects.
        val oldVersion = bundle.database.rawQuery("SELECT catalog_data_version FROM cheats.pack_info LIMIT 1", null).use { cursor ->
            if (cursor.moveToNext()) cursor.getLong(0) else null
        }
        if (oldVersion == null) return LinkResolver(false, emptyMap())
        if (packVersion <= oldVersion) return LinkResolver(false, emptyMap())
        // Only redirects whose entity is "版本" are loaded, as old_id → new_id pairs. If an old_id
        // appears twice, toMap keeps the last pair.
        val redirects = SqliteHelpers.queryList(
            bundle.database,
            "SELECT old_id, new_id FROM catalog.id_redirect WHERE entity = ?",
            arrayOf("版本"),
        ) { it.getLong(0) to it.getLong(1) }.toMap()
        return LinkResolver(true, redirects)
    }

    /**
     * Results are memoised in the caller's cache, keyed by the requested id. When redirects are
     * enabled, cheats stored under any old id that resolves to versionId are merged into the same
     * list.
     */
    fun loadCheats(versionId: Long, links: LinkResolver, cache: HashMap<Long, List<CheatRow>>): List<CheatRow> {
        cache[versionId]?.let { return it }
        val merged = LinkedHashMap<Long, CheatRow>()
        val ownIds = if (!links.enabled) listOf(versionId) else {
            val ids = linkedSetOf(versionId)
            (links.map as Map<Long, Long>).keys.forEach { if (links.resolve(it) == versionId) ids.add(it) }
            ids.toList()
        }
        // The requested id is queried first, so putIfAbsent lets its row win on a duplicate
        // cheat_id. Rows with blank code are dropped.
        for (vid in ownIds) {
            val rows = SqliteHelpers.queryList(
                bundle.database,
                "SELECT c.cheat_id, c.sort_order, c.description_zh, c.description_original, c.codebreaker,\n" +
                    "       g.group_id, g.sort_order AS group_sort, g.title_zh, g.title_original\n" +
                    "FROM cheats.catalog_cheat c\n" +
                    "JOIN cheats.cheat_group g ON g.group_id = c.group_id\n" +
                    "WHERE c.version_id = ?",
                arrayOf(vid.toString()),
                CheatRow.Companion::read,
            )
            for (row in rows) if (row.code.isNotBlank()) merged.putIfAbsent(row.cheatId, row)
        }
        // Order is group sort, then group id, then cheat sort order. cheat_id is the final
        // tiebreak and is unique among the merged keys, so the order is fully fixed.
        val sorted = merged.values.sortedWith(compareBy<CheatRow>({ it.groupSort }, { it.groupId }, { it.sortOrder }, { it.cheatId }))
        // Only the requested id is cached, not the old ids that were merged into it.
        cache[versionId] = sorted
        return sorted
    }

    /**
     * The id is resolved before the query, and the returned row's id and base id are resolved
     * again, so callers receive ids after redirection.
     */
    private fun loadVersion(versionId: Long, links: LinkResolver): VersionRow? {
        val row = SqliteHelpers.queryFirstOrNull(
            bundle.database,
            "\n    SELECT v.version_id, v.game_id, v.kind, v.base_version_id, v.region, v.rev,\n" +
                "           v.game_code, v.header_byte, g.display_name, g.original_name\n" +
                "    FROM catalog.game_version v\n" +
                "    JOIN catalog.game g ON g.game_id = v.game_id\n" +
                "     WHERE v.version_id = ?",
            arrayOf(links.resolve(versionId).toString()),
            VersionRow.Companion::read,
        ) ?: return null
        return row.withVersionId(links.resolve(row.versionId), row.baseVersionId?.let { links.resolve(it) })
    }

    /**
     * Returns null when no catalog is attached and also when the query throws SQLiteException.
     * groupKey then falls back to a key for the single ROM.
     */
    private fun findGameIdForVersion(versionId: Long): Long? {
        if (bundle.catalogSource == null) return null
        return try {
            SqliteHelpers.queryFirstOrNull(bundle.database, "SELECT game_id FROM catalog.game_version WHERE version_id = ?", arrayOf(versionId.toString())) { it.getLong(0) }
        } catch (e: SQLiteException) {
            null
        }
    }

    /**
     * Prefers locations with status "可用", then storage-readable ones when readableOnly is set. If
     * a filter leaves nothing, it falls back to the wider list instead of returning null.
     */
    fun pickBestVersion(repo: LibraryDao, romFileId: Long, readableOnly: Boolean): FileLocationRow? {
        val locations = repo.listFileLocationsByRomFile(romFileId)
        if (locations.isEmpty()) return null
        val available = locations.filter { it.status == "可用" }
        val chosen = if (available.isNotEmpty()) available else locations
        val readable = if (readableOnly) chosen.filter { SyncCodec.isStorageReadable(it) } else chosen
        // The first key sorts archiveDate 0 last, because false orders before true; the earliest
        // remaining date then wins. Dates 0, 500 and 300 pick 300.
        return (if (readable.isNotEmpty()) readable else chosen).minWithOrNull(
            compareBy<FileLocationRow>({ it.archiveDate == 0L }, { it.archiveDate }),
        )
    }

    /**
     * Gives "game:<id>" when the identification reaches a catalog game and "rom:<id>" otherwise. A
     * "版本" outcome whose game lookup fails also gets the ROM key, so that ROM forms its own group.
     */
    private fun groupKey(rom: RomFileRow, result: IdentificationResultRow?): String = when {
        result?.outcome == "版本" -> result?.versionId?.let { findGameIdForVersion(it) }?.let { "game:$it" } ?: ("rom:" + rom.romFileId)
        result?.outcome == "游戏" -> result?.gameId?.let { "game:$it" } ?: ("rom:" + rom.romFileId)
        else -> "rom:" + rom.romFileId
    }

    /**
     * Applies the same per-ROM filtering as listGameGroups, with the DAOs passed in. It returns
     * the key that ROM would be grouped under, or null where listGameGroups would skip it.
     */
    fun matchedRomKey(files: LibraryDao, identification: LibraryDao, romFileId: Long): String? {
        val rom = files.findCartridgeRomFile(romFileId) ?: return null
        val result = identification.findIdentificationResult(romFileId)
        if (result?.outcome == "非游戏") return null
        // The chosen location is discarded; only whether one exists matters.
        pickBestVersion(files, romFileId, readableOnly = false) ?: return null
        return groupKey(rom, result)
    }

    /**
     * Finds official versions by game code, keeps the first row for each id after redirection,
     * then sorts by rev with version id as the tiebreak. Under compareBy a null rev sorts first.
     */
    private fun findOfficialVersions(gameCode: String, links: LinkResolver): List<VersionRow> {
        val rows = SqliteHelpers.queryList(
            bundle.database,
            "\n    SELECT v.version_id, v.game_id, v.kind, v.base_version_id, v.region, v.rev,\n" +
                "           v.game_code, v.header_byte, g.display_name, g.original_name\n" +
                "    FROM catalog.game_version v\n" +
                "    JOIN catalog.game g ON g.game_id = v.game_id\n" +
                "     WHERE v.kind = ? AND v.game_code = ?",
            arrayOf("官方版本", gameCode),
            VersionRow.Companion::read,
        )
        // 重定向后同一 id 只留第一条
        val byId = LinkedHashMap<Long, VersionRow>()
        for (row in rows) {
            val id = links.resolve(row.versionId)
            if (!byId.containsKey(id)) {
                // The stored row carries the resolved id and resolved base id, so later cheat
                // lookups and entry keys use them.
                byId[id] = row.withVersionId(id, row.baseVersionId?.let { links.resolve(it) })
            }
        }
        return byId.values.sortedWith(compareBy<VersionRow>({ it.rev }, { it.versionId }))
    }

    /**
     * Turns a version's cheats into list entries. The borrowed-version labels are filled only when
     * withVersionInfo is set; otherwise both are empty strings.
     */
    private fun buildCandidates(
        version: VersionRow,
        withVersionInfo: Boolean,
        customToggles: List<CatalogCheatToggleRow>,
        links: LinkResolver,
        cheatsCache: HashMap<Long, List<CheatRow>>,
    ): List<CheatListEntry> {
        val labels = if (withVersionInfo) {
            // A rev of 1 gives " Rev 1"; a null rev adds nothing to the label.
            val rev = version.rev?.let { " Rev $it" } ?: ""
            // 只存了单语字段时两种语言都用它顶
            val nameZh = version.displayName.ifBlank { version.originalName }
            val nameEn = version.originalName.ifBlank { version.displayName }
            val region = version.region
            // A region code missing from the label table appears as the raw code. A null or empty
            // region contributes an empty part.
            val regionZh = if (!region.isNullOrEmpty()) VersionRows.regionLabelsZh[region] ?: region else ""
            val labelZh = VersionRows.joinWithSeparator(nameZh, regionZh, rev)
            val regionEn = if (!region.isNullOrEmpty()) VersionRows.regionLabelsEn[region] ?: region else ""
            val labelEn = VersionRows.joinWithSeparator(nameEn, regionEn, rev)
            labelZh to labelEn
        } else "" to ""
        val (labelZh, labelEn) = labels
        return loadCheats(version.versionId, links, cheatsCache).map { cheat ->
            val codeHash = MessageDigest.getInstance("SHA-1").digest(cheat.code.toByteArray(Charsets.UTF_8))
            val keyHash = MessageDigest.getInstance("SHA-1").digest(cheat.code.toByteArray(Charsets.UTF_8))
            require(keyHash.size == 20) { "码串哈希是 SHA-1" }
            CheatListEntry(
                key = "${version.versionId}.${CheatHash.hashHex(keyHash)}",
                enabled = customToggles.any { it.versionId == version.versionId && it.codeHash.contentEquals(codeHash) },
                versionId = version.versionId,
                groupZh = cheat.groupZh,
                groupEn = cheat.groupEn,
                descriptionZh = cheat.descriptionZh,
                descriptionOriginal = cheat.descriptionOriginal,
                borrowedZh = labelZh,
                borrowedEn = labelEn,
                code = cheat.code,
            )
        }
    }

    private fun resolveVersionGameId(result: IdentificationResultRow?): Long? = when (result?.outcome) {
        "版本" -> result?.versionId?.let { findGameIdForVersion(it) }
        "游戏" -> result?.gameId
        else -> null
    }

    // 标题依次取：游戏显示名 → 首个见过的文件名解析出的名字 → 去掉扩展名的文件名
    fun resolveTitle(rom: RomFileRow, result: IdentificationResultRow?, location: FileLocationRow): String {
        // A blank catalog display name is treated as missing and falls through to the filename
        // steps.
        resolveVersionGameId(result)?.let { gameId ->
            queryScalarString("SELECT display_name FROM catalog.game WHERE game_id = ?", gameId)
                ?.takeIf { it.isNotBlank() }?.let { return it }
        }
        bundle.catalogCache.listSeenFilenames(rom.romFileId).firstOrNull()?.parsedName?.takeIf { it.isNotBlank() }?.let { return it }
        return PackUtils2.stripArchiveExtension(location.fileName)
    }

    // 游戏码形态不对或是占位码时当作没有
    private fun embeddedGameCode(code: String?): String? {
        if (code == null) return null
        if (!VersionRows.codePattern.matches(code) || code in VersionRows.placeholderCodes) return null
        return code
    }

    /**
     * Considers only official versions with this game code that actually have cheats. A single one
     * is a complete match. With several, the header's byte_bc is compared to each headerByte, and
     * only a unique hit is accepted: revs 0 and 1 where only rev 1 has header byte 1 pick rev 1.
     * Otherwise every candidate is returned.
     */
    private fun classify(gameCode: String, header: HeaderEvidenceRow?, links: LinkResolver, cheats: HashMap<Long, List<CheatRow>>): MatchState {
        val versions = findOfficialVersions(gameCode, links)
            .filter { loadCheats(it.versionId, links, cheats).isNotEmpty() }
        if (versions.isEmpty()) return EmptyState.EMPTY
        if (versions.size == 1) return VersionStatus(versions[0], true)
        val byteBc = header?.byteBc
        if (byteBc != null) {
            val picked = versions.filter { it.headerByte == byteBc }
            if (picked.size == 1) return VersionStatus(picked[0], true)
        }
        return ItemListState(ArrayList(versions))
    }

    /**
     * Any missing catalog, cheats pack, identification or match gives the empty selection.
     * Redirects and the cheat cache are built once here and passed to every helper, so each
     * version's cheats are queried at most once per call.
     */
    private fun buildSelection(romFileId: Long): CheatSelection {
        if (bundle.catalogSource == null || bundle.cheatsSource == null) return emptyResult()
        val identification = bundle.cheatsCache
        val result = identification.findIdentificationResult(romFileId) ?: return emptyResult()
        val links = loadRedirects()
        val cheatsCache = hashMapOf<Long, List<CheatRow>>()
        val match = resolveMatch(romFileId, result, identification, links, cheatsCache) ?: return emptyResult()
        val customToggles = bundle.imageCache.listCatalogCheatToggles(romFileId)

        return when (match) {
            is EmptyState -> emptyResult()
            is VersionStatus -> {
                // For a single version, isComplete chooses both the label ("沿用" or "本版本") and
                // whether entries carry borrowed-version labels.
                val entries = buildCandidates(match.version, match.isComplete, customToggles, links, cheatsCache)
                if (entries.isEmpty()) emptyResult()
                else CheatSelection(if (match.isComplete) "沿用" else "本版本", entries)
            }
            is ItemListState -> {
                // Every candidate is built with version labels so the entries can be told apart.
                // Entries are concatenated in the rev order set by findOfficialVersions.
                val entries = match.items.flatMap { buildCandidates(it, true, customToggles, links, cheatsCache) }
                if (entries.isEmpty()) emptyResult()
                else CheatSelection("待选", entries)
            }
            else -> emptyResult()
        }
    }

    /**
     * Returns null for outcomes other than "版本" and "游戏", and for a version id missing from the
     * catalog. buildSelection turns that null into the empty selection.
     */
    private fun resolveMatch(romFileId: Long, result: IdentificationResultRow, identification: LibraryDao, links: LinkResolver, cheats: HashMap<Long, List<CheatRow>>): MatchState? {
        return when (result.outcome) {
            "版本" -> {
                val versionId = result.versionId ?: return null
                val version = loadVersion(versionId, links) ?: return null
                resolveVersionChain(version, links, cheats)
            }
            "游戏" -> {
                val header = identification.findHeaderEvidence(romFileId)
                val embeddedCode = embeddedGameCode(header?.gameCode)
                // Without a valid embedded game code, the only route is a user correction that is
                // neither superseded nor unassigned and names a base version. The chain from that
                // base is then forced to complete.
                if (embeddedCode == null) {
                    val correction = identification.findUserCorrection(romFileId)
                    var base: VersionRow? = null
                    if (correction != null && !correction.superseded && !correction.unassigned) {
                        val baseVersionId = correction.baseVersionId
                        if (baseVersionId != null) base = loadVersion(baseVersionId, links)
                    }
                    if (base != null) normalizeResult(resolveVersionChain(base, links, cheats)) else EmptyState.EMPTY
                } else {
                    classify(embeddedCode, header, links, cheats)
                }
            }
            else -> null
        }
    }

    /**
     * Walks base_version_id links until an official version is found. A result reached through an
     * ancestor is normalized to complete, since its cheats are borrowed. The seen set stops at a
     * repeated id, and a missing base ends the walk; both cases give EMPTY.
     */
    private fun resolveVersionChain(version: VersionRow, links: LinkResolver, cheatsCache: HashMap<Long, List<CheatRow>>): MatchState {
        // A version that is already official keeps the completeness flag chosen by
        // resolveFromOfficial.
        if (version.kind == "官方版本") return resolveFromOfficial(version, links, cheatsCache)
        val seen = hashSetOf<Long>()
        var current: VersionRow? = version
        while (current != null) {
            if (current.kind == "官方版本") return normalizeResult(resolveFromOfficial(current, links, cheatsCache))
            if (!seen.add(current.versionId)) break
            current = current.baseVersionId?.let { loadVersion(it, links) }
        }
        return EmptyState.EMPTY
    }

    /**
     * An official version with its own cheats gives an incomplete-flagged match, so no borrowed
     * labels are added. Otherwise the helper looks at other official versions with the same game
     * code and region that have cheats. It picks the nearest rev and breaks ties toward the higher
     * rev: for target rev 1, revs 0 and 2 tie and rev 2 wins. A null rev counts as 0.
     */
    private fun resolveFromOfficial(official: VersionRow, links: LinkResolver, cheatsCache: HashMap<Long, List<CheatRow>>): MatchState {
        if (loadCheats(official.versionId, links, cheatsCache).isNotEmpty()) return VersionStatus(official, false)
        val gameCode = embeddedGameCode(official.gameCode) ?: return EmptyState.EMPTY
        val targetRev = official.rev ?: 0
        val best = findOfficialVersions(gameCode, links)
            .filter { it.versionId != official.versionId && it.region == official.region && loadCheats(it.versionId, links, cheatsCache).isNotEmpty() }
            .minWithOrNull(compareBy<VersionRow> { abs((it.rev ?: 0) - targetRev) }.thenByDescending { it.rev ?: 0 }) ?: return EmptyState.EMPTY
        return VersionStatus(best, true)
    }

    /**
     * Writes a header line, then one tab-separated line of nine escaped fields per catalog entry,
     * followed by the user-created cheats. writeText replaces the file's contents in one call.
     */
    fun exportReport(romFileId: Long, file: File) {
        val selection = buildSelection(romFileId)
        // 自建码也写进同一份稿
        val customEntries = bundle.imageCache.listCustomCheats(romFileId).mapNotNull { cheat ->
            val code = CheatUtils.resolveCode(cheat.originalText).codebreaker ?: return@mapNotNull null
            // Ids that are empty or contain a tab or newline would break the line format, so those
            // cheats are dropped rather than failing the export. Valid ids get the "u/" prefix,
            // which keeps them apart from catalog keys of the form version.hash.
            val key = try {
                val cheatId = cheat.cheatId
                if (cheatId.isEmpty() || '\t' in cheatId || '\n' in cheatId) {
                    throw IllegalArgumentException("自建金手指的键不能空，也不能有制表符或换行")
                }
                "u/$cheatId"
            } catch (e: IllegalArgumentException) {
                return@mapNotNull null
            }
            // Custom entries use version id 0, put the description in both language columns, and
            // leave the borrowed labels empty.
            CheatListEntry(key, cheat.enabled, 0, cheat.groupName, "", cheat.description, cheat.description, "", "", code)
        }
        val entries = selection.entries + customEntries
        val sb = StringBuilder()
        sb.append("PMCH 2\n")
        for (e in entries) {
            sb.append(VersionRows.escapeField(e.key)).append('\t')
            // The enabled flag is written as 1 or 0.
            sb.append(if (e.enabled) '1' else '0').append('\t')
            sb.append(VersionRows.escapeField(e.groupZh)).append('\t')
            sb.append(VersionRows.escapeField(e.groupEn)).append('\t')
            sb.append(VersionRows.escapeField(e.descriptionZh)).append('\t')
            sb.append(VersionRows.escapeField(e.descriptionOriginal)).append('\t')
            sb.append(VersionRows.escapeField(e.borrowedZh)).append('\t')
            sb.append(VersionRows.escapeField(e.borrowedEn)).append('\t')
            sb.append(VersionRows.escapeField(e.code)).append('\n')
        }
        // 写失败原样抛出
        file.writeText(sb.toString(), Charsets.UTF_8)
    }

    /**
     * An unassigned correction suppresses any game. A correction's game id overrides the
     * identification; only without one is the identification's game used.
     */
    fun resolveDisplayName(launch: CartridgeLaunch, preferChinese: Boolean): String? {
        val correction = bundle.cheatsCache.findUserCorrection(launch.romFileId)
        val gameId = when {
            correction?.unassigned == true -> null
            correction?.gameId != null -> correction?.gameId
            else -> resolveVersionGameId(bundle.cheatsCache.findIdentificationResult(launch.romFileId))
        }
        if (gameId != null) {
            // The language preference picks zh or en, with the other as fallback. If both are
            // blank, the generic display_name is tried, then filenames.
            val zh = queryScalarString("SELECT display_name_zh FROM catalog.game WHERE game_id = ?", gameId)?.takeIf { it.isNotBlank() }
            val en = queryScalarString("SELECT display_name_en FROM catalog.game WHERE game_id = ?", gameId)?.takeIf { it.isNotBlank() }
            (if (preferChinese) zh ?: en else en ?: zh)?.takeIf { it.isNotBlank() }?.let { return it }
            queryScalarString("SELECT display_name FROM catalog.game WHERE game_id = ?", gameId)?.takeIf { it.isNotBlank() }?.let { return it }
        }
        bundle.catalogCache.listSeenFilenames(launch.romFileId).firstOrNull()?.parsedName?.takeIf { it.isNotBlank() }?.let { return it }
        return PackUtils2.stripArchiveExtension(launch.fileName)
    }

    /**
     * Reads column 0 of the first row with one bound id. Returns null when no catalog is attached,
     * no row matches, the value is SQL NULL or SQLiteException is thrown.
     */
    fun queryScalarString(sql: String, id: Long): String? {
        if (bundle.catalogSource == null) return null
        return try {
            bundle.database.rawQuery(sql, arrayOf(id.toString())).use { cursor ->
                if (cursor.moveToNext() && !cursor.isNull(0)) cursor.getString(0) else null
            }
        } catch (e: SQLiteException) {
            null
        }
    }

    /**
     * Only rows whose status differs are updated, so repeating the call on a folder already in
     * that state writes nothing.
     */
    internal fun setStatus(status: String, romFolderId: Long) {
        for (loc in bundle.catalogCache.listFileLocationsByFolder(romFolderId)) {
            if (loc.status != status) bundle.catalogCache.updateFileLocation(loc.copy(status = status))
        }
    }

    /**
     * With keepDirectories false, every folder's locations become "暂不可用" while the folder rows
     * stay untouched, and the result flag is true. Otherwise each folder URI is checked as a local
     * directory. A missing one gets folder status "介质不在", its locations become "暂不可用" and its name
     * is listed. A present one and its locations become "可用".
     */
    fun refreshAvailability(keepDirectories: Boolean): ReconcileResult {
        val repository = bundle.catalogCache
        if (!keepDirectories) {
            for (folder in repository.listRomFolders()) setStatus("暂不可用", folder.romFolderId)
            return ReconcileResult(emptyList<String>(), true)
        }
        val unavailable = mutableListOf<String>()
        for (folder in repository.listRomFolders()) {
            if (!File(folder.uri).isDirectory) {
                repository.updateRomFolder(folder.copy(status = "介质不在"))
                setStatus("暂不可用", folder.romFolderId)
                unavailable.add(folder.displayName)
            } else {
                repository.updateRomFolder(folder.copy(status = "可用"))
                setStatus("可用", folder.romFolderId)
            }
        }
        return ReconcileResult(unavailable, false)
    }

    /**
     * Goes through every file_location row in id order. Rows with an empty reason go to issues,
     * tagged "no_rom" or "failed". Of the other rows, only ROMs identified as "非游戏" are listed,
     * with their catalog non-game category.
     */
    fun scanFileLocations(): PageResult {
        val repository = bundle.catalogCache
        val folderNames = repository.listRomFolders().associateBy({ it.romFolderId }, { it.displayName })
        val rows = SqliteHelpers.queryList(repository.database, "SELECT * FROM file_location ORDER BY location_id", null, ReadLocationMapper::readLocation)
        val saves = ArrayList<SaveRow>()
        val issues = ArrayList<SaveRow>()
        for (location in rows) {
            val folderName = folderNames[location.romFolderId].orEmpty()
            when {
                location.emptyReason == "没有有效 ROM" ->
                    issues.add(SaveRow(location.fileName, folderName, "no_rom", location.documentUri, location.memberPath))
                location.emptyReason == "读不出来" ->
                    issues.add(SaveRow(location.fileName, folderName, "failed", location.documentUri, location.memberPath))
                else -> {
                    // Locations without a ROM are skipped, as are ROMs with no identification or
                    // any other outcome.
                    val romFileId = location.romFileId ?: continue
                    val result = bundle.cheatsCache.findIdentificationResult(romFileId)
                    if (result == null || result.outcome != "非游戏") continue
                    val rom = repository.findCartridgeRomFile(romFileId)
                    var category = ""
                    if (rom != null && bundle.catalogSource != null) {
                        // The SHA-1 bytes become lowercase hex, used as a blob literal and matched
                        // together with the size.
                        val sha1 = rom.sha1.joinToString("") { "%02x".format(it) }
                        val size = rom.size
                        try {
                            val sql = "SELECT category FROM catalog.non_game WHERE sha1 = X'$sha1' AND size = ?"
                            // A NULL category reads as an empty string; when no row matches,
                            // category stays as it was.
                            bundle.database.rawQuery(sql, arrayOf(size.toString())).use { if (it.moveToNext()) { if (it.isNull(0)) "" else it.getString(0) } else null }
                                ?.let { category = it }
                        } catch (e: Exception) {
                            // 查不到分类时留空
                        }
                    }
                    // The category "非游戏" maps to the key "non_game". Other categories pass through
                    // as stored, and an empty one stays empty.
                    val categoryKey = if (category == "非游戏") "non_game" else category
                    saves.add(SaveRow(location.fileName, folderName, categoryKey, location.documentUri, location.memberPath))
                }
            }
        }
        // Saves are ordered by file name and then folder, while issues are ordered by folder and
        // then file name.
        saves.sortWith(compareBy({ it.fileName }, { it.folderName }, { it.memberPath }))
        issues.sortWith(compareBy({ it.folderName }, { it.fileName }, { it.memberPath }))
        return PageResult(saves, issues)
    }

    /**
     * Covers every ROM that is still unidentified or pending, excluding "非游戏". Each entry gets
     * hashes, header evidence, locations, seen names, identification and correction details, plus
     * a manifest and a parallel list of document locations.
     */
    fun exportUnmatchedSnapshot(
        appVersion: String,
        readStamp: () -> ScanStamp,
        clock: WallClock = WallClock.DEFAULT,
    ): UnmatchedSnapshot {
        // 导出前后的戳不一致就重来，最多三次
        repeat(3) {
            val before = readStamp()
            // An active scan at the start throws at once instead of using up one of the retries.
            if (before.active) throw SnapshotUnstableException()
            val identification = bundle.cheatsCache
            val corrections = identification.loadUserCorrections()
            val results = SqliteHelpers.queryList(
                identification.database,
                "SELECT * FROM identification_result",
                null,
                IdentificationResultRow.Companion::read,
            ).associateBy { it.romFileId }
            SyncFileUtils.logStep("unmatched.snapshot.results")
            // Maps version id to game id; the game id for the result's version is passed to
            // evaluateStatus. The map is empty when no catalog is attached.
            val gameIdByVersion: Map<Any?, Long> = if (bundle.catalogSource == null) {
                emptyMap()
            } else {
                queryColumns("catalog.game_version", "version_id,game_id").associate { row ->
                    row["version_id"] to (row["game_id"] as Long)
                }
            }
            val unmatched = bundle.catalogCache.listRomFiles().mapNotNull { rom ->
                val result = results[rom.romFileId]
                if (result?.outcome == "非游戏") return@mapNotNull null
                val correction = corrections[rom.romFileId]
                val summary = result?.let {
                    IdentificationSummary(it.outcome, it.gameId, it.pending, it.pendingReason, it.inferredLanguage)
                }
                val status = CheatHash.evaluateStatus(summary, correction, gameIdByVersion[result?.versionId], null, emptyList(), null)
                // Only ROMs whose status is unidentified or pending are kept, in the order
                // listRomFiles returns.
                if (status.unidentified || status.pending) UnmatchedRom(rom, result, correction, status) else null
            }
            // The side tables are each read once and keyed by rom_file_id, rather than queried per
            // ROM.
            val headers = queryColumns(
                "header_evidence",
                "rom_file_id,pad_checked,padded_hit,padded_fill,padded_size,padded_sha1,header_title,game_code,maker_code,byte_bc,complement_ok,logo_96_ok,screenscraper_queried_at,screenscraper_result,screenscraper_game_id",
            ).associateBy { it["rom_file_id"] }
            val seenNames = queryColumns("seen_filename", "rom_file_id,file_name,parsed_name,language_tag,last_seen_at")
                .groupBy { it["rom_file_id"] }
            val locations = queryColumns("file_location", "rom_file_id,file_name,member_path")
                .groupBy { it["rom_file_id"] }
            val locationUris = queryColumns("file_location", "rom_file_id,document_uri,file_name,member_path")
                .groupBy { it["rom_file_id"] }
            // Caches catalog name lookups by game id across all entries, because the same games
            // recur as results, candidates and effective games.
            val gameCache = HashMap<Long, Map<String, Any?>>()
            val entries = unmatched.map { item ->
                val romFileId = item.rom.romFileId
                val header = headers[romFileId]
                // rom_file_id is removed from each row so that distinct merges location rows that
                // are otherwise identical.
                val locationRows = (locations[romFileId] ?: emptyList()).map { it - "rom_file_id" }.distinct()
                val seenRows = (seenNames[romFileId] ?: emptyList()).map { it - "rom_file_id" }
                val status = item.assignment
                val rom = item.rom
                val result = item.result
                val correction = item.correction
                // file_name prefers the first location row and falls back to the first seen name.
                // The status reads "pending" whenever pending is set, even if unidentified is also
                // set.
                linkedMapOf<String, Any?>(
                    "status" to if (status.pending) "pending" else "unidentified",
                    "file_name" to (locationRows.firstOrNull()?.get("file_name") ?: seenRows.firstOrNull()?.get("file_name")),
                    "member_path" to locationRows.firstOrNull()?.get("member_path"),
                    "locations" to locationRows,
                    "seen_names" to seenRows,
                    "size" to rom.size,
                    "crc32" to "%08x".format(rom.crc32),
                    "md5" to rom.md5.joinToString("") { "%02x".format(it) },
                    "sha1" to rom.sha1.joinToString("") { "%02x".format(it) },
                    "header" to header?.let { h ->
                        linkedMapOf<String, Any?>(
                            "title" to h["header_title"],
                            "game_code" to h["game_code"],
                            "maker_code" to h["maker_code"],
                            "software_version" to h["byte_bc"],
                            "complement_ok" to h["complement_ok"]?.let { it == 1L },
                            "fixed_96_ok" to h["logo_96_ok"]?.let { it == 1L },
                        )
                    },
                    "padded" to header?.let { h ->
                        linkedMapOf<String, Any?>(
                            "checked" to (h["pad_checked"] == 1L),
                            "hit" to (h["padded_hit"] == 1L),
                            "fill" to h["padded_fill"],
                            "size" to h["padded_size"],
                            "sha1" to h["padded_sha1"],
                        )
                    },
                    "screenscraper" to header?.let { h ->
                        linkedMapOf<String, Any?>(
                            "queried_at" to h["screenscraper_queried_at"],
                            "result" to h["screenscraper_result"],
                            "game_id" to h["screenscraper_game_id"],
                        )
                    },
                    "identification" to linkedMapOf<String, Any?>(
                        "outcome" to result?.outcome,
                        "game" to result?.gameId?.let { gameInfo(gameCache, it) },
                        "version_id" to result?.versionId,
                        "effective_game" to status.gameId?.let { gameInfo(gameCache, it) },
                        "match_method" to result?.matchMethod,
                        "pending" to result?.pending,
                        "pending_reason" to result?.pendingReason,
                        "candidates" to (result?.candidates ?: emptyList()).map { gameInfo(gameCache, it) },
                        "inferred_language" to result?.inferredLanguage,
                        "suspected_modified" to result?.suspectedModified,
                        "catalog_data_version" to result?.catalogDataVersion,
                    ),
                    "user_correction" to correction?.let { c ->
                        linkedMapOf<String, Any?>(
                            "game_id" to c.gameId,
                            "unassigned" to c.unassigned,
                            "language" to c.language,
                            "kind" to c.kind,
                            "base_version_id" to c.baseVersionId,
                            "accepted_game_id" to c.acceptedGameId,
                            "superseded" to c.superseded,
                        )
                    },
                )
            }
            val source = bundle.catalogSource
            val exportedAt = clock.now()
            val manifest = linkedMapOf<String, Any?>(
                "format_version" to 1,
                "exported_at" to Instant.ofEpochMilli(exportedAt).toString(),
                "app_version" to appVersion,
                "catalog_data_version" to source?.dataVersion,
                "catalog_schema_version" to source?.schemaVersion,
                "entry_count" to entries.size,
            )
            // documents runs parallel to entries: index i holds every file location of the i-th
            // unmatched ROM.
            val documents = unmatched.map { item ->
                (locationUris[item.rom.romFileId] ?: emptyList()).map { row ->
                    DocumentLocation(
                        row["document_uri"] as String,
                        row["file_name"] as String,
                        row["member_path"] as String,
                    )
                }
            }
            val snapshot = UnmatchedSnapshot(exportedAt, clock, manifest, ArrayList(entries), ArrayList(documents))
            // The stamp is read again after the snapshot is built. The snapshot is returned only
            // when no scan is active and the generation is unchanged.
            val after = readStamp()
            if (!after.active && before.generation == after.generation) return snapshot
        }
        throw SnapshotUnstableException()
    }

    /**
     * Returns the game id with its zh and en names, cached by id. When no catalog is attached or
     * no row matches, the names are null, but the map is still cached.
     */
    private fun gameInfo(cache: HashMap<Long, Map<String, Any?>>, gameId: Long): Map<String, Any?> {
        cache[gameId]?.let { return it }
        val row = if (bundle.catalogSource == null) {
            null
        } else {
            SqliteHelpers.queryFirstOrNull(
                bundle.database,
                "SELECT display_name_zh,display_name_en FROM catalog.game WHERE game_id=?",
                arrayOf(gameId.toString()),
                rowReader::row,
            )
        }
        val info = linkedMapOf<String, Any?>(
            "game_id" to gameId,
            "name_zh" to row?.get("display_name_zh"),
            "name_en" to row?.get("display_name_en"),
        )
        cache[gameId] = info
        return info
    }

    /**
     * Table and column names are spliced into the SQL text, and every caller here passes literals.
     * Each row comes back as a map of column name to value.
     */
    fun queryColumns(table: String, columns: String) =
        SqliteHelpers.queryList(bundle.database, "SELECT $columns FROM $table", null, rowReader::row)

    companion object {
        // rowReader is shared by queryColumns and gameInfo.
        @JvmField
        val rowReader = CursorRowReader()

        @JvmField
        val lock = Any()

        // Forces a single-version match to complete, so buildSelection labels it "沿用" and attaches
        // version labels. Lists and empty states pass through unchanged.
        fun normalizeResult(result: MatchState): MatchState = when (result) {
            is VersionStatus -> VersionStatus(result.version, true)
            is ItemListState, is EmptyState -> result
            else -> result
        }

        // The "没有" selection with no entries is what every fallback path in buildSelection
        // returns.
        private fun emptyResult() = CheatSelection("没有", emptyList())
    }
}
