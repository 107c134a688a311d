/*
 * Works out which catalog games the located ROM files belong to, by running SQL over
 * file_location, identification results and user corrections joined to the attached catalog
 * tables. A shared CASE expression picks each file's game: an active (not superseded) user
 * correction wins, and one marked unassigned gives no game; otherwise a version match maps through
 * game_version and a game match uses its own id. romIdsForGames goes from game ids back to file
 * ids, and listHallGames goes from files forward to game rows with series, genre and publisher
 * details, which readGame turns into HallGameRow values.
 */
package app.library

import android.database.Cursor

// 按用户更正、识别结果（版本/游戏）解析出的 game_id 表达式。
private const val RESOLVED_GAME_ID = "\nCASE\n" +
    "    WHEN uc.rom_file_id IS NOT NULL AND uc.superseded = 0 AND uc.unassigned = 1 THEN NULL\n" +
    "    WHEN uc.rom_file_id IS NOT NULL AND uc.superseded = 0 AND uc.game_id IS NOT NULL THEN uc.game_id\n" +
    "    WHEN ir.outcome = '版本' THEN v.game_id\n" +
    "    WHEN ir.outcome = '游戏' THEN ir.game_id\n" +
    "    ELSE NULL\n" +
    "END\n"

internal class GameLookup(
    val database: LibraryDatabase,
) {
    /**
     * Returns rom file ids whose resolved game id is in the given set. Non-game files are skipped.
     */
    fun romIdsForGames(gameIds: Set<Long>): Set<Long> {
        // Returns early so no query runs with an empty IN list.
        if (gameIds.isEmpty()) {
            return emptySet()
        }
        // The ids are joined straight into the IN list, e.g. {3, 7} gives IN (3,7). Files with no
        // identification row still pass the 非游戏 filter, a NULL resolved id never matches IN, and
        // DISTINCT plus toSet drop repeats from several locations of one file.
        return SqliteHelpers.queryList(
            database.database,
            """
            SELECT DISTINCT fl.rom_file_id
            FROM file_location fl
            LEFT JOIN identification_result ir ON ir.rom_file_id = fl.rom_file_id
            LEFT JOIN user_correction uc ON uc.rom_file_id = fl.rom_file_id
            LEFT JOIN catalog.game_version v
                ON ir.outcome = '版本' AND v.version_id = ir.version_id
            WHERE fl.rom_file_id IS NOT NULL
                AND (ir.outcome IS NULL OR ir.outcome != '非游戏')
                AND ($RESOLVED_GAME_ID) IN (${gameIds.joinToString(",")})
            """.trimIndent(),
            null,
        ) { SqliteHelpers.getLong(it, "rom_file_id") }.toSet()
    }

    /**
     * Delegates to listHallGames with the same entrance.
     */
    fun gamesFor(entrance: String): List<HallGameRow> = listHallGames(entrance)

    fun listHallGames(entrance: String): List<HallGameRow> {
        // With no catalog source set, nothing is queried and the list is empty.
        if (database.catalogSource == null) return emptyList()

        // The entrance picks a WHERE condition keeping only games with a series, a publisher or a
        // primary genre, or all games via "1"; an unknown entrance gives an empty list.
        val filter = when (entrance) {
            "series" -> "g.series_id IS NOT NULL"
            "publisher" -> "g.publisher_id IS NOT NULL"
            "genre" -> "g.primary_genre_id IS NOT NULL"
            "all" -> "1"
            else -> return emptyList()
        }

        val hasPlatform = SqliteHelpers.queryList(
            database.database,
            "PRAGMA catalog.table_info(game)",
            null,
        ) { it.getString(it.getColumnIndexOrThrow("name")) }.contains("platform")
        val platformSelect = if (hasPlatform) "g.platform" else "NULL AS platform"

        // The inner query gathers distinct resolved game ids over all located files; a NULL id
        // finds no row in the inner JOIN on catalog.game, while series, subseries, genre and
        // company are left joins, so missing details come back as NULL columns.
        val sql = """
            SELECT g.game_id, g.display_name, g.display_name_zh, g.display_name_en, g.original_name,
                g.release_year, g.preferred_region,
                $platformSelect,
                g.series_id, s.name_zh AS series_name_zh, s.name_en AS series_name_en, s.name_original AS series_original,
                s.summary AS series_summary, s.sort_pinyin AS series_pinyin,
                sub.name_zh AS subseries_name_zh, sub.name_en AS subseries_name_en,
                pg.name AS primary_genre,
                g.publisher_id, c.name_zh AS publisher_name_zh, c.name_en AS publisher_name_en, c.name_original AS publisher_original,
                c.sort_pinyin AS publisher_pinyin
            FROM (
                SELECT DISTINCT $RESOLVED_GAME_ID AS game_id
                FROM file_location fl
                LEFT JOIN identification_result ir ON ir.rom_file_id = fl.rom_file_id
                LEFT JOIN user_correction uc ON uc.rom_file_id = fl.rom_file_id
                LEFT JOIN catalog.game_version v
                    ON ir.outcome = '版本' AND v.version_id = ir.version_id
                WHERE fl.rom_file_id IS NOT NULL
                  AND (ir.outcome IS NULL OR ir.outcome != '非游戏')
            ) resolved
            JOIN catalog.game g ON g.game_id = resolved.game_id
            LEFT JOIN catalog.series s ON s.series_id = g.series_id
            LEFT JOIN catalog.subseries sub ON sub.subseries_id = g.subseries_id
            LEFT JOIN catalog.genre pg ON pg.genre_id = g.primary_genre_id
            LEFT JOIN catalog.company c ON c.company_id = g.publisher_id
            WHERE $filter
        """.trimIndent()

        // readGame reads by column name, so its names must match the aliases selected above.
        return SqliteHelpers.queryList(database.database, sql, null, ::readGame)
    }

    // 按上面 SELECT 的列读取一行大厅游戏记录。
    private fun readGame(cursor: Cursor): HallGameRow {
        // These readers look a column up by name and return null for SQL NULL instead of reading a
        // value.
        fun text(column: String): String? {
            val index = cursor.getColumnIndexOrThrow(column)
            return if (cursor.isNull(index)) null else cursor.getString(index)
        }

        fun number(column: String): Long? {
            val index = cursor.getColumnIndexOrThrow(column)
            return if (cursor.isNull(index)) null else cursor.getLong(index)
        }

        // Missing text becomes "", a missing year 0 and a blank platform "gba"; the series
        // summary goes to the Chinese or the English field by its script.
        val series = text("series_summary").orEmpty()
        // At most one summary field is filled: if containsHan is true for the summary it goes to
        // seriesSummaryZh only, otherwise a non-empty summary goes to seriesSummaryEn only.
        return HallGameRow(
            gameId = SqliteHelpers.getLong(cursor, "game_id"),
            displayName = text("display_name").orEmpty(),
            displayNameZh = text("display_name_zh").orEmpty(),
            displayNameEn = text("display_name_en").orEmpty(),
            originalName = text("original_name").orEmpty(),
            year = number("release_year")?.toInt() ?: 0,
            preferredRegion = text("preferred_region"),
            seriesId = number("series_id"),
            seriesNameZh = text("series_name_zh").orEmpty(),
            seriesNameEn = text("series_name_en").orEmpty(),
            seriesOriginal = text("series_original").orEmpty(),
            seriesSummaryZh = if (TitleSorter.containsHan(series)) series else "",
            seriesSummaryEn = if (series.isEmpty() || TitleSorter.containsHan(series)) "" else series,
            seriesPinyin = text("series_pinyin").orEmpty(),
            subseriesZh = text("subseries_name_zh").orEmpty(),
            subseriesEn = text("subseries_name_en").orEmpty(),
            primaryGenre = text("primary_genre").orEmpty(),
            publisherId = number("publisher_id"),
            publisherNameZh = text("publisher_name_zh").orEmpty(),
            publisherNameEn = text("publisher_name_en").orEmpty(),
            publisherOriginal = text("publisher_original").orEmpty(),
            publisherPinyin = text("publisher_pinyin").orEmpty(),
            platform = text("platform")?.takeIf { it.isNotBlank() } ?: "gba",
        )
    }
}
