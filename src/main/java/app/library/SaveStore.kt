package app.library

import app.bridge.CheatUtils
import app.capture.HistoryConfirmationException
import app.capture.HistoryRetention
import app.capture.SessionBackupStore
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * The open library's save backup service: the save page of a cartridge, restores from its history,
 * from another ROM or from a file, the export of every save to the backup folder and the restore
 * from it, the saves whose ROM is gone, and the automatic backup of each play session's save.
 * Work that writes saves runs under [gate], then SaveFiles.lock.
 */
class SaveStore(
    @JvmField val database: LibraryDatabase,
    @JvmField val savesRoot: File,
    @JvmField val deviceId: String,
    @JvmField val clock: SystemClock2,
    private val historyDir: File?,
    private val exportRoot: File?,
) {
    val gate = Any()

    /** The database the session backups are queued in. */
    val host: LibraryDatabase get() = database

    /** Retention plans the user kept, by play session id; a session's backup consumes its own. */
    val pendingPreviews = LinkedHashMap<String, HistoryRetention>()

    /** Session backups that wait for the user's answer, by play session id. */
    val activeSessions = LinkedHashMap<String, HistoryRetention>()

    /** Supplies the id of the play session running now (its save is not backed up meanwhile). */
    var notifier: (() -> Any?)? = null

    /** Turns a device id into the paired device's label. */
    var launcher: ((Any?) -> Any?)? = null

    /** The play session whose backup is being written, or null. Read under [gate]. */
    var pendingWrite: String? = null

    val writer = Writer()
    val backupWorker = BackupWorker()
    private var export: SaveExport? = null

    /** Session backups waiting for the user (backup registrations wait in the database's previews). */
    val pendingPlans: Map<String, HistoryRetention> get() = synchronized(gate) { LinkedHashMap(activeSessions) }

    /** Runs the backup work one task at a time; once [closing], no new work is taken. */
    inner class Writer {
        @Volatile
        var closing = false

        fun submit(task: () -> Unit): Boolean {
            if (closing) return false
            BackupQueue.backupExecutor.execute(task)
            return true
        }

        /** Waits for the queued work, stops the backup worker, then calls [onDrained]. */
        fun drain(onDrained: () -> Unit) {
            try {
                BackupQueue.backupExecutor.submit { synchronized(gate) { backupWorker.stopped = true } }.get()
            } finally {
                onDrained()
            }
        }
    }

    /** Backs up the save of every play session still listed in auto_backup_pending. */
    inner class BackupWorker {
        @Volatile
        var stopped = false

        fun start() {
            writer.submit { DownloadCallback(this@SaveStore, 0).invoke(Unit) }
        }

        fun runBackup() {
            if (stopped) return
            val playing = notifier?.invoke() as String?
            val ids = database.database.queryList("SELECT session_id FROM auto_backup_pending WHERE failure IS NULL", null) { it.getString(0) }
            for (id in ids) {
                if (id != playing) DownloadCallback(this@SaveStore, 1).invoke(id)
            }
        }
    }

    /**
     * Keeps the session-start copy of the session's save ([SessionBackupStore]) and registers it in
     * the save history; a plan that needs confirmation waits in [activeSessions], a failure is
     * recorded on the pending row.
     */
    fun backupSave(row: PlaySessionRow, preview: HistoryRetention?) {
        val base = FileNames.hexOf(row.sha1)
        synchronized(gate) { pendingWrite = row.sessionId }
        try {
            val dir = SaveFiles.resolveSaveFile(savesRoot, base)
            val srm = SaveFiles.readBytesOrNull(SaveFiles.resolveSuffixFile(dir, base, "srm"))
            if (srm != null) {
                SessionBackupStore(dir, base, deviceId).saveBackup(srm, row.startedAt, 0L, preview)
                WebDavClient(database, savesRoot).scanSessionBackups(base, null)
            }
            database.database.delete("auto_backup_pending", "session_id = ?", arrayOf(row.sessionId))
            database.syncTracker.deleteGlobalSetting("auto_backup_failure")
        } catch (e: HistoryConfirmationException) {
            synchronized(gate) { Callback(this, 1).invoke(row.sessionId, e.preview) }
        } catch (e: Exception) {
            database.database.execSQL(
                "UPDATE auto_backup_pending SET failure = ? WHERE session_id = ?",
                arrayOf(e.message ?: e.javaClass.simpleName, row.sessionId),
            )
            database.syncTracker.putGlobalSetting("auto_backup_failure", Callback(this, 0).invoke(row.sessionId, e) as String)
        } finally {
            synchronized(gate) { pendingWrite = null }
        }
    }

    /** The user's answer to a session backup's plan: a kept plan is used when the backup runs again. */
    fun answer(key: String, plan: HistoryRetention, keep: Boolean) {
        val waiting = synchronized(gate) {
            activeSessions.remove(key)?.also { if (keep) pendingPreviews[key] = plan }
        }
        if (waiting != null && keep) writer.submit { DownloadCallback(this, 1).invoke(key) }
    }

    // ---- names and times ----

    /** The newest ROM row with this SHA-1 (hex). */
    fun findLatestRecord(base: String): RomFileRow? =
        database.catalogCache.listCartridgeRomFiles().filter { FileNames.hexOf(it.sha1) == base }.maxByOrNull { it.firstSeenAt }

    /** Chinese and English names: the catalog game's, else the save's note, [fallback] or the seen filename. */
    fun resolveNames(base: String, record: RomFileRow?, fallback: String?): Pair<String, String> {
        val gameId = record?.let { gameIdOf(it.romFileId) }
        if (gameId != null && database.catalogName != null) {
            database.database.queryOne(
                "SELECT COALESCE(NULLIF(display_name_zh, ''), NULLIF(display_name_en, ''), display_name), COALESCE(NULLIF(display_name_en, ''), NULLIF(display_name_zh, ''), display_name) FROM catalog.game WHERE game_id = ?",
                arrayOf(gameId.toString()),
            ) { (it.getString(0) ?: "") to (it.getString(1) ?: "") }?.let { return it }
        }
        val name = SaveFiles.readInfo(SaveFiles.resolveSaveFile(savesRoot, base), base)?.displayName
            ?: fallback
            ?: record?.let { database.catalogCache.getSeenFilenamePort(it.romFileId).maxByOrNull { s -> s.lastSeenAt }?.fileName }
            ?: base
        return name to name
    }

    fun formatDate(epochMillis: Long): String =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(clock.zone).format(Instant.ofEpochMilli(epochMillis))

    /** The label of a paired device, by its id. */
    fun lookup(ticket: String): String? = (launcher?.invoke(ticket) as String?)?.takeIf { it.isNotBlank() }

    private fun gameIdOf(romFileId: Long): Long? {
        // A live correction decides first: one that takes the ROM off its game leaves it without one.
        val correction = database.catalogCache.findUserCorrection(romFileId)?.takeIf { !it.superseded }
        if (correction?.unassigned == true) return null
        return correction?.gameId
            ?: database.catalogCache.findIdentificationResult(romFileId)?.let { r ->
                // A version match names its game through the catalog's version row.
                r.gameId ?: r.versionId?.takeIf { database.catalogName != null }?.let { v ->
                    database.database.queryOne("SELECT game_id FROM catalog.game_version WHERE version_id = ?", arrayOf(v.toString())) { it.getLong(0) }
                }
            }
    }

    /** ROMs of one game share a key; an unidentified ROM has its own. */
    fun sourceKey(romFileId: Long): String = gameIdOf(romFileId)?.let { "game:$it" } ?: "rom:$romFileId"

    // ---- history and restores ----

    /** A play session of this ROM is not settled yet (as the detail page counts it), so its save is not settled. */
    fun hasBackup(sha1: ByteArray): Boolean = database.catalogCache.listPlaySessionsBySha1(sha1).any { !it.settled }

    /** The restorable history of the save [base]. */
    fun openLibrary(base: String): SaveHistory =
        SaveHistory(RestoreIndex(savesRoot, base, deviceId, historyDir) { lookup(it).orEmpty() })

    /** What writing [bytes] as the save of [rom] replaces, read from [source]. */
    fun buildPreview(rom: RomFileRow, bytes: ByteArray, source: File, library: SaveHistory): HistoryRetention {
        val base = FileNames.hexOf(rom.sha1)
        val dir = SaveFiles.resolveSaveFile(savesRoot, base)
        val files = SaveUnit.PROGRESS.paths.map { SaveFiles.resolveSuffixFile(dir, base, it) }
        val current = SavePayload(SaveUnit.PROGRESS, SaveUnit.PROGRESS.paths.zip(files.map(SaveFiles::readBytesOrNull)).toMap())
        val srm = current.contentsExact()["srm"]
        // The current save is a loss unless it is the same or the history already holds it.
        val kept = library.index.snapshot.history.activeEntries().any { it.contentHash == current.digest() }
        val lost = if (srm == null || srm.contentEquals(bytes) || kept) emptyList() else files
        return CheatUtils.createRetention("save-import:$base:${sha256(bytes)}", listOf(source), lost)
    }

    /** Writes [bytes] as the save of [rom]; the current files stay beside it as ".replaced". */
    fun tryRestorePreview(rom: RomFileRow, bytes: ByteArray, label: String, preview: HistoryRetention?): SaveAction {
        if (preview == null) return SaveAction(false, "changed")
        val base = FileNames.hexOf(rom.sha1)
        val target = writeUnit(base, SavePayload(SaveUnit.PROGRESS, mapOf("srm" to bytes, "resume" to null)))
        return SaveAction(true, label, target.absolutePath, SaveFiles.formatSize(bytes.size.toLong()))
    }

    /** Restores the history entry [historyId] (its id or restore id) over the save of [romFileId]. */
    fun restoreSave(romFileId: Long, historyId: String, preview: String): SaveAction = synchronized(gate) {
        synchronized(SaveFiles.lock) {
            val rom = database.catalogCache.findCartridgeRomFile(romFileId) ?: return SyncCodec.missingResult()
            if (hasBackup(rom.sha1)) return SaveAction(false, "unsettled")
            val base = FileNames.hexOf(rom.sha1)
            val item = openLibrary(base).index.entries.firstOrNull { it.view.id == historyId || it.view.restoreId == historyId }
                ?: return SyncCodec.missingResult()
            if (!previewMatches(item.retention, preview)) return SaveAction(false, "changed")
            val target = writeUnit(base, item.content)
            SaveAction(true, "restored", target.absolutePath)
        }
    }

    /** Writes a unit's files into the save folder of [base]; returns its first file. */
    private fun writeUnit(base: String, content: SyncUnit): File {
        val dir = SaveFiles.resolveSaveFile(savesRoot, base)
        var first: File? = null
        for ((name, bytes) in content.contentsExact()) {
            val target = SaveFiles.resolveSuffixFile(dir, base, name)
            if (first == null) first = target
            val current = SaveFiles.readBytesOrNull(target)
            if (current != null && (bytes == null || !current.contentEquals(bytes))) {
                SaveFiles.writeFileAtomically(SaveFiles.resolveSuffixFile(dir, base, "$name.replaced"), current, target.lastModified())
            }
            if (bytes == null) target.delete() else SaveFiles.writeFileAtomically(target, bytes, null)
        }
        return first ?: dir
    }

    /** The save page of one cartridge. */
    fun savePage(cartridgeId: String): String {
        val romId = cartridgeId.toLongOrNull() ?: return SyncCodec.missingResult().toJson()
        synchronized(gate) {
            val rom = database.catalogCache.findCartridgeRomFile(romId) ?: return SyncCodec.missingResult().toJson()
            val base = FileNames.hexOf(rom.sha1)
            val dir = SaveFiles.resolveSaveFile(savesRoot, base)
            val library = synchronized(SaveFiles.lock) { openLibrary(base) }
            val srm = SaveFiles.resolveSuffixFile(dir, base, "srm")
            val resume = SaveFiles.resolveSuffixFile(dir, base, "resume")
            val views = library.index.entries.map { it.view }
            val resumeBytes = SaveFiles.readBytesOrNull(resume)
            val slots = SaveUnit.entries.filter { it != SaveUnit.PROGRESS }.mapTo(ArrayList()) { unit ->
                val id = if (unit == SaveUnit.QUICK) "quick" else unit.name.removePrefix("SLOT")
                val file = SaveFiles.resolveSuffixFile(dir, base, unit.paths[0])
                val bytes = SaveFiles.readBytesOrNull(file)
                SlotView(
                    id,
                    bytes == null,
                    bytes == null || SaveFiles.hasStateHeader(bytes),
                    bytes?.let { writtenAt(it, file) } ?: 0L,
                    bytes?.let { shot(base, id, it, file) } ?: "",
                    views.any { it.kind == "replaced" && it.unit == unit.name.lowercase() },
                    views.filter { it.kind == "replaced" && it.unit == unit.name.lowercase() },
                )
            }
            val sessions = database.catalogCache.listPlaySessionsBySha1(rom.sha1)
            val last = sessions.maxByOrNull { it.startedAt }
            val key = sourceKey(romId)
            val copySources = database.catalogCache.listCartridgeRomFiles()
                .filter { it.romFileId != romId && !it.sha1.contentEquals(rom.sha1) && sourceKey(it.romFileId) == key }
                .mapNotNull { other ->
                    val otherBase = FileNames.hexOf(other.sha1)
                    val file = SaveFiles.resolveSuffixFile(SaveFiles.resolveSaveFile(savesRoot, otherBase), otherBase, "srm")
                    val bytes = SaveFiles.readBytesOrNull(file) ?: return@mapNotNull null
                    val names = resolveNames(otherBase, other, null)
                    CopySource(
                        other.romFileId.toString(),
                        names.first.ifBlank { names.second },
                        database.catalogCache.getSeenFilenamePort(other.romFileId).maxByOrNull { it.lastSeenAt }?.fileName ?: "$otherBase.gba",
                        file.lastModified() / 1000,
                        other.size != rom.size,
                        null,
                        buildPreview(rom, bytes, file, library).toJson(),
                        "",
                    )
                }
            return SavePage(
                resumeBytes != null,
                resumeBytes == null || SaveFiles.hasStateHeader(resumeBytes),
                resumeBytes?.let { writtenAt(it, resume) } ?: 0L,
                resumeBytes?.let { shot(base, "resume", it, resume) } ?: "",
                srm.isFile,
                if (srm.isFile) srm.lastModified() / 1000 else 0L,
                slots,
                views,
                srm.isFile || resumeBytes != null || slots.any { !it.empty },
                hasBackup(rom.sha1),
                copySources,
                sessions.sumOf { it.playDurationMs ?: 0L },
                last?.startedAt ?: 0L,
                last?.endMethod ?: "",
                false,
                emptyMap(),
            ).toJson()
        }
    }

    // Seconds: the state's own time, else the file's.
    private fun writtenAt(bytes: ByteArray, file: File): Long = writtenMs(bytes, file) / 1000

    private fun writtenMs(bytes: ByteArray, file: File): Long = SaveFiles.readStateTimestamp(bytes) ?: file.lastModified()

    // Each written state's picture is named by its write time (as the resume picture on the
    // cartridge is), so a new state never shows under an old picture's path; the older ones go.
    private fun shot(base: String, id: String, state: ByteArray, file: File): String {
        val dir = historyDir ?: return ""
        val image = SaveFiles.decompressScreenshot(state) ?: return ""
        val name = "$base-$id-${writtenMs(state, file)}.bmp"
        val path = SaveFiles.saveScreenshot(dir, name, image, null)
        SyncFileUtils.listFiles(dir).filter { it.name.startsWith("$base-$id-") && it.name.endsWith(".bmp") && it.name != name }.forEach { it.delete() }
        return path
    }

    /** What importing the file at [path] onto [cartridgeId] would replace. */
    fun importPreview(cartridgeId: String, path: String): String {
        val romId = cartridgeId.toLongOrNull() ?: return SyncCodec.missingResult().toJson()
        synchronized(gate) {
            val rom = database.catalogCache.findCartridgeRomFile(romId) ?: return SyncCodec.missingResult().toJson()
            val picked = File(path)
            val bytes = if (path.isBlank() || !picked.isFile) null else try { picked.readBytes() } catch (e: Exception) { null }
            if (bytes == null) return SyncCodec.missingResult().toJson()
            return when (val payload = SaveFiles.classifyPayload(bytes)) {
                is Reject -> SaveAction(false, payload.code, size = payload.size).toJson()
                is Accept -> {
                    if (hasBackup(rom.sha1)) return SaveAction(false, "unsettled").toJson()
                    val preview = synchronized(SaveFiles.lock) {
                        buildPreview(rom, payload.content, picked, openLibrary(FileNames.hexOf(rom.sha1)))
                    }
                    JSONObject().put("ok", true).put("code", "ready")
                        .put("size", SaveFiles.formatSize(payload.content.size.toLong()))
                        .put("replaces", preview.losses.isNotEmpty())
                        .put("preview", preview.toJson()).toString()
                }
                else -> SyncCodec.missingResult().toJson()
            }
        }
    }

    // ---- export to the backup folder and restore from it ----

    private val backupFolder: File? get() = exportRoot?.let { File(it, "Save Backups") }

    /** Save folders with save files, by base. */
    private fun saveBases(): List<String> =
        SyncFileUtils.listFiles(savesRoot).filter { it.isDirectory && SaveFiles.isSha1Name(it.name) && SaveFiles.hasSaveFiles(it, it.name) }
            .map { it.name }.sorted()

    private fun saveFiles(root: File, base: String): List<Pair<String, File>> =
        ArrayList<Pair<String, File>>().also { SaveFiles.collectSaveFiles(base, it, SaveFiles.resolveSaveFile(root, base), "") }

    /** Copies one save folder into the backup folder; returns the bytes copied. */
    private fun exportBase(base: String, folder: File): Long = synchronized(SaveFiles.lock) {
        var bytes = 0L
        for ((name, file) in saveFiles(savesRoot, base)) {
            val data = SaveFiles.readFileBytes(file)
            SaveFiles.writeFileAtomically(File(File(folder, base), name), data, file.lastModified())
            bytes += data.size
        }
        bytes
    }

    fun exportSave(cartridgeId: String): String {
        val romId = cartridgeId.toLongOrNull() ?: return SyncCodec.missingResult().toJson()
        synchronized(gate) {
            val rom = database.catalogCache.findCartridgeRomFile(romId) ?: return SyncCodec.missingResult().toJson()
            val folder = backupFolder ?: return SyncCodec.missingResult().toJson()
            val base = FileNames.hexOf(rom.sha1)
            if (saveFiles(savesRoot, base).isEmpty()) return SyncCodec.missingResult().toJson()
            return try {
                val bytes = exportBase(base, folder)
                SaveAction(true, "exported", File(folder, base).absolutePath, SaveFiles.formatSize(bytes)).toJson()
            } catch (e: Exception) {
                SaveAction(false, "failed").toJson()
            }
        }
    }

    fun exportPreview(): String {
        val folder = backupFolder ?: return SyncCodec.missingResult().toJson()
        val bases = saveBases()
        val bytes = bases.sumOf { base -> saveFiles(savesRoot, base).sumOf { it.second.length() } }
        return JSONObject().put("ok", true).put("count", bases.size).put("bytes", bytes)
            .put("size", SaveFiles.formatSize(bytes)).put("path", folder.absolutePath).toString()
    }

    fun activeExport(): SaveExport? = synchronized(gate) { export }

    /** Starts copying every save to the backup folder on the writer; a running export is reported as is. */
    fun startExport(): String {
        val folder = backupFolder ?: return SyncCodec.missingResult().toJson()
        synchronized(gate) {
            export?.takeIf { it.state == "running" }?.let { return it.toJson() }
            val bases = saveBases()
            val task = SaveExport(bases.size, folder.absolutePath)
            export = task
            val queued = writer.submit {
                for (base in bases) {
                    if (synchronized(task.gate) { task.cancelled }) break
                    try {
                        task.bytes += exportBase(base, folder)
                    } catch (e: Exception) {
                        task.failed++
                    }
                    task.done++
                }
                synchronized(task.gate) { task.state = if (task.cancelled) "cancelled" else "done" }
            }
            if (!queued) task.state = "cancelled"
            return task.toJson()
        }
    }

    /** The export's progress; a finished export is reported once more, then forgotten. */
    fun exportTick(): String = synchronized(gate) {
        val task = export ?: return JSONObject().put("state", "idle").toString()
        if (task.state != "running") export = null
        task.toJson()
    }

    /** Backups found in the backup folder. */
    fun restoreSources(): String {
        val folder = backupFolder ?: return "[]"
        return JSONArray(SyncFileUtils.listFiles(folder).filter { it.isDirectory && SaveFiles.isSha1Name(it.name) }.sortedBy { it.name }.map { dir ->
            val files = saveFiles(folder, dir.name)
            val record = findLatestRecord(dir.name)
            val names = resolveNames(dir.name, record, null)
            JSONObject().put("id", dir.name).put("name_zh", names.first).put("name_en", names.second)
                .put("time", files.maxOfOrNull { it.second.lastModified() } ?: 0L)
                .put("bytes", files.sumOf { it.second.length() })
                .put("local", record != null)
        }).toString()
    }

    private fun parseIds(json: String): List<String> = try {
        JSONArray(json).let { array -> (0 until array.length()).map { array.getString(it) } }.filter(SaveFiles::isSha1Name).distinct()
    } catch (e: Exception) {
        emptyList()
    }

    /** The plan of restoring the backups [ids], replacing the local saves of [replaceIds]. */
    private fun restorePlan(ids: List<String>, replaceIds: Set<String>): RestorePlan? {
        val folder = backupFolder ?: return null
        val replace = ArrayList<ReplaceRow>()
        val names = LinkedHashMap<String, Pair<String, String>>()
        val watched = ArrayList<File>()
        val lost = ArrayList<File>()
        var direct = 0
        for (id in ids) {
            val source = saveFiles(folder, id)
            if (source.isEmpty()) continue
            watched += source.map { it.second }
            val name = resolveNames(id, findLatestRecord(id), null)
            names[id] = name
            val local = saveFiles(savesRoot, id)
            if (local.isEmpty()) {
                direct++
                continue
            }
            val localTime = local.maxOf { it.second.lastModified() }
            val backupTime = source.maxOf { it.second.lastModified() }
            val locked = findLatestRecord(id)?.let { hasBackup(it.sha1) } == true
            replace += ReplaceRow(id, name.first, name.second, formatDate(localTime), formatDate(backupTime), backupTime < localTime, locked)
            if (id in replaceIds && !locked) lost += local.map { it.second }
        }
        val preview = CheatUtils.createRetention("restore-backups:" + ids.sorted().joinToString(","), watched, lost).toJson()
        return RestorePlan(replace, direct, 0, 0, emptyMap(), preview, names)
    }

    fun inspectRestore(idsJson: String, replaceIdsJson: String, previousPreview: String): String = synchronized(gate) {
        synchronized(SaveFiles.lock) { restorePlan(parseIds(idsJson), parseIds(replaceIdsJson).toSet()) }?.toJson()
            ?: SyncCodec.missingResult().toJson()
    }

    /** Restores the backups when the plan is still the one the user saw ([preview]). */
    fun applyRestore(idsJson: String, replaceIdsJson: String, preview: String): String = synchronized(gate) {
        synchronized(SaveFiles.lock) {
            val ids = parseIds(idsJson)
            val replaceIds = parseIds(replaceIdsJson).toSet()
            val plan = restorePlan(ids, replaceIds) ?: return SyncCodec.missingResult().toJson()
            if (!previewMatches(previewKey(plan.preview), previewKey(preview))) {
                return RestoreResult(0, 0, emptyList(), 0, "changed").toJson()
            }
            val folder = backupFolder!!
            var placed = 0
            var replaced = 0
            val skipped = ArrayList<NamedText>()
            for (id in ids) {
                val source = saveFiles(folder, id)
                if (source.isEmpty()) continue
                val row = plan.replace.firstOrNull { it.id == id }
                if (row != null && (row.locked || id !in replaceIds)) {
                    skipped += NamedText(row.nameZh, row.nameEn, if (row.locked) "playing" else "")
                    continue
                }
                try {
                    val dir = SaveFiles.resolveSaveFile(savesRoot, id)
                    val current = saveFiles(savesRoot, id)
                    for ((name, file) in current) {
                        if (source.none { it.first == name }) file.delete()
                    }
                    for ((name, file) in source) {
                        SaveFiles.writeFileAtomically(File(dir, name), SaveFiles.readFileBytes(file), file.lastModified())
                    }
                    if (row == null) placed++ else replaced++
                } catch (e: Exception) {
                    val name = plan.names[id] ?: (id to id)
                    skipped += NamedText(name.first, name.second, e.message ?: "")
                }
            }
            RestoreResult(placed, replaced, skipped, 0).toJson()
        }
    }

    // ---- saves whose ROM is gone ----

    private fun unlocated(): List<UnlocatedRom> {
        val db = database.database
        val roms = db.queryList(
            "SELECT rom_file_id FROM rom_file WHERE content_kind = 'cartridge' AND NOT EXISTS " +
                "(SELECT 1 FROM file_location WHERE file_location.rom_file_id = rom_file.rom_file_id)",
            null,
        ) { it.getLong(0) }.mapNotNull { database.catalogCache.findCartridgeRomFile(it) }
        val known = database.catalogCache.listCartridgeRomFiles().map { FileNames.hexOf(it.sha1) }.toSet()
        val entries = roms.map { rom ->
            val base = FileNames.hexOf(rom.sha1)
            val names = resolveNames(base, rom, null)
            val sessions = database.catalogCache.listPlaySessionsBySha1(rom.sha1)
            val gameId = gameIdOf(rom.romFileId)
            UnlocatedRom(
                "rom:${rom.romFileId}", names.first, names.second, "", "", formatDate(rom.firstSeenAt),
                saveFiles(savesRoot, base).sumOf { it.second.length() }, hasBackup(rom.sha1),
                sessions.sumOf { it.playDurationMs ?: 0L } / 1000,
                database.settings.getOverrides(rom.romFileId).isNotEmpty(), false, gameId == null,
                db.queryOne("SELECT 1 FROM favorite WHERE rom_file_id = ?", arrayOf(rom.romFileId.toString())) { true } == true,
                sessions.maxOfOrNull { it.startedAt } ?: rom.firstSeenAt, base,
            )
        }
        // Save folders that no ROM row knows at all.
        val orphans = saveBases().filter { it !in known }.map { base ->
            val names = resolveNames(base, null, null)
            val files = saveFiles(savesRoot, base)
            UnlocatedRom(
                "save:$base", names.first, names.second, "", "", "", files.sumOf { it.second.length() }, false, 0L,
                false, true, true, false, files.maxOfOrNull { it.second.lastModified() } ?: 0L, base,
            )
        }
        return (entries + orphans).sortedWith(compareByDescending<UnlocatedRom> { it.sortAt }.thenBy { it.id })
    }

    fun unlocatedRoms(): String = synchronized(gate) { JSONArray(unlocated().map { it.toJson() }).toString() }

    fun unlocatedDetail(romId: String): String = synchronized(gate) {
        val entry = unlocated().firstOrNull { it.id == romId } ?: return SyncCodec.missingResult().toJson()
        entry.toJson().put("files", JSONArray(saveFiles(savesRoot, entry.base).map { it.first })).toString()
    }

    /** Forgets an unlocated ROM (and with [removeFiles] deletes its save folder). */
    fun cleanUnlocated(unlocatedId: String, removeFiles: Boolean) = synchronized(gate) {
        val entry = unlocated().firstOrNull { it.id == unlocatedId } ?: return@synchronized
        if (entry.id.startsWith("rom:")) {
            database.database.delete("rom_file", "rom_file_id = ?", arrayOf(entry.id.removePrefix("rom:")))
        }
        val shared = database.catalogCache.listCartridgeRomFiles().any { FileNames.hexOf(it.sha1) == entry.base }
        if (removeFiles && !shared) synchronized(SaveFiles.lock) { SaveFiles.resolveSaveFile(savesRoot, entry.base).deleteRecursively() }
    }

    /** Bytes used by saves, history screenshots, the backup folder and the database. */
    fun usage(): String {
        fun size(dir: File?): Long = dir?.takeIf { it.exists() }?.walkTopDown()?.filter { it.isFile }?.sumOf { it.length() } ?: 0L
        val db = database.database.path?.let { File(it).length() } ?: 0L
        return JSONObject().put("saves", size(savesRoot)).put("history", size(historyDir)).put("backups", size(backupFolder))
            .put("database", db).toString()
    }

    companion object {
        /** Whether the plan the user saw is the one the store would carry out now. */
        @JvmStatic
        fun previewMatches(current: HistoryRetention?, seen: HistoryRetention?): Boolean = current != null && current == seen

        @JvmStatic
        fun previewMatches(current: HistoryRetention?, seen: String): Boolean = previewMatches(current, previewKey(seen))

        private fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}

/** A preview token (HistoryRetention JSON) as the plan it stands for; null when it is not one. */
fun previewKey(preview: String): HistoryRetention? = CheatUtils.parseHistoryRetention(preview)

/** The export of every save to the backup folder; [cancel] under [gate] stops it between saves. */
class SaveExport(val total: Int, val path: String) {
    val gate = Any()
    var cancelled = false
    @Volatile var state = "running"
    @Volatile var done = 0
    @Volatile var failed = 0
    @Volatile var bytes = 0L

    fun cancel() {
        cancelled = true
    }

    fun toJson(): String = JSONObject().put("state", state).put("done", done).put("total", total).put("failed", failed)
        .put("bytes", bytes).put("path", path).toString()
}

/** The restorable history of one save, as the restore actions pick rows from it. */
class SaveHistory(val index: RestoreIndex) {
    /** Newest first (the index lists oldest first): a restore that takes the first fitting row takes the latest. */
    val history: List<Row> = index.entries.asReversed().map { Row(it) }

    class Row(val item: Item) {
        val record = Record(
            item.view.id,
            when (item.view.unit) {
                "progress" -> "progress"
                "quick" -> "slot:quick"
                else -> "slot:" + item.view.unit.removePrefix("slot")
            },
            item.view.kind,
            false,
            item.view.pending,
        )
    }

    /** [hidden]: the entry may not be the save's own line, so it is not offered for a one-tap restore. */
    data class Record(val id: String, val label: String, val action: String, val removed: Boolean, val hidden: Boolean)
}

// The database's play-session rows under the names the backup callbacks read them by.
internal val LibraryDatabase.records: LibraryDao get() = playSessions
internal val LibraryDatabase.sessionStore: LibraryDao get() = playSessions
internal fun LibraryDao.findRow(sessionId: String): PlaySessionRow? = findPlaySession(sessionId)
