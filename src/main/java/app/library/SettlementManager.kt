/*
 * Settles play sessions and writes scan results into the library database, and also reads the
 * system-file index and builds this device's LAN TLS context. Its four untyped fields mean
 * different things depending on the constructor, and each method casts them to the type it needs.
 * A method therefore only works on an instance built by the matching constructor; otherwise the
 * cast fails. To settle a session, the code reads the session's seal file, applies its setting and
 * cheat changes inside one database transaction, and only after the commit deletes the seal file,
 * fires the settled callback and registers backups. Scan results are upserted through an in-memory
 * location index that has to be passed back in on each call.
 */
package app.library

import android.content.ContentValues
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import app.bridge.BackgroundTask2
import app.bridge.CheatUtils
import app.bridge.DispatchFunction2
import app.bridge.BackgroundTask2 as SyncTask2
import app.bridge.parseEditForm
import app.files.FileOpsFunction
import app.library.PackUtils.parseRomKey
import app.library.RowMapper3 as DefaultFunction
import app.library.SessionChangeList as SessionChanges
import app.library.SettleAborted as Cancelled
import app.library.SettleSkipped as NoRomOutcome
import app.library.SettleUnreadable as Changed
import app.library.SingleKeyManager as IdentityKeyManager
import app.library.SyncStats as ElapsedTracker
import app.library.SystemFileGroup as Requirement
import app.language.ArchiveScanner
import app.language.FailReason
import app.language.Failed
import app.language.FileRef
import app.language.GameCatalog
import app.language.NoRom
import app.language.Ok
import app.util.concatTwo
import app.util.concatTwoStrings
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.file.Files
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.UnrecoverableKeyException
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import kotlin.jvm.internal.Ref

// 会话结算、扫描结果入库、TLS 身份以及索引文件读取。
class SettlementManager {
    /**
     * Always the first constructor argument. The settlement and scan methods cast it to
     * LibraryDatabase, loadIndex casts it to File, and send casts it to a function.
     */
    @JvmField
    val store: Any

    /**
     * sessionFile, runInTransaction and settlePending use it as the save base directory,
     * applyPrepared as the GameCatalog for matching, and createSslContext as the key store alias.
     */
    @JvmField
    val base: Any

    /**
     * createSslContext uses it as the KeyStore, resolveTiming as the SystemClock, and isInstalled
     * as the lock object.
     */
    @JvmField
    val keyStore: Any

    /**
     * Left null by the settlement constructor. When it is null, runInTransaction's safe call skips
     * the settled-session callback.
     */
    @JvmField
    var cache: Any? = null

    /**
     * LAN identity instance. base is set to the same alias that the companion's createIdentity
     * generates the key under, so createSslContext finds the key pair.
     */
    constructor(deviceId: String, preferences: SharedPreferences, keyStore: KeyStore) {
        store = deviceId
        this.keyStore = keyStore
        base = "pocket-museum-lan"
        cache = PeerRegistry(preferences)
        // Runs after every field is assigned, so a blank device id throws IllegalArgumentException
        // only once the object is already filled.
        require(deviceId.isNotBlank())
    }

    /**
     * Settlement instance: store is the database, base is the save root, and keyStore holds a
     * clock.
     */
    constructor(store: LibraryDatabase, base: File, clock: SystemClock) {
        this.store = store
        this.base = base
        keyStore = clock
    }

    /**
     * Hook instance: send and deleteTree later call store and cache as functions, so each field
     * must hold a function object.
     */
    constructor() {
        val first = DefaultFunction(21)
        val second = DefaultFunction(22)
        val third = FileOpsFunction(7)
        val fourth = DefaultFunction(23)
        store = first
        base = second
        keyStore = third
        cache = fourth
    }

    /** The library database, as the settle task (BackgroundTask2 kind 9) reads it. */
    val library: Any get() = store

    /** [applySettlement] as the settle task calls it with a seal file's changes and write time. */
    fun publish(entry: PlaySessionRow, changes: SessionChanges, appliedAt: Long, changeClock: Int) =
        applySettlement(entry, changes, appliedAt, changeClock)

    // The no-argument instance's hooks (VideoPackStore.callbacks): store notes a step, cache deletes a tree.
    val onStage: Any get() = store


    /**
     * Throws ClassCastException unless store holds a function, which only the no-argument
     * constructor provides here.
     */
    @Suppress("UNCHECKED_CAST")
    fun send(message: String) {
        (store as (String) -> Any?)(message)
    }

    /**
     * Needs cache to hold a function taking a File, as set by the no-argument constructor.
     */
    @Suppress("UNCHECKED_CAST")
    fun deleteTree(file: File) {
        (cache as (File) -> Any?)(file)
    }

    /**
     * Scan-writing instance: applyPrepared matches ROMs against base as a GameCatalog, and
     * resolveTiming reads keyStore as the clock.
     */
    constructor(store: LibraryDatabase, catalog: GameCatalog, clock: SystemClock, workers: WorkerPool) {
        this.store = store
        base = catalog
        keyStore = clock
        cache = workers
    }

    /**
     * Index instance: store is the directory that holds index.txt, and keyStore is a fresh object,
     * so isInstalled locks per instance.
     */
    constructor(root: File, source: PackageSource) {
        store = root
        base = source
        keyStore = Any()
        cache = HashMap<Any?, Any?>()
    }

    constructor(index: LinkedHashMap<*, *>, order: List<*>, added: ArrayList<*>, removed: ArrayList<*>) {
        store = index
        base = order
        keyStore = added
        cache = removed
    }

    /** 把存档恢复或整理成落库结算 */
    @Throws(IOException::class)
    fun settle(sessionId: String): SettleResult {
        // Requires the settlement constructor.
        val library = store as LibraryDatabase
        val settings = library.settingsCache
        val entry = settings.findPlaySession(sessionId)
            ?: return SettleResult()
        // Sessions passing this end-method check are decided by their seal file; the rest skip to
        // the orphan cleanup below and are reported as stored.
        if (entry.endMethod != "" && entry.endMethod != "") {
            return when (val state = readSessionState(entry)) {
                is Match -> {
                    val session = state.data
                    val key = entry.sessionId
                    // cleanFiles is false, so the seal file stays on disk. The row is read again
                    // afterwards because the settle task changed it inside the transaction.
                    runInTransaction(key, false, SyncTask2(this, key, session, 9))
                    (settings.findPlaySession(sessionId)!!).run {
                        SettleResult(found = true, playTimeMs = playDurationMs, endMethod = endMethod)
                    }
                }

                is Other -> {
                    // The seal file names a different session; it is removed only when that other
                    // session has no row left.
                    val orphan = settings.findPlaySession(state.data.sessionId) == null
                    if (orphan) {
                        // 不属于任何会话的封存文件直接清理
                        state.file.delete()
                    }
                    resolveEmpty(entry)
                }

                is Missing, is Unreadable -> resolveEmpty(entry)
            }
        }
        // The same orphan cleanup for sessions that skipped the branch above; the stored row is
        // reported unchanged.
        val state = readSessionState(entry)
        if (state is Other) {
            val orphan = settings.findPlaySession(state.data.sessionId) == null
            if (orphan) {
                state.file.delete()
            }
        }
        return SettleResult(
            found = true,
            playTimeMs = entry.playDurationMs,
            endMethod = entry.endMethod,
        )
    }

    /** 读取会话封存文件并判断它属于哪个会话 */
    fun readSessionState(entry: PlaySessionRow): SessionState {
        // Each call reads the file again. The result is one of four states: Missing (no file),
        // Unreadable (read error or bad header), Other (a different session's header) or Match.
        val entryFile = sessionFile(entry)
        if (!entryFile.isFile) return Missing
        val data = try {
            entryFile.readBytes()
        } catch (error: Exception) {
            return Unreadable
        }
        // A null header, for example from a truncated file, is treated exactly like a read error.
        val header = PackUtils2.parseHeader(data)
            ?: return Unreadable
        // Compares the header's session id with the row's, so a reused save directory holding a
        // newer session's seal file never settles the wrong row.
        if (header.sessionId != entry.sessionId) return Other(entryFile, header)
        return Match(header)
    }

    /** 解析空态（非封存） */
    fun resolveEmpty(entry: PlaySessionRow): SettleResult {
        // Re-reads the row by id rather than trusting the passed entry, so changes made since the
        // caller loaded it are seen.
        val settings = (store as LibraryDatabase).settingsCache
        val settlement = settings
            .findPlaySession(entry.sessionId) ?: return SettleResult()
        val endMethod = settlement.endMethod
        // Rows passing this end-method check are written back as settled with end method 无数据的取消.
        // Play time is reported as stored and never changed here.
        if (endMethod != "" && endMethod != "" && endMethod != "") {
            val nextEndMethod = "无数据的取消"
            val updatedSettlement = settlement.copy(
                settled = true, endMethod = nextEndMethod,
            )
            // This update runs outside runInTransaction, so it commits on its own.
            settings.updatePlaySession(updatedSettlement)
            return SettleResult(
                found = true,
                playTimeMs = settlement.playDurationMs,
                endMethod = "无数据的取消",
            )
        }
        // Rows failing the check are neither written nor marked settled.
        return SettleResult(
            found = true,
            playTimeMs = settlement.playDurationMs,
            endMethod = endMethod,
        )
    }

    /** 幂等应用设置/金手指变更 */
    fun applySettlement(
        entry: PlaySessionRow,
        changes: SessionChanges,
        appliedAt: Long,
        changeClock: Int,
    ) {
        // Without a size the ROM cannot be looked up, so nothing is applied and no change is
        // marked. The same is true when no ROM file matches size and sha1.
        val size = entry.size ?: return
        val library = store as LibraryDatabase
        val rom = library.catalogCache.findRomFileBySha1(size, entry.sha1)
            ?: return
        // 同一个键只保留最后一次变更
        changes.settings.reversed().distinctBy { it.key }.reversed().forEach { change ->
            val changeKey = concatTwo("", change.key)
            // Skips changes whose recorded stamp is equal or newer, so replaying the same seal
            // file writes nothing twice.
            if (!isChangeApplied(entry.sessionId, changeKey, appliedAt, changeClock)) {
                return@forEach
            }
            // An unknown option key is skipped without being marked, so a later settlement with a
            // known key can still apply it.
            val name = CoreOptions.displayNameOf(change.key)
                ?: return@forEach
            val settings = library.optionCache
            // The value * removes this ROM's override instead of storing one.
            if (change.value == "*") {
                settings.deleteOverride(name, rom.romFileId)
            } else {
                // A value with no stored form is skipped unmarked, just like an unknown key.
                val value = CoreOptions.findStoredKey(change.key, change.value)
                    ?: return@forEach
                settings.putOverride(rom.romFileId, name, value)
            }
            // The mark is written after the override, in the same database, so a rollback undoes
            // both.
            markChangeApplied(entry.sessionId, changeKey, appliedAt, changeClock)
            SyncFileUtils.logStep("settlement-setting")
        }
        val cheats = library.imageCache
        // Cheat toggles get the same last-change-per-key reduction as settings.
        changes.cheats.reversed().distinctBy { it.key }.reversed().forEach { cheat ->
            val changeKey = concatTwo("", cheat.key)
            if (!isChangeApplied(entry.sessionId, changeKey, appliedAt, changeClock)) {
                return@forEach
            }
            // A cheat key parses as a catalog cheat, a custom cheat or null. Null is skipped
            // without a mark.
            when (val key = parseRomKey(cheat.key)) {
                is Catalog -> if (cheat.enabled) {
                    // Catalog cheats are recorded per ROM by version id and code hash; adding
                    // means enabled, deleting means disabled.
                    library.imageCache.addCatalogCheatToggle(rom.romFileId, key.versionId, key.codeHash)
                } else {
                    library.imageCache.deleteCatalogCheatToggle(rom.romFileId, key.versionId, key.codeHash)
                }

                is CustomCheat -> {
                    val row = cheats.findCustomCheat(key.cheatId)
                    // A custom cheat missing from the table or owned by another ROM is left alone
                    // and not marked.
                    if (row == null || row.romFileId != rom.romFileId) {
                        return@forEach
                    }
                    // Writes only when the enabled flag actually differs.
                    if (row.enabled != cheat.enabled) {
                        cheats.updateCustomCheat(row.copy(enabled = cheat.enabled))
                    }
                }

                null -> return@forEach
            }
            markChangeApplied(entry.sessionId, changeKey, appliedAt, changeClock)
            SyncFileUtils.logStep("settlement-cheat")
        }
        // Custom cheat edits are not deduplicated; every entry is processed in list order, each
        // gated by its own stamp.
        changes.custom.forEach { custom ->
            val key = parseRomKey(custom.key) as? CustomCheat
                ?: return@forEach
            // The stamp key here is built from the cheat id alone, not from the full change key.
            val changeKey = "" + key.cheatId
            if (!isChangeApplied(entry.sessionId, changeKey, appliedAt, changeClock)) {
                return@forEach
            }
            // The key is parsed a second time; the id check below decides whether anything is
            // written.
            val targetKey = parseRomKey(custom.key) as? CustomCheat
            // 编号里带 '/' 或 '\r' 的金手指不写入，只记为已处理
            if (targetKey != null && targetKey.cheatId.none { c -> c == '/' || c == '\r' }) {
                val targetCheat = cheats.findCustomCheat(targetKey.cheatId)
                when (custom.op) {
                    'D' -> if (targetCheat != null && targetCheat.romFileId == rom.romFileId) {
                        cheats.deleteCustomCheat(targetKey.cheatId)
                    }

                    'A', 'E' -> {
                        // Name, group and code text are trimmed before parsing and before being
                        // compared with the stored row.
                        val onlyName = custom.name.trim()
                        val onlyGroup = custom.group.trim()
                        val onlyText = custom.original.trim()
                        val onlyCheat = CheatUtils.parseEditForm(onlyText)
                        // Text that is neither savable nor has a usable line writes nothing, yet
                        // the change is still marked as applied.
                        val onlyShape = onlyCheat.canSave || onlyCheat.hasUsableLine()
                        if (onlyShape) {
                            if (targetCheat == null) {
                                // New cheats go after this ROM's existing ones: sort orders 3 and
                                // 7 give 8, and an empty list gives 1.
                                val sortOrder = (cheats.listCustomCheats(rom.romFileId)
                                    .maxOfOrNull { it.sortOrder } ?: 0L) + 1L
                                val row = CustomCheatRow(
                                    cheatId = targetKey.cheatId,
                                    romFileId = rom.romFileId,
                                    groupName = onlyGroup,
                                    description = onlyName,
                                    originalText = onlyText,
                                    sortOrder = sortOrder,
                                    enabled = custom.enabled,
                                    modifiedAt = appliedAt,
                                )
                                val values = ContentValues()
                                // DispatchFunction2 kind 10 fills the ContentValues from the row.
                                DispatchFunction2(10, row).invoke(values)
                                // insertOrThrow throws on a constraint failure, which propagates
                                // and rolls back the surrounding transaction.
                                cheats.database.insertOrThrow("custom_cheat", null, values)
                            } else if (targetCheat.romFileId == rom.romFileId && !(targetCheat.description == onlyName && targetCheat.groupName == onlyGroup && targetCheat.originalText == onlyText && targetCheat.enabled == custom.enabled)) {
                                // modifiedAt takes the seal file's write time, not the current
                                // time.
                                val updateRow = targetCheat.copy(
                                    description = onlyName,
                                    groupName = onlyGroup,
                                    originalText = onlyText,
                                    enabled = custom.enabled,
                                    modifiedAt = appliedAt,
                                )
                                cheats.updateCustomCheat(updateRow)
                            }
                        }
                    }
                }
            }
            // Marked even when nothing was written, so a rejected edit is not retried by the same
            // or an older seal file.
            markChangeApplied(entry.sessionId, changeKey, appliedAt, changeClock)
            SyncFileUtils.logStep("settlement-cheat")
        }
    }

    /** 变更比已记录的更新时返回 true；时间相同时比较来源序号 */
    fun isChangeApplied(
        sessionId: String,
        changeKey: String,
        appliedAt: Long,
        changeClock: Int,
    ): Boolean {
        // Returns true when the change should be applied. A change is newer if its time is later,
        // or if times tie and its source number is higher.
        val db = store as LibraryDatabase
        val progress = db.database
        val killswitch = progress.queryFirstOrNull(
            "SELECT applied_at, source FROM session_change_applied WHERE session_id = ? AND change_key = ?",
            arrayOf(sessionId, changeKey)
        ) { row -> row.getLong(0) to row.getInt(1) }
        // No recorded stamp means the change has never been applied.
        if (killswitch == null) return true
        val lastAt = killswitch.first
        val lastClock = killswitch.second
        val newer = appliedAt > lastAt
        val tied = appliedAt == lastAt
        // Example with a recorded stamp of (1000, 2): (1001, 0) gives true, (1000, 3) gives true,
        // and both (1000, 2) and (999, 9) give false.
        return newer || tied && changeClock > lastClock
    }

    /**
     * Records the stamp that isChangeApplied compares against. INSERT OR REPLACE replaces a
     * conflicting row instead of failing.
     */
    fun markChangeApplied(
        sessionId: String,
        changeKey: String,
        appliedAt: Long,
        changeClock: Int,
    ) {
        (store as LibraryDatabase).database.execSQL(
            "INSERT OR REPLACE INTO session_change_applied(session_id, change_key, applied_at, source) VALUES (?, ?, ?, ?)",
            arrayOf<Any>(sessionId, changeKey, appliedAt, changeClock)
        )
    }

    /** 在数据库事务中执行结算，提交后清理封存文件并登记备份 */
    @Throws(IOException::class)
    fun <T> runInTransaction(sessionId: String, cleanFiles: Boolean, block: () -> T): T {
        // Runs in this order: recovery cleanup, transaction, optional seal file deletion,
        // callback, optional backup registration. Each post-commit step reads the row again.
        val db = store as LibraryDatabase
        val settings = db.settingsCache
        val entry = settings.findPlaySession(sessionId)
        val baseDir = base as File
        if (entry != null) {
            // Runs before the transaction; an IOException here stops settlement before anything is
            // written.
            SaveFiles.cleanupRecovery(File(baseDir, SessionState.sha1Hex(entry.sha1)))
        }
        val write = db.database
        // Inside an outer transaction the block runs directly. The commit log, file deletion,
        // callback and backup registration are then left out.
        if (write.inTransaction()) {
            return block()
        }
        // Starts as true; SettleStep clears it only when the session was unsettled before the
        // block ran.
        val skipCallback = Ref.BooleanRef()
        skipCallback.element = true
        // Commits when the block returns and rolls back when it throws, so the steps below run
        // only after a successful commit.
        val result = write.withTransaction(SettleStep(write, skipCallback, this, sessionId, block, 3))
        SyncFileUtils.logStep("settlement-committed")
        if (cleanFiles) {
            // 封存文件在数据库提交之后才删
            val done = settings.findPlaySession(sessionId)
            if (
                done != null &&
                readSessionState(done) is Match
            ) {
                val file = sessionFile(done).toPath()
                Files.deleteIfExists(file)
                // Syncs the directory so the deletion is durable.
                SyncFileUtils.syncDirectory(sessionFile(done).parentFile!!)
            }
        }
        // The callback fires only for a session that went from unsettled to settled in this call,
        // never for one that was already settled.
        if (!skipCallback.element) {
            val done = settings.findPlaySession(sessionId)
            if (done != null && done.settled) {
                @Suppress("UNCHECKED_CAST")
                (cache as ((PlaySessionRow) -> Any?)?)?.invoke(done)
            }
        }
        if (cleanFiles) {
            val done = settings.findPlaySession(sessionId)
            if (done != null) {
                // Backups are registered for the save directory only when cleanFiles is set.
                WebDavClient(db, baseDir).registerPendingBackups(SessionState.sha1Hex(done.sha1))
            }
        }
        return result
    }

    /** 会话封存文件所在位置 */
    fun sessionFile(entry: PlaySessionRow): File {
        // For a hex name h, the path is base/h/h.session; each save's seal file sits in its own
        // directory.
        val sha1Hex = SessionState.sha1Hex(entry.sha1)
        return File(
            File(base as File, sha1Hex),
            concatTwoStrings(sha1Hex, ".session")
        )
    }

    /** 更新 ROM 目录名称与扫描时间，并重置其下文件位置的状态 */
    fun updateRomName(romFolderId: Long, name: String, lastFullScanAt: Long) {
        // Throws IllegalStateException when the folder row is missing.
        val library = (store as LibraryDatabase).catalogCache
        val existing = library.findRomFolder(romFolderId)
            ?: error("刚写入的 ROM 目录不见了")
        // A blank name keeps the current display name; status and the full-scan time are always
        // rewritten.
        library.updateRomFolder(
            existing.copy(
                displayName = name.ifBlank { existing.displayName },
                status = "",
                lastFullScanAt = lastFullScanAt,
            ),
        )
        // Each location in the folder is written only if its status differs, which saves unneeded
        // updates.
        library.listFileLocationsByFolder(romFolderId)
            .forEach { if (it.status != "") library.updateFileLocation(it.copy(status = "")) }
    }

    /**
     * Like updateRomName, but a missing folder is ignored and the last full-scan time is kept.
     */
    fun renameRom(name: String, romFolderId: Long) {
        val library = (store as LibraryDatabase).catalogCache
        val existing = library.findRomFolder(romFolderId) ?: return
        library.updateRomFolder(
            existing.copy(displayName = name.ifBlank { existing.displayName }, status = ""),
        )
        library.listFileLocationsByFolder(romFolderId)
            .forEach { if (it.status != "") library.updateFileLocation(it.copy(status = "")) }
    }

    /** 读取索引文件：条目表与已安装版本表 */
    @Throws(FileNotFoundException::class)
    fun loadIndex(): IndexSnapshot {
        // Requires the index constructor. A missing index.txt gives an empty snapshot rather than
        // an error.
        val file = File(store as File, "index.txt")
        if (!file.isFile) {
            return IndexSnapshot(emptyMap(), emptyMap())
        }
        val entries = LinkedHashMap<String, IndexEntry>()
        val installed = LinkedHashMap<String, String>()
        // The whole file is read on every call, so isInstalled and isSatisfied always see the
        // current file.
        val lines = file.readLines(Charsets.UTF_8)
        for (line in lines) {
            val parts = line.split(*charArrayOf())
            val kind = parts.first()
            if (kind == "") {
                // A matching line needs at least four fields, or indexing throws. A later line
                // with the same id replaces the entry but keeps its first position in the map.
                entries[parts[1]] = IndexEntry(parts[1], parts[2], parts[3], parts.getOrElse(4) { "" })
                continue
            }
            if (kind == "") {
                installed[parts[1]] = parts[2]
            }
        }
        return IndexSnapshot(entries, installed)
    }

    /** "any" 模式下至少装了一项；否则所有必需项都要已装 */
    @Throws(FileNotFoundException::class)
    fun isSatisfied(requirement: Requirement): Boolean {
        // Each isInstalled call reloads index.txt, so n items cause n file reads here, plus more
        // in the non-any branch.
        val present = requirement.items.filter { isInstalled(it.key) }
        if (requirement.satisfy == "any") {
            if (present.isEmpty()) {
                return false
            }
        } else {
            // Outside any mode, only required items count. For example, required A installed and
            // required B missing gives false, and a list with no required items gives true.
            val required = requirement.items.filter { it.required }
            if (required.isNotEmpty()) {
                return required.all { isInstalled(it.key) }
            }
        }
        return true
    }

    @Throws(FileNotFoundException::class)
    fun isInstalled(id: String): Boolean {
        // Locks on keyStore, so concurrent checks on one instance do not read the index file at
        // the same time.
        synchronized(keyStore) {
            val index = loadIndex()
            val entry = index.entries[id]
            if (entry != null) {
                // State known counts as installed whatever the version. Otherwise the installed
                // map must list exactly the entry's version.
                return entry.state == "known" || index.installed[id] == entry.version
            }
        }
        // Ids absent from the index are never installed.
        return false
    }

    /** 结算所有未结算的会话；sha1 不为空时只处理该存档 */
    @Throws(IOException::class)
    fun settlePending(closeUnsettled: Boolean, sha1: ByteArray?) {
        val library = store as LibraryDatabase
        val settings = library.settingsCache
        // Selects the candidate sessions oldest first, with ties broken by session id.
        val ids = settings.database.queryList(
            "SELECT session_id FROM play_session\nWHERE launch_kind = ? AND (settled = 0 OR end_method = ?)\nORDER BY started_at, session_id",
            arrayOf("", ""),
        ) { row -> row.getString(0) }
        // The !! assumes each selected id still has a row when it is read here.
        val sessions = ids.map { settings.findPlaySession(it)!! }
        val matching = sessions.filter { sha1 == null || it.sha1.contentEquals(sha1) }
        // For a single save (sha1 given), a recovery cleanup IOException is rethrown. In a full
        // pass it is logged and only that session is deferred.
        val ready = matching.filter { entry ->
            try {
                SaveFiles.cleanupRecovery(File(base as File, SessionState.sha1Hex(entry.sha1)))
                true
            } catch (e: IOException) {
                if (sha1 != null) {
                    throw e
                }
                Log.w("", "settlement deferred base=" + SessionState.sha1Hex(entry.sha1), e)
                false
            }
        }
        val settled = HashSet<String>()
        // First pass: every session whose seal file matches is settled before any session is
        // closed.
        for (entry in ready) {
            val state = readSessionState(entry)
            if (state is Match) {
                val key = entry.sessionId
                runInTransaction(key, false, SyncTask2(this, key, state.data, 9))
                settled.add(key)
            }
        }
        // Second pass: each row is re-read, since settling in the first pass may have changed it.
        for (entry in ready) {
            if (settled.contains(entry.sessionId)) {
                continue
            }
            val current = settings.findPlaySession(entry.sessionId) ?: continue
            val key = current.sessionId
            when (val state = readSessionState(current)) {
                is Match -> runInTransaction(key, false, SyncTask2(this, key, state.data, 9))
                is Other -> {
                    if (settings.findPlaySession(state.data.sessionId) == null) {
                        state.file.delete()
                    }
                    // A session whose seal file belongs to another session is closed only when
                    // closeUnsettled is set.
                    if (!current.settled && closeUnsettled) {
                        runInTransaction(key, false, PendingSessionTask(this, current, 0))
                    }
                }

                is Missing, is Unreadable -> if (!current.settled && closeUnsettled) {
                    // Same rule for a missing or unreadable seal file, using task kind 1.
                    runInTransaction(key, false, PendingSessionTask(this, current, 1))
                }
            }
        }
    }

    /** 取文件大小与修改时间，读不到时退回扫描目标或当前时间 */
    fun resolveTiming(target: ScanTarget, fileRef: FileRef?): Range {
        // Requires keyStore to hold a SystemClock. The fallbacks are the target's recorded size
        // and time, or size 0 at the current time.
        val kind = target.kind
        val clock = keyStore as SystemClock
        // Without a file handle, a target with kind data keeps its recorded size and time; without
        // kind data it becomes (0, now).
        if (fileRef == null) {
            return if (kind != null) Range(kind.size, kind.modifiedAtMillis)
            else Range(0L, clock.epochMillis())
        }
        return try {
            // Only an IOException falls back to the same values; any other exception propagates.
            val result = fileRef.stamp()
            Range(result.size, result.modifiedAtMillis)
        } catch (e: IOException) {
            when {
                kind != null -> Range(kind.size, kind.modifiedAtMillis)
                else -> Range(0L, clock.epochMillis())
            }
        }
    }

    /** 用本机身份证书建立 TLS 上下文 */
    @Throws(
        KeyManagementException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        UnrecoverableKeyException::class,
    )
    fun createSslContext(): SSLContext {
        // Requires the LAN constructor: keyStore is the KeyStore and base is the alias.
        val keys = keyStore as KeyStore
        val alias = base as String
        val certificateChain = keys.getCertificateChain(alias)
        val certificates = certificateChain.map { it as X509Certificate }.toTypedArray()
        // A null password is used because the key is read from the key store under the alias, with
        // no password of its own.
        val key = keys.getKey(alias, null) as PrivateKey
        // The key manager is given this instance, the X.509 chain and the private key.
        val keyManagers = arrayOf<KeyManager>(IdentityKeyManager(this, certificates, key))
        val context = SSLContext.getInstance("TLS")
        // A new SecureRandom seeds each context, and each call builds a separate context.
        context.init(keyManagers, arrayOf<TrustManager>(PeerTrustManager()), SecureRandom())
        return context
    }

    /** 把一个扫描结果写入文件位置表 */
    fun applyPrepared(
        romFolderId: Long,
        prepared: ResultBase,
        lastSeenAt: Long,
        outcome: Outcome,
        existing: PeerRegistry,
        tx: DatabaseTransaction,
        timer: ElapsedTracker,
        descriptors: ArrayList<ArchiveDescriptor>,
    ): SettleOutcome {
        // Every path that writes ends with onApplied and then maybeCommit. A Cancelled result
        // returns before both.
        val onApplied = outcome.onApplied
        if (prepared is FileEntry) {
            // Write time is added in finally, so it is counted even when the save throws.
            val rawStart = System.nanoTime()
            try {
                tx.begin()
                // A plain file entry is stored with an empty member path and no ROM id. Its timing
                // comes from the target alone, since no handle is passed.
                saveLocation(
                    region = romFolderId,
                    file = prepared.file,
                    seenAt = lastSeenAt,
                    matchState = "",
                    timing = resolveTiming(prepared.file, null),
                    existing = existing,
                )
            } finally {
                timer.writeMs += System.nanoTime() - rawStart
            }
            onApplied()
            tx.maybeCommit()
            return SettleFailed
        }
        // Anything that is not a FileEntry must be a PreparedRead, or the cast throws.
        val pipeline = prepared as PreparedRead
        // Read, inflate and hash times come from the earlier read stage and are added before
        // cancellation is checked.
        timer.readMs += pipeline.readMs
        timer.inflateMs += pipeline.inflateMs
        timer.hashMs += pipeline.hashMs
        val isCancelled = outcome.isCancelled
        // Cancellation is checked before matching, after matching and after importing.
        if (isCancelled()) return Cancelled
        val handle = pipeline.fileRef
        val timing = resolveTiming(pipeline.target, handle)
        return when (val scanned = pipeline.result) {
            is Ok -> {
                val scannedArchive = scanned as Ok
                val rawStart = System.nanoTime()
                // Matches each ROM against the catalog held in base.
                val matches = scannedArchive.roms.map { it to ArchiveScanner.resolveMatch(it, base as GameCatalog) }
                timer.matchMs += System.nanoTime() - rawStart
                if (isCancelled()) return Cancelled
                val imported = Ref.IntRef()
                val missing = Ref.IntRef()
                // The importer writes the rows and counts results into imported and missing.
                // measureTime adds its duration to the timer.
                PackUtils2.measureTime(timer, RomFileImporter(tx, matches, this, romFolderId, pipeline, timing, lastSeenAt, existing, imported, missing, outcome, scannedArchive, descriptors))
                if (isCancelled()) return Cancelled
                onApplied()
                tx.maybeCommit()
                // Example: 5 ROMs, 2 imported, 1 missing and 0 unreadable members give
                // SettleApplied(0, 4, 2, 1).
                ImportedSummary(scannedArchive.roms.size, imported.element, missing.element, scannedArchive.unreadableMembers.size)
            }

            is NoRom -> {
                // An archive without ROMs is recorded by InvalidRomTask with the same timing and
                // location index.
                PackUtils2.measureTime(
                    timer,
                    InvalidRomTask(tx, this, romFolderId, pipeline, lastSeenAt, timing, existing, descriptors),
                )
                onApplied()
                tx.maybeCommit()
                NoRomOutcome
            }

            is Failed -> {
                val failedArchive = scanned as Failed
                // A file that changed during the scan writes no row; only onApplied and the commit
                // run.
                if (failedArchive.reason == FailReason.CHANGED) {
                    onApplied()
                    tx.maybeCommit()
                    return Changed
                }
                val rawStart = System.nanoTime()
                try {
                    tx.begin()
                    // Other failures store the archive as a location without a member path or ROM
                    // id.
                    saveLocation(
                        region = romFolderId,
                        file = pipeline.target,
                        seenAt = lastSeenAt,
                        matchState = "",
                        timing = timing,
                        existing = existing,
                    )
                } finally {
                    timer.writeMs += System.nanoTime() - rawStart
                }
                onApplied()
                tx.maybeCommit()
                return SettleFailed
            }
        }
    }

    fun saveLocation(
        region: Long,
        file: ScanTarget,
        seenAt: Long,
        matchState: String,
        timing: Range,
        existing: PeerRegistry,
    ) {
        // Stores a location with an empty member path and no ROM id.
        upsertFileLocation(
            region = region,
            documentUri = file.path,
            romKey = "",
            fileName = file.name,
            timing = timing,
            seenAt = seenAt,
            romFileRegion = null,
            matchState = matchState,
            existing = existing,
        )
    }

    /** 借已有索引判断插入还是更新，写入后同步索引 */
    fun upsertFileLocation(
        region: Long,
        documentUri: String,
        romKey: String,
        fileName: String,
        timing: Range,
        seenAt: Long,
        romFileRegion: Long?,
        matchState: String?,
        existing: PeerRegistry,
    ) {
        // Whether to insert or update is decided only from the in-memory index keyed by
        // joinKey(uri, member), never by querying the table.
        val size = timing.size
        val modifiedAt = timing.modifiedAt
        val row = NewFileLocation(
            romFolderId = region,
            documentUri = documentUri,
            memberPath = romKey,
            fileName = fileName,
            size = size,
            modifiedAt = modifiedAt,
            status = "",
            lastSeenAt = seenAt,
            romFileId = romFileRegion,
            emptyReason = matchState,
            archiveMemberRulesVersion = 0,
        )
        // The lookup key must match the one used on write-back below, or the next call would
        // insert the same location again.
        val indexedExisting = existing.locations[PeerRegistry.joinKey(documentUri, romKey)]
        val rawCache = store as LibraryDatabase
        if (indexedExisting == null) {
            val catalog = rawCache.catalogCache
            val values = ContentValues()
            DispatchFunction2(12, row).invoke(values)
            // insertOrThrow returns the new row id, which the indexed copy keeps for later
            // updates.
            val id = catalog.database.insertOrThrow("file_location", null, values)
            val created = FileLocationRow(
                locationId = id,
                romFolderId = region,
                documentUri = documentUri,
                memberPath = romKey,
                fileName = fileName,
                size = size,
                modifiedAt = modifiedAt,
                status = "",
                lastSeenAt = seenAt,
                romFileId = romFileRegion,
                emptyReason = matchState,
                archiveMemberRulesVersion = 0,
            )
            // The new row is added to the index, so a second call with the same uri and member
            // updates instead of inserting.
            existing.locations[PeerRegistry.joinKey(documentUri, romKey)] = created
            return
        }
        // Updates keep the stored location id. Status and the archive rules version are reset on
        // every write.
        val updated = FileLocationRow(
            locationId = indexedExisting.locationId,
            romFolderId = region,
            documentUri = documentUri,
            memberPath = romKey,
            fileName = fileName,
            size = size,
            modifiedAt = modifiedAt,
            status = "",
            lastSeenAt = seenAt,
            romFileId = romFileRegion,
            emptyReason = matchState,
            archiveMemberRulesVersion = 0,
        )
        rawCache.catalogCache.updateFileLocation(updated)
        existing.locations[PeerRegistry.joinKey(documentUri, romKey)] = updated
    }

    companion object {
        /**
         * Matches the alias the LAN constructor stores in base, so keys generated here are found
         * by createSslContext.
         */
        private const val LAN_ALIAS = "pocket-museum-lan"

        /** The LAN identity factory, reached as SettlementManager.sentinel.createIdentity(...). */
        val sentinel: Companion get() = this

        /**
         * This device's LAN TLS identity: an EC key pair kept in the Android key store under
         * pocket-museum-lan (created on first use, self-signed with the device id as its
         * subject) and the paired-device preferences.
         */
        fun createIdentity(context: android.content.Context, deviceId: String): SettlementManager {
            // The Android key store must be loaded with null before use.
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
            // The key pair is generated only once; later calls reuse the stored one with its
            // original subject.
            if (!keyStore.containsAlias(LAN_ALIAS)) {
                val generator = java.security.KeyPairGenerator.getInstance(
                    android.security.keystore.KeyProperties.KEY_ALGORITHM_EC,
                    "AndroidKeyStore",
                )
                generator.initialize(
                    android.security.keystore.KeyGenParameterSpec.Builder(
                        LAN_ALIAS,
                        android.security.keystore.KeyProperties.PURPOSE_SIGN or
                            android.security.keystore.KeyProperties.PURPOSE_VERIFY,
                    )
                        .setDigests(android.security.keystore.KeyProperties.DIGEST_SHA256)
                        .setCertificateSubject(javax.security.auth.x500.X500Principal("CN=$deviceId"))
                        .build(),
                )
                generator.generateKeyPair()
            }
            // Paired-device preferences are private to the app and passed as the registry source.
            val prefs = context.applicationContext.getSharedPreferences("device-lan-pairings", android.content.Context.MODE_PRIVATE)
            return SettlementManager(deviceId, prefs, keyStore)
        }

        @JvmStatic
        fun allMatchSlot(files: ArrayList<FileLocationRow>, file: ScanTarget, mismatch: Boolean): Boolean {
            // Returns true only when no mismatch was flagged and rows already exist for this path.
            // Every row must also have a non-empty empty reason and the target's size and time,
            // and zip files additionally need every row at archive rules version 2.
            if (mismatch) {
                return false
            }
            val kind = file.kind
            return files.filter { it.documentUri == file.path }.let { previous ->
                previous.isNotEmpty()
                    && (!PackUtils2.isZipExtension(file.name) || previous.all { it.archiveMemberRulesVersion == 2 })
                    && previous.all { it.emptyReason != "" }
                    && previous.all { it.size == kind.size && it.modifiedAt == kind.modifiedAtMillis }
            }
        }

        @JvmStatic
        fun buildStats(
            candidates: Ref.IntRef,
            empty: Ref.IntRef,
            failed: Ref.IntRef,
            unreadable: Ref.IntRef,
            inflateMs: Ref.IntRef,
            timer: ElapsedTracker,
            cleaned: Ref.IntRef,
            tx: DatabaseTransaction,
            cancelled: Boolean,
        ): ScanReport {
            // Nanosecond totals are divided by 1,000,000 with truncation, so 2,500,000 ns gives 2
            // ms. Write time includes the transaction's own time.
            return ScanReport(
                candidates.element,
                empty.element,
                failed.element,
                unreadable.element,
                inflateMs.element,
                timer.fileCount,
                cleaned.element,
                cancelled,
                false,
                false,
                timer.readMs / 1_000_000,
                timer.matchMs / 1_000_000,
                timer.inflateMs / 1_000_000,
                timer.hashMs / 1_000_000,
                (timer.writeMs + tx.totalNanos) / 1_000_000,
                tx.commitCount + timer.folderCount,
                0,
            )
        }

        @JvmStatic
        fun isSafeRelativePath(path: String): Boolean {
            // Examples: "a\b" is normalized to "a/b"; "/x" and "C:x" fail; "dir/" fails on the
            // unnormalized trailing-separator check.
            if (path.isEmpty()) return false
            val normalized = path.replace('\\', '/')
            return !normalized.startsWith("/") &&
                !normalized.contains(":") &&
                normalized.split(*charArrayOf()).none { it == ".." } &&
                !path.endsWith('/') &&
                !path.endsWith('\\')
        }
    }
}


/** The system-file index's package source: only kept, never read back. */
private typealias PackageSource = String

/** A scanned archive's ROM files together with the member names read from it. */
private typealias ArchiveDescriptor = Pair<ScanTarget, Set<String>>

/**
 * The settle result for an archive whose ROMs were written: its unreadable members count as
 * failures, its game ROMs as inserted, the ROMs imported anew as updated and its non-game ROMs as linked.
 */
@Suppress("FunctionName")
private fun ImportedSummary(romCount: Int, imported: Int, nonGames: Int, unreadable: Int): SettleOutcome =
    SettleApplied(unreadable, romCount - nonGames, imported, nonGames)

/** Runs [block] in one transaction of [db] (kind 3); the session's callback is due once it has settled there. */
private class SettleStep<T>(
    val db: SQLiteDatabase,
    val skipCallback: Ref.BooleanRef,
    val owner: SettlementManager,
    val sessionId: String,
    val block: () -> T,
    val kind: Int,
) : () -> T {
    // The row is read before block runs; a missing row counts as settled, so the callback stays
    // skipped.
    override fun invoke(): T {
        val settings = (owner.store as LibraryDatabase).settingsCache
        val wasSettled = settings.findPlaySession(sessionId)?.settled ?: true
        val result = block()
        if (!wasSettled) skipCallback.element = false
        return result
    }
}

/** Runs [body] in a transaction that commits when it returns and rolls back when it throws. */
private fun <T> SQLiteDatabase.withTransaction(body: () -> T): T {
    // setTransactionSuccessful runs only when body returns. endTransaction then commits, or rolls
    // back if body threw.
    beginTransaction()
    try {
        val result = body()
        setTransactionSuccessful()
        return result
    } finally {
        endTransaction()
    }
}

/** The system-file index (index.txt): known entries and installed versions by id. */
data class IndexSnapshot(val entries: Map<String, IndexEntry>, val installed: Map<String, String>)

/** One index.txt entry; a state of "known" counts as installed. */
data class IndexEntry(val id: String, val version: String, val state: String, val extra: String = "")

/** Closes an unsettled play session whose seal file is another session's (kind 0) or missing or unreadable (kind 1). */
class PendingSessionTask(val owner: SettlementManager, val session: PlaySessionRow, val kind: Int) : () -> Unit {
    /**
     * Re-reads the row. A missing or already settled session is left unchanged; otherwise it is
     * marked settled with end method 无数据的取消, the same value resolveEmpty writes.
     */
    override fun invoke() {
        val settings = (owner.store as LibraryDatabase).settingsCache
        val current = settings.findPlaySession(session.sessionId) ?: return
        if (current.settled) return
        settings.updatePlaySession(current.copy(settled = true, endMethod = "无数据的取消"))
    }
}

