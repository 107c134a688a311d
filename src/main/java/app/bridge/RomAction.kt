/*
 * Runs one of several library and bridge actions for a single id string, chosen by the numeric
 * kind given at construction. Each call to invoke casts its argument to the receiver that kind
 * needs: RomLibrary, Shelf, RomLibrary2, LibraryDatabase, CustomCheat, StatementBinder, String or
 * Pair. It then reads or writes the library database, catalog and setting tables. Several kinds
 * return hand-built JSON strings, such as detail rows, version choices, settings, key maps and
 * snapshot status. Others return a Boolean or Unit. Apart from romId and kind, nothing is kept
 * between calls, so every invocation stands alone.
 */
package app.bridge

import android.database.sqlite.SQLiteDoneException
import android.database.sqlite.SQLiteException
import app.files.FileOpsFunction
import app.lorbetix.CustomCheat
import app.library.CancelResult
import app.library.CoreOptions
import app.library.createBackupFile
import app.library.libraryDbFile
import app.library.openAndCheck
import app.library.DatabaseRestorer
import app.library.DetailCandidate
import app.library.DetailLocation
import app.library.DetailRomRow
import app.library.DetailSettingItem
import app.library.FailureResult
import app.library.FileNames
import app.library.Flags
import app.library.PlacedName as GameNames
import app.library.LibraryDatabase
import app.library.LibraryStore
import app.library.Shelf as LibraryView
import app.bridge.ResumeStatus as PlayFacts
import app.library.ProblemStatus
import app.library.ProductCodes
import app.library.ReadRecord as ResumeRecord
import app.cheats.StartupMode as RetryPolicy
import app.library.RomLibrary
import app.library.RomLibrary2
import app.library.CodeResult as SchemaFound
import app.library.CodeCountResult as SchemaTooNew
import app.library.NameResult as SchemaUnreadable
import app.library.StatementBinder
import app.library.TitleSorter
import app.library.DetailVersionChoice
import app.library.RowMapper2
import app.library.getNullableString
import app.library.librarySchema
import app.library.computeTotals as mergePlayStats
import app.library.PackUtils.parseGameOrRomId
import app.library.queryList
import app.library.PackageHelpers.parseTagList as splitFlags
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Arrays
import java.util.zip.CRC32
import java.util.zip.DataFormatException
import java.util.zip.Inflater
import app.library.PlatformStamps

// Bridge callbacks bound to one id string (ROM, cartridge, tab, backup or session id); [kind] selects the action.
class RomAction(val romId: String, val kind: Int) : (Any?) -> Any? {
  /**
   * The argument's runtime type must match the kind, because every branch casts it unchecked and a
   * mismatch throws ClassCastException. Any kind above 18 falls into the last branch, which
   * compares pair.first with romId just as kind 18 does.
   */
  override fun invoke(app: Any?): Any? = when (kind) {
    // Kind 0 removes a user correction for a ROM and reports with true or false whether anything
    // was removed.
    0 -> {
      val library = app as RomLibrary
      val db = library.database
      val raw = RomLibrary.parseRomId(romId)
      // An id that parseRomId cannot read yields false without touching the database.
      if (raw != null) {
        val cheats = db.cheatsCache
        val correction = cheats.findUserCorrection(raw)
        // The correction must exist, not be superseded, and set at least one field; an empty or
        // superseded correction returns false.
        if (correction != null && !correction.superseded &&
          (correction.gameId != null || correction.unassigned ||
            correction.language != null ||
            correction.kind != null ||
            correction.baseVersionId != null ||
            correction.acceptedGameId != null)
        ) {
          // Loading with null applies no ROM filter, and the entry is then looked up by the
          // correction's romFileId.
          val games = library.loadGames(null)
          val entry = games.store[correction.romFileId]
          if (entry != null) {
            val targetId = library.resolveTargetId(entry)
            val oldKey = library.displayKey(entry)
            val romFileId = entry.romFileId
            // The key is built in the same "rom:"/"game:" form that displayKey returns. For
            // example, targetId 42 gives "game:42" and a null target with romFileId 7 gives
            // "rom:7". A mismatch makes updateFavorite run before the correction rows are deleted.
            val newKey = if (targetId == null) "rom:$romFileId" else "game:$targetId"
            if (oldKey != newKey) library.updateFavorite(games, entry, targetId)
            cheats.database.delete("user_correction", "rom_file_id = ?",
              arrayOf(romFileId.toString()))
            val persisted = cheats.findIdentificationResult(romFileId)
            // A persisted identification result is dropped only when its match method is the same
            // string that kind 2 treats as a filename guess, so results found any other way
            // survive.
            if (persisted != null && persisted.matchMethod == "按文件名推测") {
              cheats.database.delete("identification_result", "rom_file_id = ?", arrayOf(romFileId.toString()))
            }
            true
          } else {
            false
          }
        } else {
          false
        }
      } else {
        false
      }
    }
    // Kind 1 deletes the per-ROM key-mapping override stored under the same name that kind 4
    // writes; an unreadable id does nothing.
    1 -> {
      val library = app as RomLibrary
      RomLibrary.parseRomId(romId)?.let { library.database.syncTracker.deleteOverride("按键映射表", it) }
      Unit
    }
    // Kind 2 returns a JSON array of DetailRomRow objects, one for each ROM file shown under a
    // "rom:N" or "game:N" id.
    2 -> { val library = app as RomLibrary
          val gameOrRom = parseGameOrRomId(romId)
          // An id that parseGameOrRomId rejects produces "[]".
          val rows = if (gameOrRom == null) {
            emptyList()
          } else {
            val db = library.database
            // This set limits which ROMs loadGames reads. Null means no limit, and that is used
            // for a game id when no catalog is attached, because the query below joins catalog
            // tables.
            val locationRomIds: Set<Long>? =
              if (gameOrRom.first == "rom") {
                setOf(gameOrRom.second)
              } else if (db.catalogSource == null) {
                null
              } else {
                val targetIds = setOf(gameOrRom.second)
                if (targetIds.isEmpty()) {
                  emptySet()
                } else {
                  // The CASE works out each file's effective game in priority order. An active
                  // correction marked unassigned gives NULL. An active correction's game_id comes
                  // next, then the catalog version's game for a version outcome, then the
                  // identified game. Files identified as non-games are excluded.
                  db.database
                    .queryList("""
            |            SELECT DISTINCT fl.rom_file_id
            |            FROM file_location fl
            |            LEFT JOIN identification_result ir ON ir.rom_file_id = fl.rom_file_id
            |            LEFT JOIN user_correction uc ON uc.rom_file_id = fl.rom_file_id
            |            LEFT JOIN catalog.game_version v ON ir.outcome = '版本' AND v.version_id = ir.version_id
            |            WHERE fl.rom_file_id IS NOT NULL AND (ir.outcome IS NULL OR ir.outcome != '非游戏') AND (
            |CASE
            |    WHEN uc.rom_file_id IS NOT NULL AND uc.superseded = 0 AND uc.unassigned = 1 THEN NULL
            |    WHEN uc.rom_file_id IS NOT NULL AND uc.superseded = 0 AND uc.game_id IS NOT NULL THEN uc.game_id
            |    WHEN ir.outcome = '版本' THEN v.game_id
            |    WHEN ir.outcome = '游戏' THEN ir.game_id
            |    ELSE NULL
            |END
            |) IN (${targetIds.joinToString(",")})
            |            """.trimMargin(), null) { c -> c.getLong(0) }
                    .toSet()
                }
              }
            val entries = library.loadGames(locationRomIds)
            // Only entries whose displayKey equals the requested id in the same "first:second"
            // form, for example "game:42", are kept.
            val matched = entries.store.values.filter { library.displayKey(it) == "${gameOrRom.first}:${gameOrRom.second}" }
            if (matched.isEmpty()) {
              emptyList()
            } else {
              val cheats = db.cheatsCache
              // Every game id whose name is needed goes into one ordered set: candidates, the
              // filename-guessed game and the user's catalog game. Duplicates are then fetched
              // only once.
              val nameIds = LinkedHashSet<Long>()
              for (entry in matched) {
                nameIds.addAll(entry.candidateIds)
                cheats.findFilenameGameId(entry.romFileId)?.let { nameIds.add(it) }
                entry.decision.catalogUserGameId?.let { nameIds.add(it) }
              }
              val names = if (nameIds.isEmpty()) {
                emptyMap()
              } else {
                // The columns are passed to the name record in the order display_name_zh,
                // display_name_en, display_name, and later read back as zh, en and raw.
                library.query("""
            SELECT game_id, display_name, display_name_zh, display_name_en
            FROM catalog.game WHERE game_id IN (${nameIds.joinToString(",")})
            """.trimIndent()) { c -> c.getLong(0) to GameNames(c.getString(2), c.getString(3), c.getString(1)) }
                  .toMap()
              }
              val gameIds = matched.mapNotNull { it.decision.gameId }.toSet()
              // An empty id set skips the query, because the IN list would otherwise be empty.
              val regionMap = if (gameIds.isEmpty()) {
                emptyMap()
              } else {
                library.query("SELECT game_id, preferred_region FROM catalog.game WHERE game_id IN (${gameIds.joinToString(",")})") { c ->
                  c.getLong(0) to c.getString(1)
                }.toMap()
              }
              // Each matched entry becomes one row. After mapping, rows are sorted with
              // compareRows and only the first row is flagged as default, and only when it is not
              // unavailable.
              matched.map { entry ->
                val available = entry.locations.filter { it.status == "可用" }
                // The primary location is the alphabetically first available one by name, falling
                // back to the first of all locations. minBy throws on an empty list, so every
                // entry must carry at least one location.
                val primary = available.minByOrNull { it.name } ?: entry.locations.minBy { it.name }
                val decision = entry.decision
                val gameId = decision.gameId
                // Version details are used only when the identification outcome is the version
                // outcome and a game was decided; otherwise version-derived fields fall back to
                // empty or zero.
                val version = if (entry.source?.outcome == "版本" && gameId != null) entry.version else null
                val sha1 = entry.sha1
                val settingsCache = db.settingsCache
                // Play statistics are keyed by the file's sha1, merging session records with the
                // stored totals.
                val playStats = mergePlayStats(settingsCache.playSessions(sha1), settingsCache.playTotals(sha1))
                val lastPlayedAt = playStats.lastPlayedAt ?: 0L
                val displayZh: String? = decision.catalogUserGameId?.let { names[it]?.zh }
                val displayEn: String? = decision.catalogUserGameId?.let { names[it]?.en }
                // The display name is zh when it is non-empty, otherwise en when non-empty,
                // otherwise the raw name, otherwise "".
                val displayName = displayZh?.takeIf { it.isNotEmpty() } ?: displayEn?.takeIf { it.isNotEmpty() } ?: (decision.catalogUserGameId?.let { names[it]?.raw } ?: "")
                val romFileId = entry.romFileId
                val baseVersionId = decision.baseVersionId
                // When the decision's base version differs from the version's own base, that base
                // version's region is read from the catalog. When they match, for example 5 and 5,
                // the cached baseRegion is reused. A null decision base gives null.
                val catalogRegion =
                  if (baseVersionId != version?.baseVersionId) {
                    baseVersionId?.let { id ->
                      library.query("SELECT region FROM catalog.game_version WHERE version_id=$id") { c -> c.getString(0) }.firstOrNull()
                    }
                  } else {
                    version?.baseRegion
                  }
                val kind = decision.kind
                // Translated and modified kinds report the base version's region, and every other
                // kind reports the version's own region.
                val resolvedRegion = if (kind == "翻译版本" || kind == "改版") catalogRegion else version?.region
                // Flags are listed only for a known version, and never for the
                // suspected-modification kind.
                val resolvedFlags = if (version != null && kind != "疑似改版") splitFlags(version.flags) else emptyList()
                // Candidates without a fetched name are dropped, and a candidate's display text
                // falls back to the raw name when zh is empty.
                val candidates = entry.candidateIds.mapNotNull { cid -> names[cid]?.let { n2 -> DetailCandidate("game:$cid", n2.zh, n2.en, n2.zh.ifEmpty { n2.raw }) } }
                val locations = entry.locations.map { DetailLocation(it.name, it.folder, it.status == "可用") }
                // Count only the per-ROM overrides that belong to known core options.
                val overrideKeys = CoreOptions.keys.mapNotNull { CoreOptions.storageKey(it) }.toSet()
                // Overrides are counted against the storage keys of known options, so stored keys
                // for any other purpose do not raise overrideCount.
                val overrides = db.syncTracker.getOverrides(romFileId)
                val overrideCount = overrides.count { it.key in overrideKeys }
                val catalogUpdated = decision.catalogUpdated
                // A filename guess is reported only while the user has made no changes; any user
                // change hides it.
                val guessedByFilename =
                  if (!decision.hasUserChanges) {
                    cheats.findIdentificationResult(romFileId)?.matchMethod == "按文件名推测"
                  } else {
                    false
                  }
                // Both filename names fall back to raw when the language name is empty, and to ""
                // when no filename game or name exists.
                val filenameZh = cheats.findFilenameGameId(romFileId)?.let { id ->
                  names[id]?.zh?.let { zh -> if (zh.isEmpty()) names[id]?.raw ?: "" else zh }
                } ?: ""
                val filenameEn = cheats.findFilenameGameId(romFileId)?.let { id ->
                  names[id]?.en?.let { en -> if (en.isEmpty()) names[id]?.raw ?: "" else en }
                } ?: ""
                // Arguments are positional and must follow DetailRomRow's declaration order.
                // lastPlayedAt is passed both in milliseconds and as whole seconds, and isDefault
                // starts false until the post-sort step sets it.
                DetailRomRow(
                  "rom:$romFileId",
                  primary.name,
                  kind,
                  version?.region ?: "",
                  decision.languages,
                  decision.languageInferred,
                  (version?.rev ?: 0),
                  version?.note ?: "",
                  resolvedFlags,
                  decision.pending,
                  decision.pendingReasonCode ?: "",
                  candidates,
                  available.isEmpty(),
                  entry.locations.size,
                  available.size,
                  locations,
                  overrideCount,
                  catalogUpdated,
                  if (catalogUpdated) displayName else "",
                  playStats.playTimeMs,
                  if (lastPlayedAt > 0L) lastPlayedAt else 0L,
                  if (lastPlayedAt > 0L) lastPlayedAt / 1000 else 0L,
                  playStats.lastEndedMethod ?: "",
                  false,
                  entry.size,
                  primary.folder,
                  decision.suspected,
                  decision.hasUserChanges,
                  baseVersionId?.toString() ?: "",
                  gameId?.let { regionMap[it] } ?: "",
                  guessedByFilename,
                  filenameZh,
                  filenameEn,
                  resolvedRegion ?: ""
                )
              }.sortedWith(Comparator { left, right -> RomLibrary.compareRows(left, right) }).mapIndexed { index, row -> row.copy(isDefault = index == 0 && !row.unavailable) }
            }
          }
          // Rows are joined into a JSON array by hand, with FileOpsFunction(1) appending each row
          // after a separating comma.
          val listBuilder = StringBuilder()
          listBuilder.append('[')
          for (i in 0 until rows.size) {
            if (i > 0) listBuilder.append(',')
            FileOpsFunction(1).invoke(listBuilder, rows[i])
          }
          listBuilder.append(']'); listBuilder.toString()
    }
    // Kind 3 saves the tab id as a global setting under the view's tabKey, but only when
    // TitleSorter.validTabs contains it; other ids are ignored.
    3 -> {
      val view = app as LibraryView
      if (romId in TitleSorter.validTabs) view.database.syncTracker.putGlobalSetting(view.tabKey, romId)
      Unit
    }
    // Kind 4 writes a fixed default key mapping as a per-ROM override. The value is a
    // comma-separated list of input=action pairs, with combinations joined by "+".
    4 -> {
      val library = app as RomLibrary
      RomLibrary.parseRomId(romId)?.let { raw ->
        val db = library.database
        // The override is written only when the id resolves to a cartridge ROM file.
        if (db.catalogCache.findCartridgeRomFile(raw) != null) {
          db.syncTracker.setOverride(raw, "按键映射表",
            "19=up,20=down,21=left,22=right,96=a,97=b,108=start,109=select,102=l,103=r,99=turbo_a,100=turbo_b,104=turbo_l,105=turbo_r,100+select=quick_save,99+select=quick_load,103+select=fast_forward,102+select=rewind")
        }
      }
      Unit
    }
    // Kind 5 merges the global settings with this ROM's overrides and returns the resulting scale.
    // An unreadable id uses no overrides, so the global value applies.
    5 -> { val library = app as RomLibrary
          val raw = RomLibrary.parseRomId(romId)
          val syncTracker = library.database.syncTracker
          val settings = CoreOptions.buildSettings(
            syncTracker.getAllGlobalSettings(),
            raw?.let { syncTracker.getOverrides(it) } ?: emptyMap()
          )
          settings.scale
    }
    // Kind 6 returns one shelf row as JSON, or "{}" when no row matches. It limits loading the
    // same way kind 2 does.
    6 -> { val view = app as LibraryView
          val gameOrRom = parseGameOrRomId(romId)
          val row = gameOrRom?.let {
            val raw = if (it.first == "rom") {
              view.loadRows(setOf(it.second))
            } else if (view.database.catalogSource == null) {
              view.loadRows()
            } else {
              val gameId = it.second
              val ids = view.gameLookup.romIdsForGames(setOf(gameId))
              view.loadRows(ids)
            }
            // The match is exact string equality with romId, so the id must be in the same form as
            // the row ids.
            val hit = raw.firstOrNull { r -> r.id == romId }
            if (hit == null) {
              null
            } else {
              // If mergePlay returns nothing, the unmerged row is used. mergeRepo is applied only
              // while the view's filter is non-empty.
              val play = view.mergePlay(listOf(hit)).firstOrNull() ?: hit
              val filter = view.filter
              if (filter.isEmpty()) play else view.mergeRepo(play, filter)
            }
          }
          val options = view.displayOptions()
          if (row === null) "{}" else JsonCodec.gameToJson(row, options)
    }
    // Kind 7 returns a JSON array of the official catalog versions of the target game, ordered by
    // version_id.
    7 -> {
              val library = app as RomLibrary
                val gameOrRom = parseGameOrRomId(romId)
                // A game id is passed through resolveRedirect directly, while any other id is
                // resolved through its loaded record's decided game; a missing record or undecided
                // game leaves no target.
                val target = if (gameOrRom != null && gameOrRom.first == "game") {
                  library.resolveRedirect(gameOrRom.second)
                } else {
                  val entry = library.loadGames(null).getRecord(romId)
                  if (entry == null) null else entry.decision.gameId?.let { library.resolveRedirect(it) }
                }
                // Without a target the result is "[]".
                val rows = if (target != null) {
                  library.query("""
            SELECT version_id, region, rev, note, nointro_name
            FROM catalog.game_version
            WHERE game_id = $target AND kind = '官方版本'
            ORDER BY version_id
            """.trimIndent(), RowMapper2<DetailVersionChoice>(9))
                } else {
                  emptyList()
                }
                val variantsBuilder = StringBuilder()
                variantsBuilder.append('[')
                for (i in 0 until rows.size) {
                  if (i > 0) variantsBuilder.append(',')
                  FileOpsFunction(2).invoke(variantsBuilder, rows[i])
                }
                variantsBuilder.append(']'); variantsBuilder.toString()
    }
    // Kind 8 restores the library database from the backup whose file name equals romId, then
    // rescans and returns the scan's ok flag.
    8 -> {
        val lib = app as RomLibrary2
          val directory = lib.directory
          // The backup is found by exact file name among the directory's listed backups. A missing
          // or unusable backup skips the restore and only rescans.
          val backup = LibraryStore.listBackups(directory)
            .firstOrNull { it.file.name == romId }
          val scan =
            if (backup != null && backup.usable) {
              // The open database is closed before any file is checked or replaced.
              lib.closeDatabase()
              val schema = librarySchema()
              val backupFile = backup.file
              val clock = lib.clock
              directory.mkdirs()
              val current = libraryDbFile(directory)
              val restored =
                if (backupFile.canonicalFile == current.canonicalFile) {
                  LibraryStore.startupProblem(schema, ProblemStatus.CANNOT_OPEN, null, "不能把当前数据库文件当作备份")
                } else {
                  val latest = schema.latestVersion
                  // openAndCheck sorts the backup into one of three cases: unreadable, newer than
                  // latestVersion, or holding a schema version.
                  when (val check = openAndCheck(backupFile, latest)) {
                    is SchemaUnreadable -> LibraryStore.startupProblem(schema, ProblemStatus.CANNOT_OPEN, null, check.name)
                    is SchemaTooNew -> {
                      val version = check.count
                      LibraryStore.startupProblem(schema, ProblemStatus.NEWER_THAN_APP, version,
                        "备份的数据库版本 $version，本应用最高支持 $latest")
                    }
                    is SchemaFound -> {
                      val version = check.code
                      // A version below 1 means the backup has no library schema version and is
                      // refused.
                      if (version < 1) {
                        LibraryStore.startupProblem(schema, ProblemStatus.CANNOT_OPEN, version, "备份没有游戏库的结构版本")
                      } else {
                        // When a current database exists, it is first moved aside into a
                        // "displaced" backup. After the restore, the library is reopened with the
                        // RETRY policy.
                        DatabaseRestorer.restoreDatabase(directory, backupFile,
                          if (current.exists()) createBackupFile(directory, "displaced", clock, "restore") else null)
                        LibraryStore.openLibrary(directory, schema, clock, RetryPolicy.RETRY, null, emptyList())
                      }
                    }
                    else -> throw NoWhenBranchMatchedException()
                  }
                }
              // A failure or a cancel result records its own field and clears the other; any other
              // result leaves both fields unchanged.
              when (restored) {
                is FailureResult -> {
                  lib.failure = restored.cause
                  lib.cancelReason = null
                }
                is CancelResult -> {
                  lib.cancelReason = restored.reason
                  lib.failure = null
                }
              }
              lib.scanRoms()
            } else {
              lib.scanRoms()
            }
          scan.ok
    }
    // Kind 9 returns the per-ROM emulator settings shown in the detail view as a JSON array.
    9 -> { val library = app as RomLibrary
          val raw = RomLibrary.parseRomId(romId)
          val database = library.database
          // An unreadable id or an id without a cartridge ROM file yields an empty list.
          val inputs =
            if (raw === null || database.catalogCache.findCartridgeRomFile(raw) == null) emptyList()
            else {
              val settingsTable = database.syncTracker
              val settings = CoreOptions.buildSettings(
                settingsTable.getAllGlobalSettings(), settingsTable.getOverrides(raw)
              )
              val cheats = database.cheatsCache
              // The product code comes from the ROM header evidence when present. Otherwise it is
              // the catalog game_code of the identified version, and it is null when no catalog is
              // attached or the query throws SQLiteException.
              val code = cheats
                .findHeaderEvidence(raw)?.gameCode
                ?: cheats
                  .findIdentificationResult(raw)?.versionId?.let { vid ->
                    if (database.catalogSource === null) {
                      null
                    } else {
                      try {
                        database.database
                          .rawQuery("SELECT game_code FROM catalog.game_version WHERE version_id = ?", arrayOf(vid.toString()))
                          .use { c -> if (c.moveToNext()) c.getNullableString("game_code") else null }
                      } catch (e: SQLiteException) {
                        null
                      }
                    }
                  }
              val trimmed = code?.trim() ?: ""
              // Only the first four characters, uppercased after trimming, are used. For example
              // "abcd12 " gives "ABCD", and anything shorter than four characters gives no flags
              // at all.
              val prefix = if (trimmed.length < 4) null else trimmed.take(4).uppercase()
              val flags = if (prefix == null) Flags(false, false, false, false, false) else Flags(ProductCodes.rumbleCodes.contains(prefix), ProductCodes.gyroCodes.contains(prefix), ProductCodes.tiltCodes.contains(prefix), ProductCodes.solarCodes.contains(prefix), ProductCodes.rtcCodes.contains(prefix))
              RomLibrary.settingKeys.mapNotNull { pair ->
                val ui: String = pair.first
                val key: String = pair.second
                // Rumble is hidden unless the code is a rumble code. Motion sensitivity is hidden
                // unless the code is a gyro or tilt code.
                if (ui == "rumble" && !flags.rumble || ui == "motion_sensitivity" && !(flags.gyro || flags.tilt)) {
                  null
                } else {
                  val value = RomLibrary.emulatorSetting(settings, key, true)
                  // A default value is reported only for keys this ROM overrides, and is ""
                  // otherwise. getValue throws if settingOptions lacks a UI name.
                  val default = if (settings.overridden.contains(key)) RomLibrary.emulatorSetting(settings, key, false) else ""
                  DetailSettingItem(ui, value, default, RomLibrary.settingOptions.getValue(ui))
                }
              }
            }
          // One stamp is built per call and shared by every item's JsonAppender.
          val options = PlatformStamps.buildStamp(database)
          val listBuilder = StringBuilder()
          listBuilder.append('[')
          for (i in 0 until inputs.size) {
            if (i > 0) listBuilder.append(',')
            JsonAppender(options, 0).invoke(listBuilder, inputs[i])
          }
          listBuilder.append(']'); listBuilder.toString()
    }
    // Kind 10 returns the key map as {"follow":bool,"bindings":{...}}, with each key and value
    // quoted by quoteJson. For example, follow true with binding a→b gives
    // {"follow":true,"bindings":{"a":"b"}}.
    10 -> { val library = app as RomLibrary
          val keymap = library.loadKeyMap(romId)
          val mapBuilder = StringBuilder("{\"follow\":")
          mapBuilder.append(if (keymap.follow) "true" else "false")
          mapBuilder.append(",\"bindings\":{")
          var firstEntry = true
          for ((key, value) in keymap.bindings) {
              if (!firstEntry) mapBuilder.append(',')
              mapBuilder.append(AppHelpers.quoteJson(key)).append(':').append(AppHelpers.quoteJson(value))
              firstEntry = false
          }
          mapBuilder.append("}}"); mapBuilder.toString()
    }
    11 -> buildSnapshotStatus(app as RomLibrary)
    // Kind 12 accepts the current identification as a user correction and returns true only when
    // it writes one.
    12 -> { val library = app as RomLibrary
          val entry = library.loadGames(null).getRecord(romId)
          if (entry == null) {
            false
          } else {
            val decision = entry.decision
            val gameId = decision.gameId
            if (gameId == null) {
              false
            } else {
              val romFileId = entry.romFileId
              // Nothing is written when the decision is not pending and the stored correction
              // already accepted this same game.
              val preservingAccepted = !decision.pending && library.findCorrection(romFileId)?.acceptedGameId == gameId
              if (preservingAccepted) {
                false
              } else {
                // The existing or blank correction is copied with gameId and acceptedGameId both
                // set to the decided game.
                library.saveCorrection(library.correctionOrBlank(romFileId).copy(gameId = gameId, acceptedGameId = gameId))
                true
              }
            }
          }
    }
    13 -> (app as CustomCheat).id == romId
    // Kind 14 removes the pending automatic-backup row for the session id held in romId.
    14 -> {
              (app as LibraryDatabase).database.delete("auto_backup_pending", "session_id = ?", arrayOf(romId))
              Unit
            }
    // Kind 15 does the same as kind 14 and also deletes the stored auto_backup_failure global
    // setting.
    15 -> {
              val writer = app as LibraryDatabase
              writer.database.delete("auto_backup_pending", "session_id = ?", arrayOf(romId))
              writer.syncTracker.deleteGlobalSetting("auto_backup_failure")
              Unit
            }
    // Kind 16 derives its search keys from romId, not from the passed string.
    16 -> buildSearchKeys(app as String)
    17 -> replaceRow(app as StatementBinder)
    18 -> matchesFirst(app as Pair<*, *>)
    else -> { val pair = app as Pair<*, *>
      pair.first == romId }
  }

  /**
   * A precomputed reading for the whole title wins. Otherwise two strings are built: one with each
   * ideograph fully transliterated and one with only its first character. For "A中" that gives
   * "A"+r and "A"+r[0]. Both strings are passed through sortKey.
   */
  private fun buildSearchKeys(source: String): List<String> {
    val map = TitleSorter.readingMap.value
    return map[romId] ?: run {
      val bopoBuilder = StringBuilder(); val latinBuilder = StringBuilder()
      for (ch in romId) {
        // CJK unified ideographs are transliterated; everything else is kept as is.
        if (ch.code in 0x4e00..0x9fff) {
          val r = TitleSorter.transliterateChar(ch)
          bopoBuilder.append(r)
          // An empty transliteration adds nothing to the initials string.
          if (r.isNotEmpty()) latinBuilder.append(r[0])
        } else {
          bopoBuilder.append(ch); latinBuilder.append(ch)
        }
      }
      listOf(TitleSorter.sortKey(bopoBuilder.toString()), TitleSorter.sortKey(latinBuilder.toString()))
    }
  }

  /**
   * Binds romId as the statement's next string parameter.
   */
  private fun replaceRow(statement: StatementBinder) { statement.bindString(romId) }

  private fun matchesFirst(pair: Pair<*, *>): Boolean { return (pair.first == romId) }

  /**
   * Reports the resume-file state for a ROM as JSON with present, readable, written_at, shot_path,
   * play_time_ms and unsettled. When the resume holds a valid screenshot, it also writes that
   * screenshot as a BMP into the cache.
   */
  private fun buildSnapshotStatus(library: RomLibrary): String {
          val raw = RomLibrary.parseRomId(romId)
          // row is a val assigned exactly once on each path through the labelled block below, so
          // every early exit must set it before return@r.
          val row: PlayFacts

          // Resume file: 84-byte little-endian header starting with "PMST" and guarded by a CRC32 of its first
          // 80 bytes, followed by the state data and a deflated 240x160 RGB565 screenshot.
          fun parseResume(bytes: ByteArray): ResumeRecord {
            // Anything shorter than the 84-byte header is treated as an unreadable header.
            if (bytes.size < 84) return ResumeRecord(false, 0L, null)
            val crc = CRC32()
            crc.update(bytes, 0, 80)
            // The stored CRC at offset 80 is widened to an unsigned long so it compares equal to
            // CRC32.value, which lies in 0..2^32-1.
            val stored = ByteBuffer.wrap(bytes, 80, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL
            if (crc.value != stored) return ResumeRecord(false, 0L, null)
            if (!Arrays.equals(bytes.copyOfRange(0, 4), "PMST".toByteArray(Charsets.US_ASCII))) return ResumeRecord(false, 0L, null)
            val hb = ByteBuffer.wrap(bytes, 0, 84).order(ByteOrder.LITTLE_ENDIAN)
            hb.position(4)
            // Only format 1 carries screenshot fields. Any other format reports a good header and
            // its timestamp without a shot.
            val format = hb.short.toInt() and 0xFFFF
            val writtenAt = ByteBuffer.wrap(bytes, 36, 8).order(ByteOrder.LITTLE_ENDIAN).long
            if (format != 0x01) return ResumeRecord(true, writtenAt, null)
            // From offset 52 the header holds uncompressed size, compressed size, one skipped int,
            // width, height, shot size, payload length and payload CRC. These end at offset 80,
            // just before the header CRC.
            hb.position(52)
            val uncompressedSize = hb.int
            val compressedSize = hb.int
            hb.int
            val width = hb.short.toInt() and 0xFFFF
            val height = hb.short.toInt() and 0xFFFF
            val shotSize = hb.int
            val payloadLength = hb.int
            val payloadCrc = hb.int.toLong() and 0xFFFFFFFFL
            if (uncompressedSize < 0 || compressedSize < 0 || payloadLength < 0) return ResumeRecord(true, writtenAt, null)
            // The file must be exactly header plus compressed state plus payload. For example,
            // 1000 and 20000 require 21084 bytes.
            if (84 + compressedSize + payloadLength != bytes.size) return ResumeRecord(true, writtenAt, null)
            if (payloadLength == 0) return ResumeRecord(true, writtenAt, null)
            val sec = bytes.copyOfRange(84 + compressedSize, bytes.size)
            val sc = CRC32()
            if (sec.isNotEmpty()) sc.update(sec, 0, sec.size)
            if (sc.value != payloadCrc) return ResumeRecord(true, writtenAt, null)
            var raw565: ByteArray? = null
            // The payload is inflated into exactly shotSize bytes. A zero-length inflate ends the
            // loop, since it means no more input or the stream is finished.
            if (shotSize > 0) {
              val inflater = Inflater()
              try {
                inflater.setInput(sec)
                val data = ByteArray(shotSize)
                var o = 0
                while (o < shotSize) {
                  val n = inflater.inflate(data, o, shotSize - o)
                  if (n == 0) break
                  o += n
                }
                // The shot is kept only when the buffer filled completely and the stream ended; a
                // DataFormatException also leaves no shot.
                if (o == shotSize && inflater.finished()) raw565 = data
              } catch (e: DataFormatException) {
              } finally {
                // end() is always called, so the Inflater's native resources are released on every
                // path.
                inflater.end()
              }
            }
            val shot = raw565 ?: return ResumeRecord(true, writtenAt, null)
            // Only a 240x160 image of 76800 bytes, at two bytes per pixel, is accepted.
            if (width != 240 || height != 160 || shot.size != 240 * 160 * 2) return ResumeRecord(true, writtenAt, null)
            return ResumeRecord(true, writtenAt, shot)
          }

          // Each failure case sets row and leaves the labelled block early with return@r.
          run r@{
            // An unreadable id reports no resume present but readable, with no timestamp, play
            // time or path.
            if (raw == null) {
              row =
                PlayFacts(0L, 0L, "", false, true, false)
              return@r
            }
            val db = library.database
            val romFile = db.catalogCache.findCartridgeRomFile(raw)
            if (romFile === null) {
              row = PlayFacts(0L, 0L, "", false, true, false)
              return@r
            }
            val sha1 = romFile.sha1
            val settingsCache = db.settingsCache
            val stats = mergePlayStats(settingsCache.playSessions(sha1), settingsCache.playTotals(sha1))
            // The unsettled count covers sessions for this sha1 still marked settled = 0. A
            // SQLiteDoneException falls back to 0.
            val unsettled = db.database.compileStatement("SELECT COUNT(*) FROM play_session WHERE sha1 = ? AND settled = 0").use { s -> StatementBinder(s).bindBlob(sha1); try { s.simpleQueryForLong() } catch (e: SQLiteDoneException) { null } } ?: 0L
            val baseName = FileNames.sha1Hex(sha1)
            // Resume files live in a folder named by the hex sha1 under baseDir, named
            // <hex>.resume.
            val sides = File(library.baseDir, baseName)
            val resume = File(sides, "${baseName}.resume")
            // A missing resume is reported as not present but readable.
            if (!resume.isFile) {
              row = PlayFacts(0L, stats.playTimeMs, "", false, true, unsettled > 0L)
              return@r
            }
            val rec = try {
              resume.readBytes()
            } catch (e: Exception) {
              // A resume that exists but cannot be read is reported as present but unreadable.
              row = PlayFacts(0L, stats.playTimeMs, "", true, false, unsettled > 0L)
              return@r
            }
            val parsed = parseResume(rec)
            if (!parsed.headerOk) {
              // deleteStaleBmps is called with a null kept name here, unlike the success path,
              // which passes the freshly written file's name.
              LibraryStore.deleteStaleBmps(library.cacheDir, baseName, null)
              row = PlayFacts(0L, stats.playTimeMs, "", true, false, unsettled > 0L)
              return@r
            }
            val ts = parsed.writtenAtMs
            // The timestamp is reported in whole seconds, for example 5000 ms becomes 5; a
            // non-positive value becomes 0.
            val wts = if (ts > 0L) ts / 1000 else 0L
            val shot = parsed.shot
            if (shot === null) {
              LibraryStore.deleteStaleBmps(library.cacheDir, baseName, null)
              row = PlayFacts(wts, stats.playTimeMs, "", true, false, unsettled > 0L)
              return@r
            }
            library.cacheDir.mkdirs()
            // The file name includes the timestamp, so a newer save produces a new path, such as
            // "<hex>-5000.bmp".
            val name = "${baseName}-${ts}.bmp"
            val out = File(library.cacheDir, name)
            // 24-bit bottom-up BMP: 14-byte file header plus 40-byte info header, then the pixel rows.
            val w = 240
            val h = 160
            // The BMP header fields are file size at offset 2, pixel offset at 10, info header
            // size at 14, width at 18 and height at 22. Bit depth goes at 28 and image size at 34.
            // Rows need no padding, because 240*3 = 720 is a multiple of 4.
            val hdr = 14 + 40
            val total = hdr + w * h * 3
            val bmp = ByteArray(total)
            bmp[0] = 'B'.code.toByte(); bmp[1] = 'M'.code.toByte()
            LibraryStore.writeIntLe(bmp, 2, total)
            LibraryStore.writeIntLe(bmp, 10, hdr)
            LibraryStore.writeIntLe(bmp, 14, 40)
            LibraryStore.writeIntLe(bmp, 18, w)
            LibraryStore.writeIntLe(bmp, 22, h)
            bmp[26] = 1; bmp[28] = 24
            LibraryStore.writeIntLe(bmp, 34, w * h * 3)
            for (y in 0 until h) {
              val srcRow = y * (w * 2)
              // Source row y is written to destination row h-1-y, since a positive BMP height
              // stores the image bottom-up.
              val dstRow = hdr + (h - 1 - y) * (w * 3)
              for (x in 0 until w) {
                val p = srcRow + x * 2
                // Each RGB565 pixel is read little-endian from two bytes.
                val px = (shot[p].toInt() and 0xFF) or ((shot[p + 1].toInt() and 0xFF) shl 8)
                val d = dstRow + x * 3
                // BMP stores blue, green, red. Each field is scaled to 0..255, so 5-bit 31 maps to
                // 255 and 16 maps to 131, and 6-bit 63 maps to 255.
                bmp[d] = (((px and 0x1F) * 255) / 31).toByte()
                bmp[d + 1] = (((px shr 5 and 0x3F) * 255) / 63).toByte()
                bmp[d + 2] = (((px shr 11 and 0x1F) * 255) / 31).toByte()
              }
            }
            out.writeBytes(bmp)
            // Stale BMPs are cleaned only after the new file is written, passing its name so that
            // file is spared.
            LibraryStore.deleteStaleBmps(library.cacheDir, baseName, name)
            row = PlayFacts(
              wts, stats.playTimeMs, out.absolutePath, true, true, unsettled > 0L
            )
          }
          // shot_path is quoted JSON and is "" whenever no screenshot was written.
          return buildString {
            append(
              "{\"present\":${if (row.present) "true" else "false"},\"readable\":${if (row.readable) "true" else "false"},",
            )
            append("\"written_at\":${row.writtenAtSeconds},")
            append("\"shot_path\":${AppHelpers.quoteJson(row.shotPath)},")
            append("\"play_time_ms\":${row.playTimeMs},")
            append("\"unsettled\":${if (row.unsettled) "true" else "false"}}")
          }
  }
}
