package app.library

import android.database.Cursor
import engine.ListingCount

/**
 * The library shelf that BridgePlugin.withShelf hands its queries: the showcase's cartridges with
 * their order, search query and language, the sort preferences, and the catalog and media pack
 * lookups behind the detail pages. Lambdas also call it ShowcaseShelf, MediaLibrary,
 * PreferencesHolder, SortStateHolder and GameLibrary.
 */
class Shelf internal constructor(
    val database: LibraryDatabase,
    val catalog: WebDavClient,
    internal val index: GameLookup,
    val sortPrefs: Lazy<SortPreferences>,
    // Builds the cartridges of the given rom files, or of every rom file for null.
    private val loader: (Set<Long>?) -> List<ShowcaseCartridge>,
    @Volatile internal var currentPack: MediaPack?,
) {
    /** Settings key under which the last showcase tab is kept. */
    val key: String = "上次标签"

    @Volatile var shelfLang: String = "zh"

    /** The showcase's current search text; empty when not searching. */
    @Volatile var query: String = ""

    /** Every cartridge, read afresh once a full load has listed them (so scans and favourite marks show at once); null until then. */
    @Volatile var cartridges: List<ShowcaseCartridge>? = null
        get() = field?.let { loadCartridges() }
        private set

    /** No count is kept apart from the list: scanning counts it afresh under the bridge's lock ([listing]). */
    val listedCount: Long?
        get() = null

    internal val store: LibraryDatabase
        get() = database

    /** The open library database, asked whether a catalog is attached. */
    val session: LibraryDatabase
        get() = database

    internal val romResolver: GameLookup
        get() = index

    val db: LibraryDatabase
        get() = database

    fun stamp(): Stamp = PlatformStamps.buildStamp(database)

    // RomAction's names for the tab key, the search text, the lookup, the loader and the stamp.
    val tabKey: String get() = key

    val filter: String get() = query

    internal val gameLookup: GameLookup get() = index

    fun loadRows(romIds: Set<Long>? = null): List<ShowcaseCartridge> = loadCartridges(romIds)

    fun mergeRepo(cartridge: ShowcaseCartridge, query: String): ShowcaseCartridge = withQuery(cartridge, query)

    fun displayOptions(): Stamp = stamp()

    /** Sets each rom's last-played time (seconds) from its sessions and external play, and each cartridge's to its roms' latest. */
    fun mergePlay(list: List<ShowcaseCartridge>): List<ShowcaseCartridge> = list.map { c ->
        val roms = c.roms.map { r ->
            val last = RomIds.parseRomId(r.id)?.let(database.catalogCache::findCartridgeRomFile)
                ?.let { f -> computeTotals(database.playSessions.playSessions(f.sha1), database.playSessions.playTotals(f.sha1)).lastPlayedAt }
            if (last == null) r else r.copy(lastPlayed = last / 1000)
        }
        c.copy(roms = roms, lastPlayed = roms.maxOfOrNull { it.lastPlayed } ?: c.lastPlayed)
    }

    fun encoder(): Stamp = stamp()

    fun mediaResolver(): Stamp = stamp()

    fun flags(): Stamp = stamp()

    fun listing(): ListingCount = ListingCount(cachedCartridges().size)

    /** The cartridge count a starting scan reports as already listed. */
    fun stats(): ListingCount = listing()

    /** The media pack the bridge installs on the shelf once the library is attached. */
    internal var mediaPack: MediaPack?
        get() = currentPack
        set(value) { currentPack = value }

    /** Loads the cartridges of [romIds]; a full load (null) also refreshes the shelf's list. */
    fun loadCartridges(romIds: Set<Long>? = null): List<ShowcaseCartridge> {
        val loaded = loader(romIds)
        if (romIds == null) cartridges = loaded
        return loaded
    }

    fun cachedCartridges(): List<ShowcaseCartridge> = cartridges ?: loadCartridges()

    /**
     * The showcase's cartridges in shelf order, for grouping into halls: read afresh (which also
     * refreshes the list the id lookups use), so scans, favourite marks and plays show at once.
     */
    fun collectCartridges(): List<ShowcaseCartridge> = ordered(mergePlay(loadCartridges()))

    /**
     * Cartridges of the given rom files with their last play and media placements (the loader
     * attaches those to every card, so [withMedia] asks for nothing more), in the shelf's language
     * when asked.
     */
    fun cartridgesFor(romIds: Set<Long>, @Suppress("UNUSED_PARAMETER") withMedia: Boolean, localize: Boolean): List<ShowcaseCartridge> {
        if (romIds.isEmpty()) return emptyList()
        val list = mergePlay(loadCartridges(romIds))
        return if (localize) list.map { localized(it, shelfLang) } else list
    }

    /** Title order of the shelf's language (pinyin for Chinese), ties broken by id. */
    fun ordered(list: List<ShowcaseCartridge>): List<ShowcaseCartridge> {
        val zh = shelfLang.startsWith("zh")
        return list.sortedWith(compareBy<ShowcaseCartridge>({ if (zh) it.sortPinyin else it.sortEn }, { it.id }))
    }

    /** Catalog facts of the given games with their aliases and declared region sets. */
    fun gameFacts(ids: Set<Long>): Map<Long, GameFacts> {
        if (ids.isEmpty() || database.catalogSource == null) return emptyMap()
        val games = database.rowsIn(
            "SELECT g.game_id, g.display_name, g.display_name_zh, g.display_name_en, g.summary_zh, g.summary_en, " +
                "g.original_name, g.release_year, g.preferred_region, g.platform, g.series_id, " +
                "s.name_zh AS series_name_zh, s.name_en AS series_name_en, s.name_original AS series_original, " +
                "s.summary AS series_summary, s.sort_pinyin AS series_pinyin, " +
                "ss.name_zh AS subseries_name_zh, ss.name_en AS subseries_name_en, " +
                "ge.name AS primary_genre, g.publisher_id, p.name_zh AS publisher_name_zh, " +
                "p.name_en AS publisher_name_en, p.name_original AS publisher_original, p.sort_pinyin AS publisher_pinyin " +
                "FROM catalog.game g " +
                "LEFT JOIN catalog.series s ON s.series_id = g.series_id " +
                "LEFT JOIN catalog.subseries ss ON ss.subseries_id = g.subseries_id " +
                "LEFT JOIN catalog.genre ge ON ge.genre_id = g.primary_genre_id " +
                "LEFT JOIN catalog.company p ON p.company_id = g.publisher_id " +
                "WHERE g.game_id",
            ids,
        ) { CursorRowMapper(6).invoke(it) as GameFacts }
        val aliases = database.rowsIn("SELECT game_id, text FROM catalog.alias WHERE game_id", ids) {
            @Suppress("UNCHECKED_CAST") (CursorRowMapper(7).invoke(it) as Pair<Long, String>)
        }.groupBy({ it.first }, { it.second })
        val regions = database.rowsIn("SELECT game_id, region FROM catalog.region_set WHERE game_id", ids) {
            @Suppress("UNCHECKED_CAST") (CursorRowMapper(9).invoke(it) as Pair<Long, String>)
        }.groupBy({ it.first }, { it.second })
        return games.associate { g ->
            g.gameId to g.copy(
                aliases = aliases[g.gameId] ?: emptyList(),
                regionSets = regions[g.gameId]?.toSet() ?: emptySet(),
            )
        }
    }

    fun gamesByIds(ids: Set<Long>): Map<Long, GameFacts> = gameFacts(ids)

    /** Catalog versions by id, with their base version's region. */
    fun versionsByIds(ids: Set<Long>): Map<Long, VersionDetail> {
        if (ids.isEmpty() || database.catalogSource == null) return emptyMap()
        return database.rowsIn(
            "SELECT v.version_id, v.game_id, v.kind, v.region, v.rev, v.flags, v.note, v.nointro_name, v.base_version_id, b.region AS base_region " +
                "FROM catalog.game_version v LEFT JOIN catalog.game_version b ON b.version_id = v.base_version_id " +
                "WHERE v.version_id",
            ids,
        ) { RowMapper2<VersionDetail>(4).invoke(it) }.associateBy { it.versionId }
    }

    /** The media pack that serves [entry]'s art: the current one, which finds no paths for a game it lacks. */
    @Suppress("UNUSED_PARAMETER")
    internal fun packFor(entry: GameFacts): MediaPack? = currentPack

    internal fun mediaPackFor(entry: GameFacts): MediaPack? = packFor(entry)

    /** Game numbers the catalog renumbered (old to new), so art filed under an old number is found. */
    fun kinds(): Map<Number, Number> = catalog.redirects("game").mapKeys { it.key as Number }

    fun options(): Map<Number, Number> = kinds()

    companion object {
        /** A catalog game of a hall as a showcase card, before its roms are attached. */
        @JvmStatic
        fun cartridgeOf(game: HallGameRow): ShowcaseCartridge {
            val zh = game.displayNameZh.ifEmpty { game.displayName }
            val en = game.displayNameEn.ifEmpty { game.displayName }
            return ShowcaseCartridge(
                id = "game:${game.gameId}",
                unidentified = false,
                displayNameZh = zh,
                displayNameEn = en,
                originalName = game.originalName,
                initialZh = TitleSorter.sectionKey(zh),
                initialEn = TitleSorter.sectionLetter(en),
                sortPinyin = TitleSorter.readingsOf(zh).firstOrNull() ?: TitleSorter.sortKey(zh),
                sortEn = TitleSorter.sortKey(en),
                year = game.year,
                primaryGenre = game.primaryGenre,
                seriesId = game.seriesId?.let { "series:$it" } ?: "",
                seriesNameZh = game.seriesNameZh,
                seriesNameEn = game.seriesNameEn,
                seriesOriginal = game.seriesOriginal,
                seriesSummaryZh = game.seriesSummaryZh,
                seriesSummaryEn = game.seriesSummaryEn,
                seriesPinyin = game.seriesPinyin,
                subseriesZh = game.subseriesZh,
                subseriesEn = game.subseriesEn,
                publisherId = game.publisherId?.let { "publisher:$it" } ?: "",
                publisherNameZh = game.publisherNameZh,
                publisherNameEn = game.publisherNameEn,
                publisherOriginal = game.publisherOriginal,
                publisherPinyin = game.publisherPinyin,
                platform = game.platform,
            )
        }

        /**
         * A game's rom files as its versions: those of [preferredRegion] first, then oldest first.
         * [firstSeen] maps a file's sha1 (hex) to when it was first found, in seconds.
         */
        @JvmStatic
        fun versionsOf(files: List<ShowcasePreviewMember>, firstSeen: Map<String, Long>, preferredRegion: String?): List<ShowcaseRom> =
            files.map { f ->
                ShowcaseRom(
                    id = f.romId.toString(),
                    filename = f.filename,
                    kind = f.kind,
                    region = f.region,
                    languages = f.languages,
                    unavailable = !f.available,
                    pending = f.pending,
                    lastPlayed = 0L,
                    firstSeen = firstSeen[f.sha1] ?: f.firstSeen,
                    videoRegion = f.videoRegion,
                    rev = f.rev,
                    markers = f.markers,
                    preferredRegion = preferredRegion.orEmpty(),
                )
            }.sortedWith(compareBy({ it.region != preferredRegion }, { it.firstSeen }, { it.id }))

        /**
         * A hall card with its versions: the roms, their count, pending while any is, unavailable
         * while none is located, the first available one as preview and the latest play.
         */
        @JvmStatic
        fun summarize(cartridge: ShowcaseCartridge, versions: List<ShowcaseRom>): ShowcaseCartridge {
            val preview = versions.firstOrNull { !it.unavailable } ?: versions.firstOrNull()
            return cartridge.copy(
                roms = versions,
                romCount = versions.size,
                pending = versions.any { it.pending },
                unavailable = versions.all { it.unavailable },
                lastPlayed = versions.maxOfOrNull { it.lastPlayed } ?: 0L,
                previewRom = preview,
                previewRoms = listOfNotNull(preview),
            )
        }

        /** While searching, the first rom whose file name holds the query becomes the preview rom. */
        @JvmStatic
        fun withQuery(cartridge: ShowcaseCartridge, query: String): ShowcaseCartridge {
            val hit = cartridge.roms.firstOrNull { it.filename.contains(query, ignoreCase = true) }
            return if (hit == null) cartridge else cartridge.copy(previewRom = hit)
        }

        /** Fills the texts of [lang] that the catalog left empty from the other language. */
        @JvmStatic
        fun localized(cartridge: ShowcaseCartridge, lang: String): ShowcaseCartridge {
            val c = cartridge
            return if (lang.startsWith("zh")) {
                c.copy(
                    displayNameZh = c.displayNameZh.ifEmpty { c.displayNameEn.ifEmpty { c.originalName } },
                    seriesNameZh = c.seriesNameZh.ifEmpty { c.seriesNameEn },
                    publisherNameZh = c.publisherNameZh.ifEmpty { c.publisherNameEn },
                    summaryZh = c.summaryZh.ifEmpty { c.summaryEn },
                )
            } else {
                c.copy(
                    displayNameEn = c.displayNameEn.ifEmpty { c.originalName.ifEmpty { c.displayNameZh } },
                    seriesNameEn = c.seriesNameEn.ifEmpty { c.seriesNameZh },
                    publisherNameEn = c.publisherNameEn.ifEmpty { c.publisherNameZh },
                    summaryEn = c.summaryEn.ifEmpty { c.summaryZh },
                )
            }
        }
    }
}

/**
 * The shelf's cartridge loader: the showcase cards of the given cartridge rom files (every one for
 * null). With a catalog attached, the files that resolve to a catalog game make one card for the
 * game, the files being its versions; every other file is an unidentified card of its own.
 */
internal class ShowcaseLoader(
    private val database: LibraryDatabase,
    private val catalog: WebDavClient,
) : (Set<Long>?) -> List<ShowcaseCartridge> {
    override fun invoke(romIds: Set<Long>?): List<ShowcaseCartridge> {
        val withCatalog = database.catalogSource != null
        val files = members(if (withCatalog) CATALOG_FILES else PLAIN_FILES, romIds)
        if (files.isEmpty()) return emptyList()
        val firstSeen = database.romFiles.firstSeenTimes().associate { (sha1, millis) -> RomIds.hex(sha1) to millis / 1000 }
        val favoriteGames = database.catalogCache.listFavoriteGameIds().toSet()
        val favoriteRoms = database.catalogCache.listFavoriteRomFileIds().toSet()
        val games = if (withCatalog) GameLookup(database).listHallGames("all").associateBy { it.gameId } else emptyMap()
        // The game texts a hall row leaves out: summaries, aliases (searched) and genres (filtered).
        val shown = files.mapNotNull { it.gameId }.filter { it in games }.distinct()
        val summaries = byGame("SELECT game_id, summary_zh, summary_en FROM catalog.game WHERE game_id", shown)
        val aliases = byGame("SELECT game_id, text FROM catalog.alias WHERE game_id", shown)
        val genres = byGame("SELECT gg.game_id, ge.name FROM catalog.game_genre gg JOIN catalog.genre ge ON ge.genre_id = gg.genre_id WHERE gg.game_id", shown)
        val cards = ArrayList<ShowcaseCartridge>()
        for ((gameId, group) in files.groupBy { it.gameId }) {
            val game = gameId?.let { games[it] }
            if (game != null) {
                val versions = Shelf.versionsOf(group, firstSeen, game.preferredRegion)
                val summary = summaries[game.gameId]?.firstOrNull()
                cards.add(
                    Shelf.summarize(Shelf.cartridgeOf(game), versions).copy(
                        favorite = game.gameId in favoriteGames,
                        summaryZh = summary?.get(0).orEmpty(),
                        summaryEn = summary?.get(1).orEmpty(),
                        aliases = aliases[game.gameId].orEmpty().mapNotNull { it[0] },
                        genres = genres[game.gameId].orEmpty().mapNotNull { it[0] },
                    ),
                )
            } else {
                for (file in group) {
                    val versions = Shelf.versionsOf(listOf(file), firstSeen, null)
                    cards.add(Shelf.summarize(unidentified(file), versions).copy(favorite = file.romId in favoriteRoms))
                }
            }
        }
        // The roms wear their catalog shell colours, as the halls' cards do.
        return PackageHelpers.attachPlacements(database, ArrayList(if (withCatalog) catalog.enrich(cards) else cards))
    }

    // The text columns after the first (a game id) of [sql] + " IN (ids)", by game.
    private fun byGame(sql: String, ids: List<Long>): Map<Long, List<List<String?>>> =
        database.rowsIn(sql, ids) { c -> c.getLong(0) to (1 until c.columnCount).map { c.getString(it) } }
            .groupBy({ it.first }, { it.second })

    // The files' rows, restricted to the given ids.
    private fun members(sql: String, romIds: Set<Long>?): List<ShowcasePreviewMember> {
        if (romIds == null) return SqliteHelpers.queryList(database.database, sql, null, RowMapper2<ShowcasePreviewMember>(22))
        return database.rowsIn("SELECT * FROM ($sql) WHERE rom_file_id", romIds, RowMapper2<ShowcasePreviewMember>(22))
    }

    private companion object {
        // The same file rows the showcase halls read: resolved game, availability, pending state,
        // kind, region, languages and video region of every cartridge rom file that is not a non-game.
        const val CATALOG_FILES = "        SELECT fl.rom_file_id, (\nCASE\n    WHEN uc.rom_file_id IS NOT NULL AND uc.superseded = 0 AND uc.unassigned = 1 THEN NULL\n    WHEN uc.rom_file_id IS NOT NULL AND uc.superseded = 0 AND uc.game_id IS NOT NULL THEN uc.game_id\n    WHEN ir.outcome = '\u7248\u672c' THEN v.game_id\n    WHEN ir.outcome = '\u6e38\u620f' THEN ir.game_id\n    ELSE NULL\nEND\n) AS game_id, hex(rf.sha1) AS sha1,\n               MAX(CASE WHEN fl.status = '\u53ef\u7528' THEN 1 ELSE 0 END) AS available,\n               MAX(CASE WHEN uc.superseded = 0 AND\n                   (uc.unassigned = 1 OR uc.game_id IS NOT NULL OR uc.accepted_game_id = (\nCASE\n    WHEN uc.rom_file_id IS NOT NULL AND uc.superseded = 0 AND uc.unassigned = 1 THEN NULL\n    WHEN uc.rom_file_id IS NOT NULL AND uc.superseded = 0 AND uc.game_id IS NOT NULL THEN uc.game_id\n    WHEN ir.outcome = '\u7248\u672c' THEN v.game_id\n    WHEN ir.outcome = '\u6e38\u620f' THEN ir.game_id\n    ELSE NULL\nEND\n))\n                   THEN 0 ELSE COALESCE(ir.pending, 0) END) AS pending,\n               CASE WHEN (\nCASE\n    WHEN uc.rom_file_id IS NOT NULL AND uc.superseded = 0 AND uc.unassigned = 1 THEN NULL\n    WHEN uc.rom_file_id IS NOT NULL AND uc.superseded = 0 AND uc.game_id IS NOT NULL THEN uc.game_id\n    WHEN ir.outcome = '\u7248\u672c' THEN v.game_id\n    WHEN ir.outcome = '\u6e38\u620f' THEN ir.game_id\n    ELSE NULL\nEND\n) IS NULL THEN '\u672a\u8bc6\u522b'\n                   ELSE COALESCE(NULLIF(CASE WHEN uc.superseded=0 THEN uc.kind END, ''), v.kind, '\u7591\u4f3c\u6539\u7248') END AS kind,\n               COALESCE(v.region, b.region, '') AS region, rf.first_seen_at,\n               COALESCE(MIN(CASE WHEN fl.status = '\u53ef\u7528' THEN fl.file_name END), MIN(fl.file_name)) AS filename, v.rev, v.flags,\n               COALESCE(CASE WHEN uc.superseded=0 THEN uc.language END,\n                   CASE WHEN v.version_id IS NOT NULL THEN (SELECT GROUP_CONCAT(language, ',') FROM catalog.version_language vl WHERE vl.version_id=v.version_id)\n                   ELSE ir.inferred_language END, '') AS languages,\n               CASE WHEN COALESCE(CASE WHEN uc.superseded=0 THEN uc.kind END, v.kind) IN ('\u7ffb\u8bd1\u7248\u672c', '\u6539\u7248') THEN b.region ELSE v.region END AS video_region\n        FROM file_location fl\n        JOIN rom_file rf ON rf.rom_file_id = fl.rom_file_id\n        LEFT JOIN identification_result ir ON ir.rom_file_id = fl.rom_file_id\n        LEFT JOIN user_correction uc ON uc.rom_file_id = fl.rom_file_id\n        LEFT JOIN catalog.game_version v ON ir.outcome = '\u7248\u672c' AND v.version_id = ir.version_id\n        LEFT JOIN catalog.game_version b ON b.version_id = COALESCE(CASE WHEN uc.superseded=0 THEN uc.base_version_id END, v.base_version_id)\n        WHERE fl.rom_file_id IS NOT NULL AND rf.content_kind = 'cartridge' AND (ir.outcome IS NULL OR ir.outcome != '\u975e\u6e38\u620f')\n        GROUP BY fl.rom_file_id"

        // Without a catalog no file resolves to a game, and kind, region and version facts are unknown.
        const val PLAIN_FILES =
            "SELECT fl.rom_file_id, NULL AS game_id, hex(rf.sha1) AS sha1, " +
                "MAX(CASE WHEN fl.status = '\u53ef\u7528' THEN 1 ELSE 0 END) AS available, " +
                "MAX(COALESCE(ir.pending, 0)) AS pending, '\u672a\u8bc6\u522b' AS kind, '' AS region, rf.first_seen_at, " +
                "COALESCE(MIN(CASE WHEN fl.status = '\u53ef\u7528' THEN fl.file_name END), MIN(fl.file_name)) AS filename, " +
                "NULL AS rev, NULL AS flags, COALESCE(MAX(ir.inferred_language), '') AS languages, '' AS video_region " +
                "FROM file_location fl JOIN rom_file rf ON rf.rom_file_id = fl.rom_file_id " +
                "LEFT JOIN identification_result ir ON ir.rom_file_id = fl.rom_file_id " +
                "WHERE fl.rom_file_id IS NOT NULL AND rf.content_kind = 'cartridge' AND (ir.outcome IS NULL OR ir.outcome != '\u975e\u6e38\u620f') " +
                "GROUP BY fl.rom_file_id"

        /** A file no catalog game claims, as a card named after its file name. */
        fun unidentified(file: ShowcasePreviewMember): ShowcaseCartridge {
            val stem = file.filename.substringBeforeLast('.').ifEmpty { file.filename }
            return ShowcaseCartridge(
                id = "rom:${file.romId}",
                unidentified = true,
                displayNameZh = stem,
                displayNameEn = stem,
                originalName = "",
                filenameStem = stem,
                initialZh = TitleSorter.sectionKey(stem),
                initialEn = TitleSorter.sectionLetter(stem),
                sortPinyin = TitleSorter.readingsOf(stem).firstOrNull() ?: TitleSorter.sortKey(stem),
                sortEn = TitleSorter.sortKey(stem),
                year = 0,
                primaryGenre = "",
                seriesId = "",
                seriesNameZh = "",
                seriesNameEn = "",
                seriesOriginal = "",
                seriesSummaryZh = "",
                seriesSummaryEn = "",
                seriesPinyin = "",
                subseriesZh = "",
                subseriesEn = "",
                publisherId = "",
                publisherNameZh = "",
                publisherNameEn = "",
                publisherOriginal = "",
                publisherPinyin = "",
                platform = "gba",
            )
        }
    }
}

// The rows of [sql] + " IN (ids)", the ids bound as parameters a few hundred at a time.
private fun <T> LibraryDatabase.rowsIn(sql: String, ids: Collection<Long>, read: (Cursor) -> T): List<T> =
    ids.chunked(500).flatMap { chunk ->
        SqliteHelpers.queryList(database, "$sql IN (${chunk.joinToString(",") { "?" }})", chunk.map { it.toString() }.toTypedArray(), read)
    }
