/*
 * Reads cartridge ROM files from the library database and the attached catalog into a RomRegistry.
 * It also writes per-file user corrections, favorites and per-ROM setting overrides back.
 * loadGames drives the read path: it joins file locations with identification results and groups
 * them by rom file. It then fetches version details and languages from the catalog for files
 * identified as versions, and resolves each entry's info through NameResolver together with any
 * saved correction. Catalog reads go through query and gameExists, which return empty or false
 * when no catalog is attached or SQLite throws, so callers see missing data instead of errors. Rom
 * ids travel as "rom:<id>" strings, and display keys take the form "rom:<id>" or "game:<id>".
 */
package app.library

import android.database.sqlite.SQLiteException
import java.io.File

class RomLibrary(
    val database: LibraryDatabase,
    val baseDir: File,
    val cacheDir: File,
) {
    /**
     * A null set loads every cartridge file. An empty set returns an empty registry at once,
     * before any SQL is built.
     */
    fun loadGames(fileIds: Set<Long>?): RomRegistry {
        if (fileIds != null && fileIds.isEmpty()) return RomRegistry(emptyMap())
        // The ids are joined straight into the SQL, so {3, 7} appends " AND fl.rom_file_id IN
        // (3,7)" to the WHERE clause.
        val extra = fileIds?.let { " AND fl.rom_file_id IN (${it.joinToString(",")})" }.orEmpty()
        // This yields one row per file location, so a file stored in two folders gives two rows
        // with the same rom_file_id. The LEFT JOIN keeps files with no identification result,
        // whose outcome and version fields read as null. Rows whose outcome is "非游戏" are dropped
        // after mapping.
        val rows = database.database.list(
            """
            SELECT fl.location_id, fl.rom_file_id, fl.file_name, fl.status,
                   rf.sha1, rf.size,
                   folder.display_name AS folder_name,
                   ir.outcome, ir.version_id, ir.game_id, ir.pending, ir.pending_reason,
                   ir.candidate_game_ids, ir.inferred_language
            FROM file_location fl
            JOIN rom_file rf ON rf.rom_file_id = fl.rom_file_id
            JOIN rom_folder folder ON folder.rom_folder_id = fl.rom_folder_id
            LEFT JOIN identification_result ir ON ir.rom_file_id = fl.rom_file_id
            WHERE fl.rom_file_id IS NOT NULL AND rf.content_kind = 'cartridge'$extra
            ORDER BY fl.location_id
            """.trimIndent(),
            mapper = {
                RomFileRow2(
                    locationId = it.getLong("location_id"),
                    romFileId = it.getLong("rom_file_id"),
                    fileName = it.getString("file_name"),
                    status = it.getString("status"),
                    sha1 = it.getBlob("sha1"),
                    size = it.getLong("size"),
                    folderName = it.getString("folder_name"),
                    outcome = it.getStringOrNull("outcome"),
                    versionId = it.getLongOrNull("version_id"),
                    gameId = it.getLongOrNull("game_id"),
                    pending = it.getInt("pending") != 0,
                    pendingReason = it.getStringOrNull("pending_reason"),
                    candidateGameIds = it.getJsonLongListOrNull("candidate_game_ids"),
                    inferredLanguage = it.getStringOrNull("inferred_language"),
                )
            },
        ).filter { row -> row.outcome != "非游戏" }
        // groupBy keeps location_id order, so first() is the lowest location of each file and
        // supplies the file-level fields shared by all its rows.
        val groups = rows.groupBy { it.romFileId }
        // Only files whose outcome is "版本" contribute a version id, and a null versionId is
        // dropped by mapNotNull.
        val versionIds = groups.values.mapNotNull { group ->
            group.first().takeIf { it.outcome == "版本" }?.versionId
        }.toSet()
        // Skipping the catalog query when there are no ids avoids building an empty IN list.
        val versionInfo: Map<Long, VersionInfo> = if (versionIds.isEmpty()) {
            emptyMap()
        } else {
            // The self-join on base_version_id supplies the region of the version this one derives
            // from. base_region is null when there is no base.
            val base = query(
                """
                SELECT v.version_id, v.game_id, v.kind, v.region, v.rev, v.flags, v.note, v.nointro_name, v.base_version_id, b.region AS base_region
                FROM catalog.game_version v LEFT JOIN catalog.game_version b ON b.version_id=v.base_version_id
                WHERE v.version_id IN (${versionIds.joinToString(",")})
                """.trimIndent(),
            ) {
                VersionInfo(
                    versionId = it.getLong("version_id"),
                    gameId = it.getLong("game_id"),
                    kind = it.getString("kind"),
                    region = it.getString("region"),
                    rev = it.getInt("rev"),
                    flags = it.getString("flags"),
                    note = it.getString("note"),
                    nointro = it.getString("nointro_name"),
                    baseVersionId = it.getLongOrNull("base_version_id"),
                    baseRegion = it.getStringOrNull("base_region"),
                )
            }.associateBy { it.versionId }
            // When the catalog returned nothing, the language query is skipped. This includes the
            // cases where query turned a missing catalog or a SQLite error into an empty list.
            if (base.isEmpty()) {
                base
            } else {
                // Languages arrive one row per version and language pair. They are folded into a
                // set per version id, then ordered by LanguageOrder, and a version with no
                // language rows gets an empty set.
                val languages = query("SELECT version_id, language FROM catalog.version_language WHERE version_id IN (${versionIds.joinToString(",")})") {
                    it.getLong("version_id") to it.getString("language")
                }.groupBy({ it.first }, { it.second }).mapValues { (_, values) -> values.toSet() }
                base.mapValues { (id, info) -> info.copy(languages = LanguageOrder.sort(languages[id].orEmpty())) }
            }
        }
        // All corrections are loaded once and looked up per file in the loop below.
        val corrections = database.userCorrections.all()
        val entries = buildMap(groups.size) {
            groups.forEach { (romFileId, locations) ->
            val first = locations.first()
            // Identification is null only for files with no identification_result row.
            val identification = if (first.outcome != null) {
                Identification(
                    kind = first.outcome,
                    gameId = first.gameId,
                    pending = first.pending,
                    pendingReason = first.pendingReason,
                    inferredLanguages = first.inferredLanguage,
                )
            } else null
            // A "版本" file whose version id is absent from versionInfo gets a null version, so the
            // resolver receives null game id, kind and base.
            val version = if (first.outcome == "版本") versionInfo[first.versionId] else null
            val info = NameResolver.resolveInfo(
                identification,
                corrections[romFileId],
                version?.gameId,
                version?.kind,
                version?.languages.orEmpty(),
                version?.baseVersionId,
            )
            // Locations are sorted by status string, and the stable sort keeps location_id order
            // among equal statuses.
            put(romFileId, GameEntry(
                romFileId = romFileId,
                locations = locations.sortedWith(compareBy { it.status }),
                sha1 = first.sha1,
                size = first.size,
                identification = identification,
                version = version,
                info = info,
                candidateGameIds = first.candidateGameIds,
            ))
            }
        }
        return RomRegistry(entries)
    }

    /**
     * Saving always clears superseded. A correction with no game, version, title, language or
     * note, and not excluded, carries nothing, so the stored row for that file is deleted instead
     * of written. findCorrection applies the same emptiness test when reading.
     */
    fun saveCorrection(correction: UserCorrection) {
        val row = correction.copy(superseded = false)
        val hasValues = !(row.gameId == null && !row.excluded && row.versionId == null &&
            row.title == null && row.language == null && row.note == null)
        if (hasValues) {
            database.userCorrections.put(row)
        } else {
            database.userCorrections.db.delete("user_correction", "rom_file_id = ?", arrayOf(correction.romFileId.toString()))
        }
    }

    /**
     * Maps a play session back to a library entry by the session's size and sha1. It returns the
     * entry's display key and its "rom:<id>" form, or null when the session, its size, the file or
     * the entry is missing. The entry is built through loadGames with a single id, so it gets the
     * same filtering as the full list.
     */
    fun findSessionGame(sessionId: String): Pair<String, String>? {
        val session = database.playSessions.find(sessionId) ?: return null
        val size = session.size ?: return null
        val sha1 = session.sha1
        val file = database.library.findBySha1(size, sha1) ?: return null
        val entry = loadGames(setOf(file.romFileId)).entries[file.romFileId] ?: return null
        return displayKey(entry) to "rom:${file.romFileId}"
    }

    /**
     * Returns whether the global mapping applies, together with the parsed mapping. An id that
     * isn't "rom:<number>" gets the built-in default, marked global. For a file, a blank or "*"
     * override falls back to the global setting, and a blank or "*" global setting falls back to
     * the built-in default.
     */
    fun loadKeymap(romId: String): KeymapState {
        val defaultMapping =
            "19=up,20=down,21=left,22=right,96=a,97=b,108=start,109=select,102=l,103=r,99=turbo_a,100=turbo_b,104=turbo_l,105=turbo_r,100+select=quick_save,99+select=quick_load,103+select=fast_forward,102+select=rewind"
        val root = romFileIdOf(romId) ?: return KeymapState(true, ButtonMapping.parse(defaultMapping))
        val overrideMapping = database.appSettings.getOverride(KeymapGroup, root)
        val isGlobal = overrideMapping.isNullOrBlank() || overrideMapping == "*"
        val mapping = if (isGlobal) {
            database.appSettings.getGlobalSetting(KeymapGroup)
                .takeIf { !it.isNullOrBlank() && it != "*" } ?: defaultMapping
        } else overrideMapping
        return KeymapState(isGlobal, ButtonMapping.parse(mapping))
    }

    /**
     * Returns true only when the stored override actually changed. It returns false for an
     * unparseable id, an unknown file, a key missing from settingKeyMap, or a value or group that
     * SettingsMeta can't map. It also returns false when the override already equals the stored
     * key.
     */
    fun setSetting(romId: String, key: String, value: String): Boolean {
        val file = romFileIdOf(romId) ?: return false
        database.library.findRomFile(file) ?: return false
        val groupName = settingKeyMap[key] ?: return false
        val storedKey = SettingsMeta.storedKey(groupName, value) ?: return false
        val displayKey = SettingsMeta.displayKey(groupName) ?: return false
        if (database.appSettings.getOverride(displayKey, file) == storedKey) return false
        database.appSettings.putOverride(file, displayKey, storedKey)
        return true
    }

    /**
     * Returns false when no override exists, so the delete runs only for an existing row. Unlike
     * setSetting, the rom file itself isn't looked up.
     */
    fun clearSetting(romId: String, key: String): Boolean {
        val file = romFileIdOf(romId) ?: return false
        val groupName = settingKeyMap[key] ?: return false
        val displayKey = SettingsMeta.displayKey(groupName) ?: return false
        database.appSettings.getOverride(displayKey, file) ?: return false
        database.appSettings.deleteOverride(displayKey, file)
        return true
    }

    /**
     * Moves favorite status when a file's game changes from currentGameId to nextGameId. Either id
     * may be null, in which case the favorite is tracked by rom file instead of by game. An
     * unchanged game id, or null to null, returns early.
     */
    fun updateFavorite(registry: RomRegistry, entry: GameEntry, nextGameId: Long?) {
        val currentGameId = entry.info.gameId
        // Counts the registry entries sharing the current game, this one included. The count is 1
        // when there is no current game.
        val duplicateCount = if (currentGameId != null) registry.entries.values.count { it.info.gameId == currentGameId } else 1
        if (currentGameId != null && nextGameId != null && currentGameId == nextGameId) return
        if (currentGameId == null && nextGameId == null) return

        val favoriteGameIds = database.library.listFavoriteGameIds().toSet()
        val favoriteFileIds = database.library.listFavoriteRomFileIds().toSet()
        val originalFavorite = if (currentGameId == null) entry.romFileId in favoriteFileIds else currentGameId in favoriteGameIds
        val targetFavorite = if (nextGameId == null) entry.romFileId in favoriteFileIds else nextGameId in favoriteGameIds

        // Other files still belong to the current game, so its favorite stays as it is.
        val keepOriginal = currentGameId != null && duplicateCount > 1
        // Without other files sharing the old game, the old target is always cleared.
        val originalValue = if (keepOriginal) originalFavorite else false
        // Both updateFavoriteEntry calls test against the sets read above, not against the state
        // left by the first call.
        updateFavoriteEntry(currentGameId, entry.romFileId, originalValue, favoriteGameIds, favoriteFileIds)

        // With a shared old game, the new target keeps its own status. Otherwise the favorite
        // carries over. For example, a favorite file with no game that moves to unfavorited game 5
        // clears the file favorite and marks game 5.
        val finalFavorite = if (keepOriginal) targetFavorite else originalFavorite || targetFavorite
        updateFavoriteEntry(nextGameId, entry.romFileId, finalFavorite, favoriteGameIds, favoriteFileIds)
    }

    /**
     * Returns null for a superseded correction. It also returns null for one with every field
     * empty and not excluded, the same emptiness rule that saveCorrection uses.
     */
    fun findCorrection(romFileId: Long): UserCorrection? =
        database.userCorrections.find(romFileId)?.takeIf {
            !it.superseded && !(it.gameId == null && !it.excluded && it.versionId == null &&
                it.title == null && it.language == null && it.note == null)
        }

    /**
     * The blank correction has every nullable field null and both flags false, which is the shape
     * saveCorrection deletes instead of storing.
     */
    fun correctionOrBlank(romFileId: Long): UserCorrection =
        findCorrection(romFileId) ?: UserCorrection(romFileId, null, false, null, null, null, null, false)

    /**
     * Returns the id itself if the game exists. Otherwise it follows id_redirect rows for game
     * entities to a live game. It returns null when there is no catalog or no redirect, or when
     * the chain ends on a missing game.
     */
    fun resolveGameId(gameId: Long): Long? {
        if (database.catalog == null) return null
        if (gameExists(gameId)) return gameId
        val redirects = query("SELECT old_id, new_id FROM catalog.id_redirect WHERE entity = '游戏' OR entity = 'game'") {
            it.getLong("old_id") to it.getLong("new_id")
        }.toMap()
        // Follow the redirect chain, stopping on cycles.
        val visited = ArrayList<Long>()
        var current = gameId
        // With redirects 1→2 and 2→3, starting from 1 ends at 3. With 1→2 and 2→1, the loop stops
        // back at 1, and the method returns null because current equals gameId.
        while (redirects.containsKey(current) && current !in visited) {
            visited.add(current)
            current = redirects.getValue(current)
        }
        return if (current != gameId && gameExists(current)) current else null
    }

    /**
     * A SQLite error, such as a missing catalog table, counts as the game not existing.
     */
    fun gameExists(gameId: Long): Boolean {
        if (database.catalog == null) return false
        return try {
            database.database.first("SELECT game_id FROM catalog.game WHERE game_id = ?") { it.bindLong(1, gameId) } != null
        } catch (e: SQLiteException) {
            false
        }
    }

    /**
     * Adds or removes a single favorite, only when the desired state differs from the passed sets.
     * The favorite is keyed by rom file when gameId is null and by game otherwise.
     */
    fun updateFavoriteEntry(
        gameId: Long?,
        romFileId: Long,
        shouldBeFavorite: Boolean,
        favoriteGameIds: Set<Long>,
        favoriteFileIds: Set<Long>,
    ) {
        if (gameId == null) {
            val isFavorite = romFileId in favoriteFileIds
            if (shouldBeFavorite && !isFavorite) database.library.addFavoriteRomFile(romFileId)
            if (!shouldBeFavorite && isFavorite) database.library.deleteFavoritesByRomFile(romFileId)
        } else {
            val isFavorite = gameId in favoriteGameIds
            if (shouldBeFavorite && !isFavorite) database.library.addFavoriteGame(gameId)
            if (!shouldBeFavorite && isFavorite) database.library.db.delete("favorite", "game_id = ?", arrayOf(gameId.toString()))
        }
    }

    /**
     * All catalog reads go through this method. A missing catalog or any SQLiteException gives an
     * empty list.
     */
    fun <T> query(
        sql: String,
        mapper: (app.data.CursorRow) -> T,
    ): List<T> {
        if (database.catalog == null) return emptyList()
        return try {
            database.database.list(sql, mapper = mapper)
        } catch (e: SQLiteException) {
            emptyList()
        }
    }

    // RomAction asks these of the library itself.
    fun displayKey(entry: GameEntry): String = Companion.displayKey(entry)

    fun resolveTargetId(entry: GameEntry): Long? = Companion.resolveTargetId(entry)

    /** Rows read by one of RowMapper2's cursor kinds, under the same guard as [query]. */
    fun resolveRedirect(gameId: Long): Long? = resolveGameId(gameId)

    fun loadKeyMap(romId: String): KeymapState = loadKeymap(romId)

    fun loadIndexedGames(fileIds: Set<Long>?): RomRegistry = loadGames(fileIds)

    /**
     * Adapts a RowMapper2, which reads the raw cursor, to the row-based query, keeping the same
     * catalog and error guard.
     */
    fun <T> query(sql: String, mapper: RowMapper2<T>): List<T> = query(sql) { mapper(it.cursor) }

    companion object {
        private const val KeymapGroup = "按键映射表"

        /**
         * Ranks version kinds for compareRows. An unlisted kind ranks after all of them, at the
         * map's size of 5.
         */
        val versionKindOrder = mapOf(
            "官方版本" to 0,
            "翻译版本" to 1,
            "改版" to 2,
            "疑似改版" to 3,
            "未识别" to 4,
        )

        // Public setting keys paired with their internal group names.
        val settingKeys = listOf(
            "picture" to "picture",
            "gba_color" to "color",
            "frame_blend" to "frame_blend",
            "scale" to "scale",
            "overlay" to "overlay",
            "fast_forward" to "fast_forward",
            "rewind" to "rewind",
            "run_ahead" to "run_ahead",
            "turbo" to "turbo",
            "select_release" to "select_release",
            "fps" to "fps",
            "fps_position" to "fps_position",
            "rumble" to "rumble",
            "motion_sensitivity" to "motion_sensitivity",
        )

        /**
         * setSetting and clearSetting use this map to look up a public key's group name, and both
         * return false for a key not listed.
         */
        val settingKeyMap = settingKeys.toMap()

        /**
         * Order of a cartridge's rom rows on its detail page: official versions before
         * translations and hacks, the game's preferred region first, newest revision first.
         */
        fun compareRows(left: DetailRomRow, right: DetailRomRow): Int = compareValuesBy(left, right,
            { versionKindOrder[it.kind] ?: versionKindOrder.size }, { it.region != it.preferredRegion },
            { -it.rev }, { it.filename }, { it.id })

        fun emulatorSetting(settings: ComposedSettings, emulatorKey: String, global: Boolean): String =
            RomIds.emulatorSetting(settings, emulatorKey, global)

        /**
         * Lists the allowed values for each public setting key, exposed through settingOptions.
         */
        val settingChoices = mapOf(
            "picture" to listOf("sharp", "soft", "lcd3x", "retro-v2", "lcd-grid-v2", "dot"),
            "frame_blend" to listOf("off", "on"),
            "run_ahead" to listOf("off", "1", "2"),
            "gba_color" to listOf("off", "on"),
            "scale" to listOf("fit", "integer", "fullscreen"),
            "overlay" to listOf("off", "on"),
            "select_release" to listOf("off", "on"),
            "turbo" to listOf("slow", "mid", "fast"),
            "fast_forward" to listOf("2", "3", "4"),
            "rewind" to listOf("on", "off"),
            "fps" to listOf("off", "on"),
            "fps_position" to listOf("top_left", "top_right", "bottom_left", "bottom_right"),
            "rumble" to listOf("off", "on"),
            "motion_sensitivity" to listOf("low", "mid", "high"),
        )

        val settingOptions: Map<String, List<String>> get() = settingChoices

        // RomAction's parse is RomIds' ("rom:" optional), as CommandTask's keymap binding parses.
        fun parseRomId(id: String): Long? = RomIds.parseRomId(id)

        // ShowcaseTask's names for the display key and the identified game.
        fun displayId(entry: GameEntry): String = displayKey(entry)

        /**
         * Returns the same result as resolveTargetId.
         */
        fun identifiedGameId(entry: GameEntry): Long? = resolveTargetId(entry)

        /**
         * Only the prefixed form parses. "rom:12" gives 12, while "12", "game:12" and "rom:x" all
         * give null.
         */
        fun romFileIdOf(romId: String): Long? =
            if (romId.startsWith("rom:")) romId.removePrefix("rom:").toLongOrNull() else null

        /**
         * Entries with a resolved game share the key "game:<id>", so several files of one game
         * collapse to a single key. Unresolved files keep "rom:<id>".
         */
        fun displayKey(entry: GameEntry): String {
            val gameId = entry.info.gameId
            return if (gameId == null) "rom:${entry.romFileId}" else "game:$gameId"
        }

        /**
         * Uses the raw identification, not the corrected info. A "版本" entry takes the catalog
         * version's game, a "游戏" entry takes its own game id, and anything else gives null.
         */
        fun resolveTargetId(entry: GameEntry): Long? {
            val identification = entry.identification
            return when (identification?.kind) {
                "版本" -> entry.version?.gameId
                "游戏" -> identification?.gameId
                else -> null
            }
        }
    }
}
