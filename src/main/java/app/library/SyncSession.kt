package app.library

import app.bridge.CheatUtils
import app.library.SaveFiles as LoadGuard
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlin.jvm.internal.Ref
import app.capture.FileStamp
import app.capture.HistoryRetention
import app.capture.SyncActivityLocks
import transfer.RecompareException
import app.capture.Loss as TransferEntry
import app.library.SyncRomIdentity as SyncUnit

class SyncSession(
    val store: SyncStore,
    val debugTarget: Pair<String, Long>?,
) {
    companion object {
        // Runs the block directly, or through the timer when one is attached.
        private fun <T> timed(
            transferScope: CompareMetrics2?,
            firstSighting: CompareMetrics?,
            step: CaptureStep,
            block: () -> T,
        ): T {
            return if (transferScope == null) block() else transferScope.measure(step, firstSighting, block)
        }

        private fun manifestItem(
            firstSighting: CompareMetrics?,
            transferScope: CompareMetrics2?,
            kind: ItemKind,
            bytes: ByteArray,
            stamp: ItemVersion?,
        ): ManifestItem {
            if (firstSighting != null && transferScope != null) {
                firstSighting.itemCounts[kind.ordinal] += 1L
                firstSighting.itemBytes[kind.ordinal] += bytes.size.toLong()
            }
            val tag = timed(transferScope, firstSighting, CaptureStep.TAG) {
                MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            }
            return ManifestItem(kind, tag, stamp)
        }
    }

    var manifestReady = false
    var strictMode = false

    // Cleared whenever a tracked file changes; reconcilePlan only passes plans while it is set.
    var selectedKeys: Set<TransferEntry>? = null

    // Units announced by the last applied manifest.
    var expectedUnits: Set<SyncUnit> = emptySet<SyncUnit>()

    /** The save store under the name SessionTask's history-key lookup uses. */
    val library: SyncStore get() = store

    // History retention after a merge (BackgroundTask2 kind 11): the unit a key names, the store
    // of its base, and the held plan's confirmation and recording.
    val repository: SyncStore get() = store

    fun parseUnit(value: String, key: String): SyncUnit = parseUnitKey(value, key)

    fun confirmationOf(preview: HistoryRetention): HistoryRetention? = reconcilePlan(preview)

    fun commit(preview: HistoryRetention) = recordFiles(preview)
    var releaseMode = true
    var includeHistory = true
    var dependencyMap: Map<String, List<FileStamp>> = emptyMap<String, List<FileStamp>>()
    var lastFiles: Map<String, FileStamp> = emptyMap<String, FileStamp>()
    var knownPairs: Set<Pair<String, String>> = emptySet<Pair<String, String>>()

    @Throws(SyncFailure::class)
    fun receive(key: String, tag: String?, incoming: ByteArray, units: List<*>?, origin: String?): CompareResult {
        return try {
            store.runTask { store.applyIncoming(this@SyncSession, key, tag, incoming, units, origin) }
        } catch (error: BlockedException) {
            CompareResult(CompareStatus.BLOCKED, null, null)
        } catch (error: RecompareException) {
            CompareResult(CompareStatus.RECOMPARE, null, null)
        } catch (error: SyncFailure) {
            error.key = key
            throw error
        }
    }

    @Throws(IOException::class)
    fun buildPlan(transferScope: CompareMetrics2?, firstSighting: CompareMetrics?): SyncPlan {
        val historyInvalid = Ref.BooleanRef()
        val items = LinkedHashMap<String, ManifestItem>()
        val dependencies = LinkedHashMap<String, UnitDependency>()
        val diagnostics = LinkedHashMap<String, String>()

        val target = debugTarget
        val userEntries = if (target == null) timed(transferScope, firstSighting, CaptureStep.SNAPSHOT) { store.userEntries() } else emptyMap<EntryKey2, EntryValue>()
        for ((key, entryValue) in userEntries) {
            var value = entryValue
            if (!releaseMode) {
                val owner = key.owner
                if (owner.startsWith("disc_set:") || owner.startsWith("multipart:")) continue
                if (LoadGuard.isMulti(owner)) continue
            }
            if (!releaseMode && key.scope == "platform-setting" && key.owner == "") {
                value = value.copy(key = EntryKey2("global-setting", "*", key.name))
            }
            val name = SyncKeys.userKey(value.key)
            val bytes = timed(transferScope, firstSighting, CaptureStep.ENCODE) { SyncCodec.writeUserEntries(listOf(value)) }
            items[name] = manifestItem(firstSighting, transferScope, ItemKind.USER, bytes, value.stamp())
        }

        if (target == null) {
            val bytes = captureEncoded(store::playSnapshot, ::encodePlay, firstSighting, transferScope)
            items["play"] = manifestItem(firstSighting, transferScope, ItemKind.PLAY, bytes, null)
        }

        val indexed = timed(transferScope, firstSighting, CaptureStep.INDEX) { store.indexedUnits() }
        val units = (timed(transferScope, firstSighting, CaptureStep.INDEX) { store.allUnits() } + expectedUnits).toSet()
        val scoped = units.filter { target == null || Pair(it.game, it.scope) == target }
        val allowed = scoped.filter { releaseMode || LoadGuard.isSaveName(it.game) }
        val wanted = allowed.filter { manifestReady || it in indexed || LoadGuard.isMulti(it.game) }

        for (unit in wanted) {
            val game = unit.game
            if (LoadGuard.isMulti(game) && !manifestReady && unit !in indexed && !store.hasUnit(unit)) continue
            val docs = try {
                timed(transferScope, firstSighting, CaptureStep.SNAPSHOT) {
                    store.runTask {
                        SaveSlot.entries.map { slot ->
                            runCatching { store.slotSave(unit, slot) }.getOrNull()
                                .also { if (it == null) historyInvalid.element = true }
                        }
                    }
                }
            } catch (error: IllegalStateException) {
                null
            } catch (error: IOException) {
                null
            }
            if (docs == null && transferScope != null && firstSighting != null) {
                firstSighting.snapshotFailures += 1L
            }

            var archive: List<SyncSaveDocument> = emptyList<SyncSaveDocument>()
            if (includeHistory) {
                try {
                    archive = timed(transferScope, firstSighting, CaptureStep.SNAPSHOT) { store.coreSaves(unit) }
                } catch (error: IllegalStateException) {
                    // Falls back to the per-slot saves below.
                } catch (error: IOException) {
                    // Falls back to the per-slot saves below.
                }
            }
            if (archive.isNotEmpty()) {
                for (document in archive) {
                    val refName = document.binding?.coreKey
                    val header = document.snapshot
                    val name = SyncKeys.saveKey(game, unit.scope, header.content.unit, refName)
                    try {
                        val bytes = timed(transferScope, firstSighting, CaptureStep.ENCODE) { SyncCodec.writeSave(document) }
                        items[name] = manifestItem(firstSighting, transferScope, ItemKind.SAVE, bytes, header.value)
                    } catch (error: IllegalStateException) {
                        diagnostics[name] = "blocked"
                    } catch (error: IOException) {
                        diagnostics[name] = "unavailable"
                    }
                }
            } else {
                for ((index, slot) in SaveSlot.entries.withIndex()) {
                    val name = SyncKeys.saveKey(game, unit.scope, slot, null)
                    try {
                        val doc = docs?.get(index) ?: timed(transferScope, firstSighting, CaptureStep.SNAPSHOT) { store.slotSave(unit, slot) }
                        // Core-specific saves are skipped unless includeHistory is set.
                        if (!includeHistory && doc.binding != null) continue
                        val bytes = timed(transferScope, firstSighting, CaptureStep.ENCODE) { SyncCodec.writeSave(doc) }
                        items[name] = manifestItem(firstSighting, transferScope, ItemKind.SAVE, bytes, doc.snapshot.value)
                    } catch (error: IllegalStateException) {
                        diagnostics[name] = "blocked"
                    } catch (error: IOException) {
                        diagnostics[name] = "unavailable"
                    }
                }
            }

            val historyName = SyncKeys.historyKey(game, unit.scope)
            try {
                val bytes = captureEncoded({ store.historyArchive(unit) }, ::encodeHistory, firstSighting, transferScope)
                items[historyName] = manifestItem(firstSighting, transferScope, ItemKind.HISTORY, bytes, null)
            } catch (error: IOException) {
                diagnostics[historyName] = "unavailable"
                continue
            }

            val dependency = try {
                store.dependencyFor(game)
            } catch (error: IllegalStateException) {
                null
            } catch (error: IOException) {
                null
            }
            if (dependency == null) continue
            dependencies["$game:${unit.scope}"] = dependency
        }

        var missing = allowed.filter { it !in indexed }.map { SyncKeys.historyKey(it.game, it.scope) }.toSet()
        firstSighting?.let { it.unavailableCount = diagnostics.size }
        dependencyMap = dependencies.keys.associate { key ->
            val base = key.substringBefore(':')
            base to store.dependentsOf(base)
        }
        selectedKeys = null
        lastFiles = emptyMap<String, FileStamp>()

        val publishedItems = items.filterKeys { it in ManifestFilter.visibleKeys(items.keys, releaseMode, includeHistory) }
        val publicDiagnostics = diagnostics.filterKeys { it in ManifestFilter.visibleKeys(diagnostics.keys, releaseMode, includeHistory) }
        // Outside release mode, save and history keys of multi-part games are not listed as missing.
        if (!releaseMode) {
            missing = missing.filter { entry ->
                val multi = if (!entry.startsWith("save:") && !entry.startsWith("history:")) {
                    false
                } else {
                    val base = entry.split(':').getOrNull(1)
                    if (base == null) false else LoadGuard.isMulti(base)
                }
                !multi
            }.toSet()
        }
        val manifest = SyncLanManifest(
            store.storeId(),
            publishedItems,
            publicDiagnostics,
            true,
            missing,
            true,
            false,
            true,
            dependencies,
            true,
            true,
        )
        return SyncPlan(manifest, publicDiagnostics)
    }

    // Takes the snapshot on the store's worker, reports when it is taken, then encodes it.
    private fun <T> captureEncoded(
        snapshot: () -> T,
        encode: (T) -> ByteArray,
        firstSighting: CompareMetrics?,
        transferScope: CompareMetrics2?,
    ): ByteArray {
        val capture: (() -> Unit) -> ByteArray = { onCaptured ->
            store.runTask {
                val value = snapshot()
                onCaptured()
                timed(transferScope, firstSighting, CaptureStep.ENCODE) { encode(value) }
            }
        }
        val bytes: ByteArray
        if (transferScope == null) {
            bytes = capture {}
        } else {
            val clock = transferScope.clock
            val start = clock()
            val stopwatch = StageStopwatch(clock) { firstSighting?.markPosted(it) }
            val finished = Ref.BooleanRef()
            bytes = try {
                capture { CompareMetrics2.finish(finished, stopwatch, firstSighting, transferScope, start) }
            } finally {
                CompareMetrics2.finish(finished, stopwatch, firstSighting, transferScope, start)
            }
        }
        return bytes
    }

    // Returns the plan only while a selection is held and every entry it lists with a
    // known (base, scope) pair is part of that selection.
    fun reconcilePlan(plan: HistoryRetention): HistoryRetention? {
        val files = plan.files
        val dirs = files.map { File(it.path).parent }.toSet()
        val expected = lastFiles.values
        val unstable = expected.any { File(it.path).parent in dirs && CheatUtils.stamp(File(it.path)) != it } ||
            files.any { file -> lastFiles[file.path]?.let { prior -> file != prior } ?: (file.digest != null || file.length != 0L) }

        if (selectedKeys != null && unstable) selectedKeys = null

        val entries = plan.entries
        if (entries.isEmpty()) return null

        val pinned = selectedKeys ?: return null
        val present = entries.filter { Pair(it.key.substringBefore(':'), it.key.substringAfterLast(':')) in knownPairs }
        return plan.takeIf { pinned.containsAll(present) }
    }

    fun recordFiles(snapshot: HistoryRetention) {
        if (selectedKeys == null) return
        val merged = lastFiles
        lastFiles = merged + snapshot.files.associate { it.path to CheatUtils.stamp(File(it.path)) }
    }

    fun readInStore(key: String): ByteArray? {
        return store.runTask { readUnit(key) }
    }

    /** The names the sync exchange uses for [readInStore], [receive] and the pinned selection. */
    fun fetchUnit(key: String): ByteArray? = readInStore(key)

    fun processIncoming(key: String, tag: String?, incoming: ByteArray, units: List<*>?, origin: String?): CompareResult =
        receive(key, tag, incoming, units, origin)

    // The LAN batch runner's (app.cheats.SyncSession) names: read a unit, commit one, and run
    // bookkeeping on the store's task queue.
    fun read(key: String): ByteArray? = readInStore(key)

    fun commit(key: String, tag: String?, incoming: ByteArray, units: List<*>?, origin: String?): CompareResult =
        receive(key, tag, incoming, units, origin)

    val queue: SyncSession get() = this

    fun post(block: () -> Unit) {
        store.runTask(block)
    }

    var indexSnapshot: Set<TransferEntry>?
        get() = selectedKeys
        set(value) { selectedKeys = value }

    var indexedFiles: Map<String, FileStamp>
        get() = lastFiles
        set(value) { lastFiles = value }

    fun encodeArchive(archive: SyncHistoryArchive): ByteArray = encodeHistory(archive)

    fun encodeHistory(u: SyncHistoryArchive): ByteArray {
        val entryOrder = compareBy<SyncHistoryEntry>({ it.sequence }, { it.group.saveBasename }, { it.group.sourceDevice }, { it.group.purpose }, { it.contentHash })
        val accessOrder = compareBy<SyncHistoryGroup>({ it.saveBasename }, { it.sourceDevice }, { it.purpose })
        val entries = u.history.entries.sortedWith(entryOrder).toCollection(LinkedHashSet())
        val history = u.history
        val latest = history.retiredThrough.toSortedMap(accessOrder)
        val groups = history.protected.toSortedMap().mapValues { (_, value) ->
            value.sortedWith(entryOrder).toCollection(LinkedHashSet())
        }
        val markers = history.resolved.sorted().toCollection(LinkedHashSet())
        val archive = u.copy(
            history = SyncHistory(entries, latest, groups, markers),
            contents = u.contents.toSortedMap(),
        )
        return SyncCodec.writeHistory(archive, strictMode)
    }

    fun encodePlay(snapshot: SyncPlaySnapshot): ByteArray {
        val records = snapshot.sessions.filter { releaseMode || it.contentKind == "cartridge" }
        return SyncCodec.encodeSortedPlay(SyncPlaySnapshot(records, snapshot.external))
    }

    // Parses "save:<game>:<scope>:<slot>[:<core>]" or "history:<game>:<scope>";
    // multi-part games must use scope 0.
    fun parseUnitKey(value: String, key: String): SyncUnit {
        val parts = value.split(':')
        require(parts[0] == key)
        if (key == "save") {
            require((parts.size == 4 || parts.size == 5) && (LoadGuard.isSaveName(parts[1]) || LoadGuard.isMulti(parts[1])))
            require(parts.size != 5 || includeHistory || LoadGuard.isSaveName(parts[1]))
            val boot = parts[2].toLong()
            require(boot >= 0 && (!LoadGuard.isMulti(parts[1]) || boot == 0L))
            return SyncUnit(parts[1], boot)
        }
        require((parts.size == 3 && (LoadGuard.isSaveName(parts[1]) || LoadGuard.isMulti(parts[1]))))
        val boot = parts[2].toLong()
        require(boot >= 0 && (!LoadGuard.isMulti(parts[1]) || boot == 0L))
        return SyncUnit(parts[1], boot)
    }

    fun applyManifest(manifest: SyncLanManifest) {
        require(manifest.complete)
        val keys = manifest.items.keys + manifest.diagnostics.keys + manifest.gamesMissingRestore
        val unitKeys = keys.filter { it.startsWith("save:") || it.startsWith("history:") }
        val units = unitKeys.map { parseUnitKey(it, if (it.startsWith("save:")) "save" else "history") }
        expectedUnits = units.toSet()
        manifestReady = true
    }

    @Throws(IOException::class)
    fun readUnit(key: String): ByteArray? {
        return when {
            key.startsWith("user:") -> store.userEntries().entries
                .firstOrNull { SyncKeys.userKey(it.key) == key }
                ?.let { SyncCodec.writeUserEntries(listOf(it.value)) }
            key == "play" -> encodePlay(store.playSnapshot())
            key.startsWith("save:") -> {
                val unit = resolveUnit(key, "save")
                val parts = key.split(':')
                val slot = SaveSlot.valueOf(if (parts.size == 5) parts[3] else parts.last())
                if (unit == null) {
                    null
                } else {
                    val document = if (parts.size == 5) store.coreSave(unit, slot, parts[4]) else store.slotSave(unit, slot)
                    SyncCodec.writeSave(document)
                }
            }
            key.startsWith("history:") -> resolveUnit(key, "history")?.let { encodeHistory(store.historyArchive(it)) }
            else -> throw IllegalArgumentException("unsupported sync unit")
        }
    }

    @Throws(IOException::class)
    fun resolveUnit(unit: String, prefix: String): SyncUnit? {
        val address = parseUnitKey(unit, prefix)
        return address.takeIf {
            expectedUnits.contains(it) ||
                store.hasUnit(it)
        }
    }

    // With a debug target set, every key the peer lists must belong to that game and scope.
    fun verifyPeerManifest(r: SyncLanManifest) {
        val target = debugTarget
        if (target != null) {
            val (game, scope) = target
            val keys = r.items.keys + r.diagnostics.keys + r.gamesMissingRestore
            for (key in keys) {
                if (key == SyncKeys.historyKey(game, scope)) continue
                // A save key may carry a core after the slot (save:<game>:<scope>:<slot>:<core>).
                if (SaveSlot.entries.any { slot -> SyncKeys.saveKey(game, scope, slot, null).let { key == it || key.startsWith("$it:") } }) continue
                throw IllegalArgumentException("peer selected a different debug game or scope")
            }
        }
    }
}

// A unit is a game (save basename) and its scope (the ROM size, 0 for disc sets).
private val SyncUnit.game: String get() = base
private val SyncUnit.scope: Long get() = size

// Plan files and entries as reconcilePlan reads them.
private val HistoryRetention.files: List<FileStamp> get() = watched
private val HistoryRetention.entries: List<TransferEntry> get() = losses
private val FileStamp.digest: String? get() = hash
private val FileStamp.length: Long get() = modifiedAt
private val TransferEntry.key: String get() = name

/**
 * The LAN sync's view of the save store: LanSyncSession hands its SaveManager to SyncSession as
 * the store, and the sync code reaches it through these members.
 */
typealias SyncStore = SaveManager

/** The retention summary a manifest carries for one game (SaveSnapshotTask mode 2). */
typealias UnitDependency = SyncRetentionSummary

/** Store task by save id and mode; mode 2 gives the save's retention summary. */
typealias StoreTask = SaveSnapshotTask

/** This device's sync id. */
val SaveManager.base: String get() = getBase()

fun SaveManager.storeId(): String = getBase()

/** Runs [block] on the store, under the user gate. */
fun <T> SaveManager.runTask(block: () -> T): T = withDatabase(block)

/** Whether user storage can be used now. */
val SaveManager.hostAvailable: () -> Boolean get() = userAvailable

/** Runs [block] under the host lock once the host is available (SyncTask kind 7). */
fun SaveManager.withHostLock(block: () -> Any?): Any? = SyncTask(this, 7, block).invoke()

fun SaveManager.userEntries(): Map<SyncUserKey, SyncUserRecord> = newLookup().loadStates()

fun SaveManager.playSnapshot(): SyncPlaySnapshot = getSaveState()

/** Games the library knows (ROM cache and disc sets). */
@Suppress("UNCHECKED_CAST")
fun SaveManager.indexedUnits(): Set<SyncUnit> = CatalogLoader(this, 6).invoke() as Set<SyncUnit>

/** Known games plus every save directory on disk. */
@Suppress("UNCHECKED_CAST")
fun SaveManager.allUnits(): List<SyncUnit> = CatalogLoader(this, 7).invoke() as List<SyncUnit>

fun SaveManager.hasUnit(unit: SyncUnit): Boolean = isSaved(unit)

/** Stamps of every file that makes up the saves of [base]. */
fun SaveManager.listSaveFiles(base: String): List<FileStamp> = watchedFiles(savesRoot, base, getBase())

fun SaveManager.dependentsOf(base: String): List<FileStamp> = listSaveFiles(base)

fun SaveManager.dependencyFor(game: String): UnitDependency = withHostLock(StoreTask(this, game, 2)) as UnitDependency

/** The legacy (unbound) document of one unit. */
fun SaveManager.loadState(key: SyncUnit?, unit: SyncUnit2): SyncSaveDocument {
    val identity = requireNotNull(key)
    val snapshot = createContext().buildSaveSnapshot(identity.base, unit)
    return SyncSaveDocument(identity.base, identity.size, snapshot, null)
}

/** [loadState] under the database gate and the state lock, as UnitLoader runs it. */
fun SaveManager.slotSave(unit: SyncUnit, slot: SaveSlot): SyncSaveDocument =
    withDatabase { ScopedLocks.runLocked(LibraryLocks.state) { loadState(unit, slot) } }

/** One document per snapshot of every core profile stored for the game. */
@Suppress("UNCHECKED_CAST")
fun SaveManager.coreSaves(unit: SyncUnit): List<SyncSaveDocument> =
    SaveUnitLoader(unit.base, unit.size, createContext()).invoke() as List<SyncSaveDocument>

/** The document of one unit of one core. */
fun SaveManager.coreSave(unit: SyncUnit, slot: SaveSlot, core: String): SyncSaveDocument =
    SaveProfileLoader(unit.base, unit.size, core, createContext(), slot).invoke() as SyncSaveDocument

fun SaveManager.historyArchive(unit: SyncUnit): SyncHistoryArchive =
    SaveSyncManager(savesRoot, unit.base, getBase()).loadHistory()

/**
 * Applies one incoming user item through the item store; BLOCKED while the save root is held or
 * a play session is pending.
 */
fun SaveManager.applyUserRecord(current: SyncUserRecord?, incoming: SyncUserRecord): BlockResult {
    val lock = SyncActivityLocks.tryAcquire(savesRoot) ?: return BlockResult.BLOCKED
    return lock.use {
        newLookup().applyItem(current, incoming) { if (hasPendingSession()) BlockResult.BLOCKED else BlockResult.COMMITTED }
    }
}

/** Merges a peer's play log into the library (SyncTask kind 8); false when it could not be written. */
fun SaveManager.applyPlayLog(playLog: SyncPlaySnapshot): Boolean =
    SyncTask(this, 8, IndexUpdate(playLog.sessions, playLog.external)).invoke() as Boolean

/** The history files an incoming archive would write, as a retention plan. */
fun SaveManager.applyHistory(unit: SyncUnit, archive: SyncHistoryArchive): HistoryRetention =
    SaveSyncManager(savesRoot, unit.base, getBase()).let { context -> context.historyFromMap(context.historyFiles(archive)) }

/** Writes an incoming history under the confirmed plan (SyncJob kind 2). */
fun SaveManager.applyHistoryToFiles(unit: SyncUnit, archive: SyncHistoryArchive, plan: HistoryRetention?): Boolean =
    SyncJob(this, unit, archive, plan, 2).invoke() as Boolean

/** Writes a peer's play index into this store's library (SyncTask kind 8). */
val SaveManager.indexWriter: SyncImporter get() = SyncImporter(database)

/** Non-null while a play session is pending, which holds back a library commit. */
val SaveManager.pendingCommit: () -> Any? get() = { if (hasPendingSession()) Unit else null }

/** The sync manager over this store's saves root and device (root and device of its plans). */
internal val SaveManager.context: SaveSyncManager get() = createContext()

/** The sync manager that writes this store's saves. */
internal fun SaveManager.writer(): SaveSyncManager = createContext()

/** The save directory the store's commits lock. */
val SaveManager.directory: File get() = savesRoot

/** A store whose user storage is gone takes no writes. */
fun SaveManager.isClosed(): Boolean = !userAvailable()

/** The ROM identity files a commit of this game's saves writes (validated first). */
fun SaveManager.nameProfile(identity: SyncUnit): Map<String, ByteArray> = storeEntry(identity)

/** The per-game history store that save conflicts are recorded in. */
internal fun SaveManager.saveSlot(base: String): SaveSyncManager = SaveSyncManager(savesRoot, base, getBase())

/** The plan of an unbound save write: the files buildSaveFiles gives, as one sync-save operation. */
internal fun SaveManager.saveBasenameAsync(base: String, incoming: SyncSaveSnapshot, record: String?, identityTargets: Map<String, ByteArray?>): HistoryRetention {
    val context = createContext()
    val files = context.buildSaveFiles(base, context.readUnit(base, incoming.content.unit), incoming, record, identityTargets)
    return SyncUtils.planSaveSync(savesRoot, base, getBase(), "sync-save:$base:${SyncUtils.digestTargets(files)}", files)
}

/** Applies one incoming unit and reads back what was stored (SyncUnitTask kind 0). */
@Suppress("UNCHECKED_CAST")
fun SaveManager.applyIncoming(session: SyncSession, key: String, tag: String?, incoming: ByteArray, units: List<*>?, origin: String?): CompareResult =
    SyncUnitTask(session, key, tag, incoming, units as List<SaveSnapshot>?, origin).invoke() as CompareResult

/** Which manifest keys a device publishes in the current mode. */
object ManifestFilter {
    /**
     * Core-qualified save keys need [includeHistory]; outside release mode the save and history
     * keys of disc sets and multi-part games stay private.
     */
    fun visibleKeys(keys: Set<String>, releaseMode: Boolean, includeHistory: Boolean): Set<String> =
        keys.filterTo(LinkedHashSet()) { key ->
            val parts = key.split(':')
            val unitKey = parts[0] == "save" || parts[0] == "history"
            when {
                !unitKey -> true
                !includeHistory && parts[0] == "save" && parts.size == 5 -> false
                !releaseMode && parts.size > 1 && LoadGuard.isSetOrMultiName(parts[1]) -> false
                else -> true
            }
        }
}
