/*
 * Performs one of several library operations, picked by the integer `branch` given at
 * construction; the receiver is cast to the type that branch needs, and `firstArg` and `secondArg`
 * carry that branch's inputs. Branch 0 searches catalog games and returns a JSON array string.
 * Branch 1 builds showcase halls, adds influence data for series and publisher entrances,
 * localizes them and returns JSON. Branches 2 to 5 load the indexed games, find one entry, and
 * save a copied user correction only when the stored value would change. Any other branch writes a
 * setting key/value pair into `ContentValues`.
 */
package app.bridge

import android.content.ContentValues
import android.database.sqlite.SQLiteException
import android.util.Log
import app.cheats.CursorMapper
import app.language.TitleNormalizer
import app.library.CompositeComparator
import app.library.PackageHelpers
import app.library.HallFact
import app.library.ItemComparator
import app.library.RowMapper2 as LibraryRowMapper
import app.library.OfficialVersionQuery
import app.library.ReassignResult
import app.library.RomIds
import app.library.RomLibrary
import app.library.SearchGame
import app.library.ShowcaseHall
import app.library.ShowcasePreviewMember
import app.library.DetailGameHit as ShowcaseReq
import app.library.Shelf as ShowcaseShelf
import app.library.SqliteHelpers
import app.library.TitleSorter
import org.json.JSONArray
import app.library.PlatformStamps
import app.library.buildGroups
import android.database.Cursor

/** 按 [branch] 分派的桥接任务:搜索、展厅、改派、改类、改版本、改语言与写入设置;两个字符串参数的含义随分支而定。 */
class ShowcaseTask<T : Any>(
    val branch: Int,
    val firstArg: String,
    val secondArg: String,
) : Function1<T, Any?> {
    /**
     * Each branch casts the receiver with `as`, so a receiver of the wrong type throws
     * `ClassCastException`. Branches 0 and 1 return a String, branch 2 returns a `ReassignResult`,
     * branches 3 to 5 return a Boolean, and the remaining branch returns Unit.
     */
    override fun invoke(receiver: T): Any? = when (branch) {
        0 -> run {
            val library = receiver as RomLibrary
            val keyword = firstArg
            val lang = secondArg
            // The LEFT JOIN keeps games that have no series, so every catalog game yields one row
            // whether or not its series columns are filled.
            val rows: List<SearchGame> = library.query(
                "SELECT g.game_id, g.display_name, g.original_name,\n       g.display_name_zh, g.display_name_en,\n       s.name_zh AS series_zh, s.name_en AS series_en, s.name_original AS series_original\nFROM catalog.game g\nLEFT JOIN catalog.series s ON s.series_id = g.series_id",
                LibraryRowMapper(10),
            )
            // An empty catalog skips the alias query and all matching, so the output is just "[]".
            val raw: List<ShowcaseReq> = if (rows.isEmpty()) {
                emptyList()
            } else {
                // Aliases are grouped by game_id so each game's alias list can be looked up once
                // per row. Duplicate alias texts are kept here and removed only when the hit is
                // built.
                val aliasesOf = HashMap<Long, MutableList<String>>()
                val aliasRows: List<Pair<Long, String>> = library.query("SELECT game_id, text FROM catalog.alias", LibraryRowMapper(11))
                for ((gameId, text) in aliasRows) {
                    aliasesOf.getOrPut(gameId) { ArrayList() }.add(text)
                }
                // The keyword is prepared two ways: normalized for title matching, and trimmed
                // with punctuation stripped for matching readings.
                val topic = TitleNormalizer.normalize(keyword)
                val kanaTopic = TitleSorter.stripPunctuation(keyword.trim())
                val hitGames = ArrayList<ShowcaseReq>()
                rows@ for (row in rows) {
                    val aliases: List<String> = aliasesOf[row.id] ?: emptyList()
                    val keys = listOf(row.titleZh, row.titleEn, row.seriesTitleZh, row.seriesTitleEn) + aliases
                    // 读音只取中文名与别名
                    val kanas = (listOf(row.titleZh) + aliases).flatMap { TitleSorter.readingsOf(it) }
                    // If normalization leaves the keyword empty, no filter is applied and every
                    // catalog game becomes a hit.
                    if (topic.isNotEmpty()) {
                        // Both sides are normalized before the substring test, so a game matches
                        // when any title, series title or alias contains the normalized keyword.
                        val hits = keys.any {
                            TitleNormalizer.normalize(it).contains(topic)
                        }
                        // 名称未命中时再按读音匹配
                        val hitsKana = if (hits) true else {
                            kanas.isNotEmpty() && kanas.any { it.contains(kanaTopic) }
                        }
                        if (!hitsKana) continue@rows
                    }
                    // Sort keys fall back across languages. With an empty Chinese title and
                    // English title "Foo", sortKeyZh is computed from "Foo". With an empty English
                    // title, sortKeyEn uses the Chinese sort key of the Chinese title. A missing
                    // title puts the game in section "#".
                    val sortKeyZh = TitleSorter.sortKeyZh(row.titleZh.ifEmpty { row.titleEn })
                    val sortKeyEn = if (row.titleEn.isNotEmpty()) TitleSorter.sortKeyEn(row.titleEn) else TitleSorter.sortKeyZh(row.titleZh)
                    val sectionZh = if (row.titleZh.isNotEmpty()) TitleSorter.sectionLetterZh(row.titleZh) else "#"
                    val sectionEn = if (row.titleEn.isNotEmpty()) TitleSorter.sectionLetterEn(row.titleEn) else "#"
                    // Any lang that starts with "zh", such as "zh-CN", selects the Chinese section
                    // letter for the primary section field; every other value, including an empty
                    // one, selects the English letter.
                    val isZh = lang.startsWith("zh")
                    // The id is written as "game:<game_id>", the form that branch 2 accepts as a
                    // target. Aliases are deduplicated and sorted so the output is stable.
                    hitGames.add(
                        ShowcaseReq(
                            "game:${row.id}",
                            row.titleZh,
                            row.titleEn,
                            row.seriesTitleZh,
                            row.seriesTitleEn,
                            if (isZh) sectionZh else sectionEn,
                            aliases.distinct().sorted(),
                            row.seriesTitleZh,
                            row.seriesTitleEn,
                            row.originalTitle,
                            sectionZh,
                            sectionEn,
                            sortKeyZh,
                            sortKeyEn,
                            row.seriesOriginal,
                        ),
                    )
                }
                // The ordering uses the same "zh" prefix test as the section letter, so the sort
                // keys and the sections follow one language.
                hitGames.sortedWith(CompositeComparator(1, ItemComparator(lang.startsWith("zh"))))
            }
            // Elements are joined with commas between them, so no hits gives "[]". The appender is
            // built with a stamp taken from the library database.
            val appender = JsonAppender(PlatformStamps.buildStamp(library.database), 1)
            val builder = StringBuilder()
            builder.append('[')
            raw.forEachIndexed { i, e ->
                if (i > 0) builder.append(',')
                appender(builder, e)
            }
            builder.append(']').toString()
        }
        1 -> run {
            val shelf = receiver as ShowcaseShelf
            val entrance = firstArg
            val lang = secondArg
            // An empty lang keeps the shelf's previous shelfLang, but buildGroups and localization
            // below still receive the empty string.
            if (lang.isNotEmpty()) shelf.shelfLang = lang
            // Timestamps come from nanoTime and are logged in microseconds by dividing the
            // differences by 1000.
            val t0 = System.nanoTime()
            val database = shelf.database
            var halls: List<ShowcaseHall>
            // When no catalog is attached, halls are built only from collected cartridges. The
            // index query, media attachment, timing log and `getValue` lookup below are all
            // skipped.
            if (database.attachedCatalog == null) {
                // 未挂目录库时直接按收集到的卡带分展厅
                halls = buildGroups(shelf.collectCartridges(), entrance, lang)
            } else {
                val index = shelf.index
                // An entrance with no games leaves halls empty, which also skips the influence
                // step and produces "[]".
                val games = index.gamesFor(entrance)
                val t1 = System.nanoTime()
                if (games.isEmpty()) {
                    halls = emptyList()
                } else {
                    // Returns one row per rom_file_id because of GROUP BY. The game id comes from
                    // a repeated CASE: an active unassigned correction gives NULL, an active
                    // correction with a game gives that game, and otherwise two identification
                    // outcomes map to the version's game or the result's own game. A row counts as
                    // available if any of its locations has the given status. Only cartridge
                    // content is included, and one outcome value is excluded.
                    val files = SqliteHelpers.queryList(
                        index.database.db,
                        "        SELECT fl.rom_file_id, (\nCASE\n    WHEN uc.rom_file_id IS NOT NULL AND uc.superseded = 0 AND uc.unassigned = 1 THEN NULL\n    WHEN uc.rom_file_id IS NOT NULL AND uc.superseded = 0 AND uc.game_id IS NOT NULL THEN uc.game_id\n    WHEN ir.outcome = '\u7248\u672c' THEN v.game_id\n    WHEN ir.outcome = '\u6e38\u620f' THEN ir.game_id\n    ELSE NULL\nEND\n) AS game_id, hex(rf.sha1) AS sha1,\n               MAX(CASE WHEN fl.status = '\u53ef\u7528' THEN 1 ELSE 0 END) AS available,\n               MAX(CASE WHEN uc.superseded = 0 AND\n                   (uc.unassigned = 1 OR uc.game_id IS NOT NULL OR uc.accepted_game_id = (\nCASE\n    WHEN uc.rom_file_id IS NOT NULL AND uc.superseded = 0 AND uc.unassigned = 1 THEN NULL\n    WHEN uc.rom_file_id IS NOT NULL AND uc.superseded = 0 AND uc.game_id IS NOT NULL THEN uc.game_id\n    WHEN ir.outcome = '\u7248\u672c' THEN v.game_id\n    WHEN ir.outcome = '\u6e38\u620f' THEN ir.game_id\n    ELSE NULL\nEND\n))\n                   THEN 0 ELSE COALESCE(ir.pending, 0) END) AS pending,\n               CASE WHEN (\nCASE\n    WHEN uc.rom_file_id IS NOT NULL AND uc.superseded = 0 AND uc.unassigned = 1 THEN NULL\n    WHEN uc.rom_file_id IS NOT NULL AND uc.superseded = 0 AND uc.game_id IS NOT NULL THEN uc.game_id\n    WHEN ir.outcome = '\u7248\u672c' THEN v.game_id\n    WHEN ir.outcome = '\u6e38\u620f' THEN ir.game_id\n    ELSE NULL\nEND\n) IS NULL THEN '\u672a\u8bc6\u522b'\n                   ELSE COALESCE(NULLIF(CASE WHEN uc.superseded=0 THEN uc.kind END, ''), v.kind, '\u7591\u4f3c\u6539\u7248') END AS kind,\n               COALESCE(v.region, b.region, '') AS region, rf.first_seen_at,\n               COALESCE(MIN(CASE WHEN fl.status = '\u53ef\u7528' THEN fl.file_name END), MIN(fl.file_name)) AS filename, v.rev, v.flags,\n               COALESCE(CASE WHEN uc.superseded=0 THEN uc.language END,\n                   CASE WHEN v.version_id IS NOT NULL THEN (SELECT GROUP_CONCAT(language, ',') FROM catalog.version_language vl WHERE vl.version_id=v.version_id)\n                   ELSE ir.inferred_language END, '') AS languages,\n               CASE WHEN COALESCE(CASE WHEN uc.superseded=0 THEN uc.kind END, v.kind) IN ('\u7ffb\u8bd1\u7248\u672c', '\u6539\u7248') THEN b.region ELSE v.region END AS video_region\n        FROM file_location fl\n        JOIN rom_file rf ON rf.rom_file_id = fl.rom_file_id\n        LEFT JOIN identification_result ir ON ir.rom_file_id = fl.rom_file_id\n        LEFT JOIN user_correction uc ON uc.rom_file_id = fl.rom_file_id\n        LEFT JOIN catalog.game_version v ON ir.outcome = '\u7248\u672c' AND v.version_id = ir.version_id\n        LEFT JOIN catalog.game_version b ON b.version_id = COALESCE(CASE WHEN uc.superseded=0 THEN uc.base_version_id END, v.base_version_id)\n        WHERE fl.rom_file_id IS NOT NULL AND rf.content_kind = 'cartridge' AND (ir.outcome IS NULL OR ir.outcome != '\u975e\u6e38\u620f')\n        GROUP BY fl.rom_file_id",
                        null,
                        LibraryRowMapper<ShowcasePreviewMember>(22),
                    )
                    // Files are grouped by the resolved game id, so each game below receives only
                    // the files that resolved to its id.
                    val filesByGame = files.groupBy { it.gameId }
                    // sha1 十六进制 -> 首次发现时间(秒)
                    val firstSeen = database.romFiles.firstSeenTimes().associate { (sha1, millis) ->
                        RomIds.hex(sha1) to millis / 1000
                    }
                    // Each game's versions are built from its files, the first-seen map and the
                    // game's region, then summarized into a cartridge for grouping.
                    val hallGames = games.map { game ->
                        val versions = ShowcaseShelf.versionsOf(filesByGame[game.id] ?: emptyList(), firstSeen, game.region)
                        ShowcaseShelf.summarize(ShowcaseShelf.cartridgeOf(game), versions)
                    }
                    val grouped = buildGroups(shelf.catalog.enrich(hallGames), entrance, lang)
                    // 同一卡带可出现在多个展厅,封面只取一次
                    val members = grouped.flatMap { it.cartridges }.distinctBy { it.id }
                    // Placements are attached to the deduplicated members and indexed by id, so
                    // each cartridge shared across halls is looked up from the same entry.
                    val withMedia = PackageHelpers.attachPlacements(database, ArrayList(members)).associateBy { it.id }
                    val t2 = System.nanoTime()
                    val t3 = System.nanoTime()
                    // The log reports the index lookup time, the time to the second timestamp, the
                    // time between the last two timestamps, and the total, all in microseconds.
                    Log.i(
                        "GBA-Library",
                        "showcase_halls entrance=$entrance query_us=${(t1 - t0) / 1000} group_us=${(t2 - t1) / 1000} media_us=${(t3 - t2) / 1000} total_us=${(t3 - t0) / 1000}",
                    )
                    // getValue throws NoSuchElementException if attachPlacements returned no
                    // entry for a cartridge id.
                    halls = grouped.map { hall ->
                        hall.copy(cartridges = hall.cartridges.map { withMedia.getValue(it.id) })
                    }
                }
            }
            val catalog = shelf.catalog
            // 系列/厂商展厅标注影响力信息
            if (halls.isNotEmpty() && listOf("series", "publisher").contains(entrance)) {
                // Facts are loaded only when influence_pack has exactly one row and that row's
                // data_kind equals `catalog.save`. With zero rows or several rows, `singleOrNull`
                // gives null and hallFacts stays empty.
                val hallFacts: Map<Long, HallFact> = if (catalog.query(
                        "SELECT contract_id, contract_version, data_kind FROM catalog.influence_pack",
                        { cursor: Cursor -> cursor.getString(2) == catalog.save },
                    ).singleOrNull() == true
                ) {
                    // `$entrance` is placed directly into the SQL. The guard above limits it to
                    // "series" or "publisher".
                    catalog.query(
                        "SELECT entity_id, rank, state, coverage, first_year FROM catalog.influence_hall WHERE level='$entrance'",
                        CursorMapper(26),
                    ).map { it as Pair<Long, HallFact> }.toMap()
                } else {
                    emptyMap()
                }
                // The grouping column follows the entrance. MIN over the CASE ignores release
                // years of 0 or less, so each entity gets its earliest positive year.
                val recordYear = if (entrance == "series") "series_id" else "publisher_id"
                val yearMinBy: Map<Long, Int> = catalog.query(
                    "SELECT " + recordYear + ", MIN(CASE WHEN release_year > 0 THEN release_year END) FROM catalog.game WHERE " + recordYear + " IS NOT NULL GROUP BY " + recordYear,
                    CursorMapper(27),
                ).map { it as Pair<Long, Int> }.toMap()
                halls = halls.map { hall ->
                    val entityId = hall.id.substringAfter(':').toLongOrNull()
                    val fact = entityId?.let { hallFacts[it] }
                    // A hall is "curated" only when its fact's state is "curated", and only then
                    // does it keep the fact's rank; otherwise the rank is 0. Without a fact,
                    // coverage is "none" and the first year comes from the catalog minimum.
                    val curated = fact != null && fact.state == "curated"
                    hall.copy(
                        influenceState = if (curated) "curated" else "pending",
                        influenceRank = if (fact != null && curated) fact.rank else 0,
                        influenceCoverage = if (fact != null) fact.coverage else "none",
                        influenceFirstYear = if (fact != null) fact.firstYear else (entityId?.let { yearMinBy[it] } ?: 0),
                    )
                }
            }
            // Every cartridge is localized with `lang` as given, so an empty lang is passed
            // through here as well.
            val localized = halls.map { hall ->
                hall.copy(cartridges = hall.cartridges.map { ShowcaseShelf.localized(it, lang) })
            }
            // Each hall is encoded with an encoder built from the shelf's media resolver, and the
            // results are joined into one JSON array.
            localized.joinToString(",", "[", "]", transform = JsonEncodeFunction(shelf.mediaResolver(), 3))
        }
        2 -> run {
            val library = receiver as RomLibrary
            val id = firstArg
            val targetFav = secondArg
            val games = library.loadIndexedGames(null)
            // An id that is not found returns an empty id with a false flag, before any correction
            // is read.
            val g = games.find(id) ?: return@run ReassignResult("", false)
            val oldId = RomLibrary.displayId(g)
            val newGameId: Long?
            if (targetFav.isEmpty()) {
                newGameId = null
            } else {
                // The target is accepted both as "game:123" and as "123". A non-numeric target, or
                // a redirect that resolves to null, returns the current id with a false flag.
                val requested = (if (targetFav.startsWith("game:")) targetFav.substring(5) else targetFav).toLongOrNull()
                    ?: return@run ReassignResult(oldId, false)
                // 改派比对与入档用再定向后的归属
                newGameId = library.resolveRedirect(requested) ?: return@run ReassignResult(oldId, false)
            }
            val identifiedId = RomLibrary.identifiedGameId(g)
            val a = g.part
            // Unassigned files are shown as "rom:<part>", and assigned ones as "game:<id>".
            val finalId = if (newGameId == null) "rom:$a" else "game:$newGameId"
            // 改回识别结果本身的游戏
            val backToIdentified = newGameId != null && newGameId == identifiedId
            val tagBefore = library.findCorrection(a)
            // A tag exists when the stored correction either marks the file unassigned or points
            // it to a game.
            val hadTag = tagBefore != null && (tagBefore.unassigned || tagBefore.gameId != null)
            // This is a no-op when the display id would not change. The exception is a return to
            // the identified game while a tag exists. Example: identified game 7 with a correction
            // to 7 shows "game:7", and a target of "game:7" still continues so the tag is cleared.
            if (finalId == oldId && (!backToIdentified || !hadTag)) {
                ReassignResult(oldId, false)
            } else {
                // The favorite is updated only when the displayed id actually changes.
                if (finalId != oldId) {
                    library.updateFavorite(games, g, newGameId)
                }
                // In all three cases the base version is cleared. A return to the identified game
                // also drops both the game override and the unassigned flag, so identification
                // decides again.
                val finalH = when {
                    backToIdentified -> library.correctionOrBlank(a).copy(gameId = null, unassigned = false, baseVersionId = null)
                    newGameId == null -> library.correctionOrBlank(a).copy(gameId = null, unassigned = true, baseVersionId = null)
                    else -> library.correctionOrBlank(a).copy(gameId = newGameId, unassigned = false, baseVersionId = null)
                }
                library.saveCorrection(finalH)
                // The returned id is recomputed from the evidence, the saved correction if it is
                // effective, and the stored facts, so it can differ from finalId. The flag is true
                // whenever a correction was saved.
                val effective = if (RomIds.isEffective(finalH)) finalH else null
                val facts = g.facts
                val resolvedId = RomIds.resolveGame(
                    g.evidence,
                    effective,
                    facts?.gameId,
                    facts?.kind,
                    facts?.languages ?: emptyList(),
                    facts?.baseVersionId,
                ).gameId
                ReassignResult(if (resolvedId == null) "rom:$a" else "game:$resolvedId", true)
            }
        }
        3 -> run {
            val library = receiver as RomLibrary
            val a = firstArg
            val kind = secondArg
            var changed = false
            // 只接受翻译版本与改版两类
            if (kind == "\u7ffb\u8bd1\u7248\u672c" || kind == "\u6539\u7248") {
                val g = library.loadIndexedGames(null).find(a)
                if (g != null) {
                    val oldId = g.part
                    val h = library.findCorrection(oldId)
                    // A missing correction gives a null kind, which differs from either accepted
                    // kind, so the first change always saves.
                    if (h?.kind != kind) {
                        library.saveCorrection(library.correctionOrBlank(oldId).copy(kind = kind))
                        changed = true
                    }
                }
            }
            // The result is true only when a correction was saved. A rejected kind, an unknown id
            // or an unchanged kind all return false.
            changed
        }
        4 -> run {
            val library = receiver as RomLibrary
            val a = firstArg
            // Each precondition returns false on failure: a numeric version id, a found entry, an
            // identified game and an attached catalog.
            val versionId = secondArg.toLongOrNull() ?: return@run false
            val g = library.loadIndexedGames(null).find(a) ?: return@run false
            val gameId = g.identity.gameId ?: return@run false
            val database = library.database
            if (database.attachedCatalog == null) return@run false
            // 版本须属于该游戏,否则静默丢弃
            val found = try {
                // The version must belong to the identified game and match the kind bound by
                // `OfficialVersionQuery`. A SQLite error or a missing row returns false.
                SqliteHelpers.queryFirst(
                    database.db,
                    "SELECT version_id FROM catalog.game_version WHERE version_id = ? AND game_id = ? AND kind = ?",
                    OfficialVersionQuery(versionId, gameId),
                )
            } catch (e: SQLiteException) {
                return@run false
            } ?: return@run false
            val oldId = g.part
            val h = library.findCorrection(oldId)
            // The version is saved only when it differs from the stored correction's version. A
            // missing correction always differs.
            if (h?.versionId != versionId) {
                library.saveCorrection(library.correctionOrBlank(oldId).copy(versionId = versionId))
                true
            } else {
                false
            }
        }
        5 -> run {
            val library = receiver as RomLibrary
            val a = firstArg
            val langsJson = secondArg
            // Malformed JSON, or any exception while reading the elements, returns false before
            // the library is touched.
            val langs = try {
                val arr = JSONArray(langsJson)
                List(arr.length()) { arr.getString(it) }
            } catch (e: Exception) {
                return@run false
            }
            val g = library.loadIndexedGames(null).find(a) ?: return@run false
            // Entries are trimmed, blanks are dropped and duplicates are removed through the set.
            // They are then ordered by `orderLanguages` and comma-joined. For example ["
            // ja","ja",""] becomes "ja", and an empty array becomes "".
            val kinds = TitleSorter.orderLanguages(langs.map { v -> v.trim() }.filter { it.isNotEmpty() }.toSet())
                .joinToString(",")
            val oldId = g.part
            val h = library.findCorrection(oldId)
            // The comparison is on the joined string, so the same set of languages in the same
            // resulting order counts as unchanged.
            if (h?.languages != kinds) {
                library.saveCorrection(library.correctionOrBlank(oldId).copy(languages = kinds))
                true
            } else {
                false
            }
        }
        else -> {
            // The receiver is filled with the setting key from `firstArg` and its value from
            // `secondArg`, and the branch returns Unit.
            val write = receiver as ContentValues
            write.put("setting_key", firstArg)
            write.put("value", secondArg)
            Unit
        }
    }
}
