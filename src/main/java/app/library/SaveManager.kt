package app.library

import app.bridge.CheatUtils as FileStamps
import app.capture.HistoryRetention as PreHash
import app.capture.SyncActivityLocks
import app.bridge.CheatUtils
import app.capture.FileStamp
import java.io.File
import java.io.IOException
import java.util.UUID

/** Composition root for Saves. */
class SaveManager(
    @JvmField val database: LibraryDatabase,
    @JvmField val savesRoot: File,
    private val userGate: Any,
    internal val userAvailable: () -> Boolean,
    private val activeSession: () -> String?,
) {
    /**
     * Uses SaveFiles.LOCK as the user gate, and counts user storage as available only while
     * AppStorage.libraryDb() succeeds without throwing.
     */
    constructor(database: LibraryDatabase, savesRoot: File, activeSession: () -> String?) : this(
        database,
        savesRoot,
        SaveFiles.LOCK,
        { kotlin.runCatching { AppStorage.libraryDb() }.isSuccess },
        activeSession,
    )

    private val cache = IdentificationRepository(database)

    fun storeArchive(sha1: ByteArray, size: Long, archive: SyncHistoryArchive): Boolean {
        val identity = SyncRomIdentity(sha1.bytesToHex(), size)
        return withDatabase { cache.saveArchive(identity, archive) }
    }

    fun localUnitState(baseline: SaveBaseline, root: File, base: String, unit: SaveUnit, replaced: Boolean): LocalUnitState {
        // A replaced unit reads each suffix with ".replaced" appended, so "sav" reads the
        // "sav.replaced" file.
        val files = unit.suffixes.map { SaveFiles.unitFile(root, base, it + if (replaced) ".replaced" else "") }
        val contents = files.map { SaveFiles.readOrNull(it) }
        val content = SyncUnit(unit, (unit.suffixes zip contents).toMap())
        // Prefer the time stored inside the save data, else the newest file on disk.
        val mtime = content.fileContents().values.filterNotNull().firstNotNullOfOrNull { SaveFiles.embeddedMtime(it) }
            ?: files.filter { it.isFile }.maxOfOrNull { it.lastModified() }
        val digest = content.digest2()
        // Replaced files carry no baseline source device, so they always fall back to this
        // device's id.
        val device = (if (replaced) null else baseline.units.getValue(unit).sourceDevice) ?: getBase()
        return LocalUnitState(mtime, digest, device)
    }

    fun listCopies(identity: SyncRomIdentity, onLoaded: () -> Unit): List<IndexedSaveCopy> {
        val context = createContext()
        return context.listCopies(identity.base, { validateIdentity(identity) }, onLoaded)
            .map { IndexedSaveCopy(identity.base, identity.size, it, null) }
    }

    /**
     * Runs the block under the user gate; check() throws IllegalStateException when user storage
     * is unavailable, before the block runs.
     */
    fun <T> withDatabase(block: () -> T): T =
        LockOrder.withLock(userGate) {
            check(userAvailable())
            block()
        }

    /**
     * Throws IOException when the size conflicts with a known or stored size. Set or multi names
     * are checked only against the stored identity. For an unknown identity, existing save files
     * or "sync-" entries are rejected because their size cannot be checked.
     */
    fun validateIdentity(identity: SyncRomIdentity) {
        val base = identity.base
        val saveFile = SaveFiles.resolveSaveFile(savesRoot, base)
        val stored = saveFile.readSyncRomIdentity()
        if (base.isSetOrMultiName()) {
            if (stored != null && stored != identity) throw IOException("save ROM size differs")
            return
        }
        val known = LockOrder.withLevel(LockLevel.DATABASE) { cache.loadRomSizesBySha1(identity.base) }
        if (known.isNotEmpty() && known.any { it != identity.size }) throw IOException("save ROM size differs")
        if (stored != null && stored != identity) throw IOException("save ROM size differs")
        if (known.isNotEmpty() || stored != null) return
        if (saveFile.hasSaveFiles(base)) throw IOException("existing save ROM size unknown")
        val entries = SyncFileUtils.listFiles(saveFile)
        if (entries.isEmpty()) return
        if (entries.any { it.name.startsWith("sync-") }) throw IOException("existing save ROM size unknown")
    }

    /**
     * Creates the device id on first use and stores it under "sync_dev_id"; later calls reuse it.
     */
    fun getBase(): String = LockOrder.withLevel(LockLevel.DATABASE) {
        database.getSetting("sync_dev_id") ?: UUID.randomUUID().toString().also { database.putSetting("sync_dev_id", it) }
    }
    /** This device's sync id, as the LAN identity and link arbitration read it. */
    fun pairingInfo(): String = getBase()
    fun localId(): String = getBase()
    internal fun createContext(): SaveSyncManager = SaveSyncManager(savesRoot, getBase(), ::progressBlocked)
    fun newLookup(): SyncItemStore = SyncItemStore(database, getBase())

    @Throws(IOException::class)
    fun isSaved(identity: SyncRomIdentity): Boolean {
        val base = identity.base
        if (base.isSetOrMultiName()) {
            if (SaveFiles.resolveSaveFile(savesRoot, base).readSyncRomIdentity() == identity) return true
            // Without a "set-" or "multi-" prefix, only a matching stored identity counts as
            // saved.
            if (!base.startsWith("set-") && !base.startsWith("multi-")) return false
            return LockOrder.withLevel(LockLevel.DATABASE) { database.findSetSyncItem(base, identity.size) != null }
        }
        // A base that is not a sha1 name is looked up with an empty hash.
        val romFile = database.roms.findRomFileBySha1(identity.size, if (base.isSha1Name()) base.hexToBytes() else ByteArray(0))
        return romFile != null || SaveFiles.resolveSaveFile(savesRoot, base).readSyncRomIdentity() == identity
    }

    internal fun contextFor(base: String): BaseSaveContext = BaseSaveContext(savesRoot, base, getBase())

    // BackgroundTask2's names (as a save repository): a base's history store, the save-root lock
    // key, this device's id, the running check, the identity check and the device's own store.
    internal fun storeFor(base: String): BaseSaveContext = contextFor(base)
    val lockKey: File get() = savesRoot
    fun identity(): String = getBase()
    fun usersBlocked(base: String): Boolean = progressBlocked(base)
    fun requireKnown(identity: SyncRomIdentity) = validateIdentity(identity)
    internal fun defaultStore(): SaveSyncManager = createContext()

    /** The history files a unit's base holds now, for a retention preview. */
    internal fun entriesFor(ref: SyncRomIdentity): Map<String, ByteArray?> =
        storeFor(ref.base).let { it.historyFiles(it.loadHistory()) }
    fun identifyRom(size: Long, sha1: ByteArray): SyncHistoryArchive = identify(SyncRomIdentity(sha1.bytesToHex(), size))
    fun identify(identity: SyncRomIdentity): SyncHistoryArchive = withDatabase { cache.identifySync(identity) }
    fun storeEntry(identity: SyncRomIdentity): Map<String, ByteArray> { validateIdentity(identity); return mapOf(identity.manifestPath() to identity.toJsonBytes()) }
    fun getSaveState(): SyncPlaySnapshot = withDatabase { cache.snapshot() }
    fun progressBlocked(base: String): Boolean {
        // Any other base form throws IllegalArgumentException.
        require(base.isSha1Name() || base.isSetOrMultiName())
        if (base.isSetOrMultiName()) {
            // Blocked while the active session plays this set, or when its record cannot be checked.
            return activeSession()?.let { contentKey ->
                val active = LockOrder.withLevel(LockLevel.DATABASE) { database.settledSetSession(contentKey) }
                // Blocks when the session record is missing or has no content key. For example,
                // base "set-abc" is blocked by a key ending in ":abc".
                active == null || active.contentKey?.endsWith(":" + base.removePrefix("set-").removePrefix("multi-")) ?: true
            } ?: false
        }
        // Decodes hex pairs, so "0a1f" becomes bytes 0x0A, 0x1F.
        val sha1 = base.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        activeSession()?.let { id ->
            val active = LockOrder.withLevel(LockLevel.DATABASE) { database.activeSession(id) }
            // A missing session record also blocks progress.
            if (active == null || active.sha1.contentEquals(sha1)) return true
        }
        return LockOrder.withLevel(LockLevel.DATABASE) { cache.matchesResolved(sha1) }
    }
    fun tryCommit(sha1: ByteArray, size: Long, content: SyncUnit, prehash: PreHash?, expectedMtime: Long?): SyncResult {
        val base = sha1.bytesToHex()
        val identity = SyncRomIdentity(base, size)
        val context = createContext()
        // Validation runs before any lock is taken, so a size conflict throws before anything is
        // written.
        val extra = storeEntry(identity)
        return synchronized(SaveFiles.LOCK) {
            // Takes the save-root scope only while holding SaveFiles.LOCK; if the scope is
            // unavailable, the result is BLOCKED.
            val writeScope = SyncActivityLocks.acquireSaveRoot(context.savesRoot) ?: return@synchronized SyncResult.BLOCKED
            writeScope.use {
                if (context.blockCheck(base)) return@synchronized SyncResult.BLOCKED
                val baseline = SaveBaseline(context.savesRoot, base, context.deviceId, null)
                // Includes the prehash roots, so changes there also force RECOMPARE.
                val watched = baseline.entries + (prehash?.roots ?: emptyList()).map { FileStamps.stamp(File(it.path)) }
                val firstMtime = baseline.firstMtimeFor(content.digest2(), content.unit)
                val sourceDevice = baseline.units.getValue(content.unit).sourceDevice
                val snapshot = SyncItemActions.buildManualSaveSnapshot(base, content, firstMtime, sourceDevice ?: context.deviceId, watched)
                snapshot.alignWith(prehash)
                // The caller must compare again when the disk changed since its snapshot.
                if (snapshot != prehash) return@synchronized SyncResult.RECOMPARE
                val current = context.loadUnit(base, content.unit)
                // With no stored value, the write revision starts from a fresh SyncRevision.
                val record = SyncValue(content.digest2(), (current.value?.revision ?: SyncRevision()).nextWriteRevision(context.deviceId))
                // Gives every suffix file the same time; base "ab12" with suffix "sav" maps
                // "ab12.sav" to expectedMtime.
                val mtimes = expectedMtime?.let { mtime -> content.unit.suffixes.associate { "$base.$it" to mtime } } ?: emptyMap()
                context.receiveSave(base, current, SyncSaveSnapshot(content, record, context.deviceId), null, extra, mtimes, null)
            }
        }
    }
    fun listSaves(base: String): List<File> = SaveFiles.collectBaseline(savesRoot, base, getBase())
    fun getEntries(): Map<String, List<IndexedSaveCopy>> = withDatabase { cache.catalogEntries() }
    /**
     * Pending while a session is active or any play_session row is still unsettled.
     */
    fun hasPendingSession(): Boolean = activeSession() != null ||
        SqliteHelpers.queryFirstOrNull(database.database, "SELECT 1 FROM play_session WHERE settled = 0 LIMIT 1", null) { true } == true

    /** Whether the save base is in use by a running or unsettled session (the retention summary refuses it). */
    fun matchesSession(base: String): Boolean = progressBlocked(base)

    companion object {
        /**
         * One unit's copy for the retention summary: its current save in [primarySave], or with
         * [replaced] the copy it replaced (".replaced" files), as hash, source device and the
         * time stamped in the save; all null when there is no such save.
         */
        @JvmStatic
        fun resolveStatus(manager: SaveManager, index: RestoreIndex, primarySave: File, base: String, unit: SaveUnit, replaced: Boolean): SyncRetentionCopy {
            val suffix = if (replaced) ".replaced" else ""
            val content = SyncUnit(unit, unit.paths.associateWith { SaveFiles.readBytesOrNull(SaveFiles.resolveSuffixFile(primarySave, base, it + suffix)) })
            val hash = content.digest() ?: return SyncRetentionCopy(null, null, null)
            val time = content.contentsExact().values.filterNotNull().firstNotNullOfOrNull { SaveFiles.readStateTimestamp(it) }
            // Replaced files on disk are only ever this device's.
            val source = if (replaced) manager.getBase() else index.ownerOf(unit)
            return SyncRetentionCopy(hash, source, time)
        }
    }

    // The library lookups this class makes through its repository, by the names it calls them.

    /** Sizes the library knows for a ROM with this SHA-1 (lowercase hex). */
    private fun IdentificationRepository.loadRomSizesBySha1(sha1Hex: String): List<Long> =
        bundle.database.queryList("SELECT size FROM rom_file WHERE lower(hex(sha1)) = ?", arrayOf(sha1Hex)) { it.getLong(0) }

    /** Whether a play session of this ROM is still unsettled: its progress waits for the settlement. */
    private fun IdentificationRepository.matchesResolved(sha1: ByteArray): Boolean =
        bundle.playSessions.listPlaySessionsBySha1(sha1).any { !it.settled }

    /** Every play session and external play-time row, as the sync sends them. */
    private fun IdentificationRepository.snapshot(): SyncPlaySnapshot = SyncPlaySnapshot(
        bundle.database.queryList("SELECT * FROM play_session ORDER BY started_at, session_id", null) { it.readSession() },
        bundle.database.queryList("SELECT * FROM external_playtime", null) { it.readExternal() }
            .map { SyncExternalPlay(it.deviceId, SyncRules.folderHash(it), it.core, it.sha1, it.accumulatedMs, it.lastPlayedAt) },
    )

    /** A ROM's save history, read from its save directory. */
    private fun IdentificationRepository.identifySync(identity: SyncRomIdentity): SyncHistoryArchive =
        SaveSyncManager(savesRoot, identity.base, getBase()).loadHistory()

    /** Writes a ROM's save history into its save directory. */
    private fun IdentificationRepository.saveArchive(identity: SyncRomIdentity, archive: SyncHistoryArchive): Boolean {
        SaveSyncManager(savesRoot, identity.base, getBase()).publishArchive(archive, emptyMap(), null)
        return true
    }

    /** The save copies of every ROM in the library that has a save directory, by save base. */
    private fun IdentificationRepository.catalogEntries(): Map<String, List<IndexedSaveCopy>> =
        bundle.catalogCache.listCartridgeRomFiles()
            .map { SyncRomIdentity(it.sha1.bytesToHex(), it.size) }
            .distinct()
            .filter { SaveFiles.resolveSaveFile(savesRoot, it.base).isDirectory }
            .associate { identity -> identity.base to listCopies(identity) {} }
}

/** A save unit's state on disk: when it was written, its digest and the device it came from. */
data class LocalUnitState(val mtime: Long?, val digest: String?, val device: String)

/** One save copy of a ROM, with the ROM's identity. */
data class IndexedSaveCopy(val base: String, val size: Long, val copy: SyncSaveSnapshot, val extra: Any? = null)

/**
 * What a save directory holds now, read for a manual commit: every unit's snapshot (content,
 * value and source device) and the stamps of the files watched while committing.
 */
class SaveBaseline(savesRoot: File, private val base: String, deviceId: String, staged: Map<String, ByteArray?>?) {
    private val directory = SaveFiles.resolveSaveFile(savesRoot, base)

    val units: Map<SaveUnit, SyncSaveSnapshot> =
        SaveSyncManager(savesRoot, deviceId) { false }.let { store -> SaveUnit.entries.associateWith { store.readUnit(base, it) } }

    val entries: List<FileStamp> = watchedFiles(savesRoot, base, deviceId) +
        (staged?.keys ?: emptySet()).map { CheatUtils.fileStamp(File(directory, it)) }

    /**
     * When the unit's current save differs from [digest] and is not empty, the time in seconds
     * it was written (its state timestamp, else its newest file); null otherwise.
     */
    fun firstMtimeFor(digest: String?, unit: SaveUnit): Long? {
        val current = units.getValue(unit).content
        if (current.isEmpty() || current.digest() == digest) return null
        val millis = current.contentsExact().values.filterNotNull().firstNotNullOfOrNull { SaveFiles.readStateTimestamp(it) }
            ?: unit.paths.map { SaveFiles.resolveSuffixFile(directory, base, it) }.filter { it.isFile }.maxOfOrNull { it.lastModified() }
            ?: 0L
        return millis / 1000
    }
}

/** The user-storage library database, once it was opened; libraryDb() throws while there is none. */
object AppStorage {
    @Volatile
    var library: LibraryDatabase? = null

    fun libraryDb(): LibraryDatabase = checkNotNull(library) { "user storage is not available" }
}

// The names this class calls save-file, identity and store helpers by.
private fun ByteArray.bytesToHex(): String = FileNames.hexOf(this)

private fun String.hexToBytes(): ByteArray = hexToBytes(this)

private fun String.isSha1Name(): Boolean = SaveFiles.isSha1Name(this)

private fun String.isSetOrMultiName(): Boolean = SaveFiles.isSetOrMultiName(this)

private fun File.readSyncRomIdentity(): SyncRomIdentity? = PackUtils.readSyncRomIdentity(this)

private fun File.hasSaveFiles(base: String): Boolean = SaveFiles.hasSaveFiles(this, base)

private fun SaveFiles.unitFile(root: File, base: String, suffix: String): File = resolveSuffixFile(resolveSaveFile(root, base), base, suffix)

private fun SaveFiles.readOrNull(file: File): ByteArray? = readBytesOrNull(file)

private fun SaveFiles.embeddedMtime(bytes: ByteArray): Long? = readStateTimestamp(bytes)

private fun SaveFiles.collectBaseline(root: File, base: String, device: String): List<File> = listSaveFiles(root, base, device)

private fun SyncUnit.fileContents(): Map<String, ByteArray?> = contentsExact()

private fun SyncUnit.digest2(): String? = digest()

private fun SyncRevision.nextWriteRevision(device: String): SyncRevision = increment(device)

/** The library this save manager reads, as its lookups name it. */
private fun SaveManager.libraryDb(): LibraryDatabase = database

private fun LibraryDatabase.getSetting(key: String): String? = settings.getString(key)

private fun LibraryDatabase.putSetting(key: String, value: String) = settings.putString(key, value)

private val LibraryDatabase.roms: LibraryDao get() = catalogCache

/** The play session with this id; the set and active-session checks read its content key and ROM. */
private fun LibraryDatabase.settledSetSession(sessionId: String): PlaySessionRow? = playSessions.findPlaySession(sessionId)

private fun LibraryDatabase.activeSession(sessionId: String): PlaySessionRow? = playSessions.findPlaySession(sessionId)

/** A played set or multi-disc game of this save base and size: a play session whose content key ends in its id. */
private fun LibraryDatabase.findSetSyncItem(base: String, size: Long): PlaySessionRow? =
    database.queryFirstOrNull(
        "SELECT * FROM play_session WHERE content_key LIKE ? AND size = ? LIMIT 1",
        arrayOf("%:" + base.removePrefix("set-").removePrefix("multi-"), size.toString()),
    ) { it.readSession() }

private val SaveSyncManager.savesRoot: File get() = storage as File

private val SaveSyncManager.deviceId: String get() = identity as String

@Suppress("UNCHECKED_CAST")
private val SaveSyncManager.blockCheck: (String) -> Boolean get() = support as (String) -> Boolean

private fun SaveSyncManager.loadUnit(base: String, unit: SaveUnit): SyncSaveSnapshot = readUnit(base, unit)

/** Every unit's save of [base], read once [validate] accepted it; [onLoaded] hears when they are read. */
private fun SaveSyncManager.listCopies(base: String, validate: () -> Unit, onLoaded: () -> Unit): List<SyncSaveSnapshot> {
    validate()
    val copies = SaveUnit.entries.map { readUnit(base, it) }.filter { !it.content.isEmpty() }
    onLoaded()
    return copies
}

private fun FileStamps.stamp(file: File): FileStamp = fileStamp(file)

private val PreHash.roots: List<FileStamp> get() = watched

/** The commit goes ahead only under the plan the caller confirmed when it would lose history. */
private fun PreHash.alignWith(confirmed: PreHash?) = requireConfirmation(confirmed)

private object SyncItemActions {
    fun buildManualSaveSnapshot(base: String, content: SyncUnit, replacedAt: Long?, source: String, watched: List<FileStamp>): PreHash =
        manualSavePlan(base, content, replacedAt, source, watched)
}

/** A lookup run inside [SaveManager.withDatabase]; kind 7 lists the library's ROMs that have saves. */
class LibraryQuery(private val library: SaveManager, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        7 -> library.libraryDb().catalogCache.listCartridgeRomFiles()
            .map { SyncRomIdentity(FileNames.hexOf(it.sha1), it.size) }
            .filter { library.isSaved(it) }
        else -> throw IllegalArgumentException("query $kind")
    }
}
