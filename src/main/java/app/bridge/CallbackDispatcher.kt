/*
 * Dispatches one callback chosen by the integer kind, casting target, captured and the invoked
 * argument to the types that branch expects; a kind that does not match the values passed in fails
 * with ClassCastException. The branches cover several jobs: running a library action, logging
 * delivery latency, forwarding video snapshots, moving gamepad focus, queueing auto backups,
 * tracking LAN sync phases, binding sockets and statements, reading save data, and importing a
 * video pack. Shared state is reached only through the passed objects, and several branches check
 * under the owner's lock that the captured session is still the current one before acting. Any
 * kind above 14 runs the pack import, which copies and verifies a zip into a new generation
 * directory and commits it under the store lock.
 */
package app.bridge

import android.content.pm.ApplicationInfo
import android.net.Network
import android.util.Log
import app.capture.ClosableGroup
import app.capture.HistoryRetention
import app.cheats.Cue
import app.cheats.GamepadOverlay
import app.cheats.ListScroller
import app.library.BackupQueue
import app.library.ErrorReason
import app.library.FileNames
import app.library.Installed
import app.library.LanSyncSession
import app.library.LibraryDatabase
import app.library.LibrarySession
import app.library.OpState
import app.library.PackageHelpers
import app.library.PairingSession
import app.library.PhaseLog
import app.library.PlaySessionRow
import app.library.SaveFiles
import app.library.SyncSession as SaveHandle
import app.library.SaveManager
import app.library.SaveSyncManager
import app.library.SocketSession
import app.library.StatementBinder
import app.library.StatusException
import app.library.submit
import app.library.SyncFileUtils
import app.library.SyncLanState
import app.library.SyncPhase
import app.library.SyncRomIdentity
import app.library.SyncSession
import app.library.SyncSession2
import app.library.SyncTask
import app.library.SyncUtils
import app.library.WebDavClient as ValuePair
import app.library.VideoFile
import app.library.VideoPackInfo
import app.library.VideoPackStore
import app.library.VideoProgress
import app.library.VideoResult
import app.library.VideoSnapshot
import com.rallezo.bridge.BridgePlugin
import com.rallezo.emu.EmuActivity
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.RejectedExecutionException
import java.util.zip.CRC32
import java.util.zip.ZipFile
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import app.library.validateZip

/**
 * Runs one of several callbacks selected by [kind]; [target] and [captured] are the values
 * that callback closes over.
 */
class CallbackDispatcher(
    val target: Any?,
    val kind: Int,
    val captured: Any?,
) : Function1<Any?, Any?> {

    /**
     * Reorders the arguments so the boolean flag becomes captured and the plugin becomes target,
     * building the kind 1 latency logger.
     */
    constructor(captured: Ref.BooleanRef, plugin: BridgePlugin) : this(plugin, 1, captured)

    /**
     * Most branches return Unit; kind 3 returns the backup preparation's result, kind 11 returns
     * file bytes, kind 12 returns a list and the default returns a VideoResult.
     */
    override fun invoke(p1: Any?): Any? = when (kind) {
            0 -> {
                val owner = target as BridgePlugin
                val library = captured as LibrarySession
                val action = p1 as () -> Unit
                // The identity check and the action run under one hold of stateLock, so an action
                // queued for a library that is no longer active is dropped without error.
                synchronized(owner.stateLock) {
                    if (owner.activeLibrary() === library) {
                        action()
                    }
                }
                Unit
            }
            1 -> {
                val deliveredMs = p1 as Long
                // Logs only when the captured flag is set and the app is debuggable; with no
                // activity the flags fall back to 0, so nothing is logged. A RuntimeException from
                // logging is swallowed so the callback never fails on it.
                if ((captured as Ref.BooleanRef).element) {
                    val flags = (target as BridgePlugin).activity?.applicationInfo?.flags ?: 0
                    if (flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
                        try {
                            Log.i(
                                "PmLan",
                                "compare_review boundary=" + "BRIDGE".lowercase(Locale.ROOT) +
                                    " enqueue_to_delivered_ms=" + deliveredMs,
                            )
                        } catch (_: RuntimeException) {
                        }
                    }
                }
                Unit
            }
            2 -> {
                val owner = target as StateReporter
                val forSession = captured as VideoPackStore
                val snapshot = p1 as VideoSnapshot
                // Reference equality drops snapshots from a store that is no longer the reporter's
                // current one; only matching snapshots are serialized and handed to the write
                // thread.
                if (owner.current === forSession) {
                    val json = StateJson.snapshotJson(snapshot).toString()
                    owner.writeThread.invoke(json)
                }
                Unit
            }
            3 -> {
                val activity = target as EmuActivity
                val commit = captured as () -> Unit
                val backup = p1 as HistoryRetention
                EmuActivity.prepareStartBackup(activity, commit, backup)
            }
            4 -> {
                val game = target as ListScroller
                val overlay = captured as GamepadOverlay
                val index = p1 as Int
                // focusAt turns the absolute index into a relative move: with selected 3 and index
                // 7 it calls moveSelection(4, true). The scroll lock and focus cue are applied
                // only when the selection actually moved.
                if (game.focusAt(index, true)) {
                    overlay.scroll.lock = 1f
                    overlay.cue(Cue.FOCUS)
                }
                Unit
            }
            5 -> run {
                val queue = target
                val cacheHandle = captured
                val database = p1 as LibraryDatabase
                // Ids with no session row are skipped. INSERT OR IGNORE lets a row that hits a
                // constraint conflict pass without failing the loop.
                for (rawId in queue as List<*>) {
                    if (database.sessions.readSession(rawId as String) == null) {
                        continue
                    }
                    cacheHandle as BackupQueue
                    database.db.execSQL(
                        "INSERT OR IGNORE INTO auto_backup_pending(session_id) VALUES (?)",
                        arrayOf(rawId),
                    )
                }
            }
            6 -> onSessionState(p1)
            7 -> {
                val recorder = captured as PhaseLog
                val closed = target as LanSyncSession
                val state = p1 as SyncLanState
                // Phases arriving after the LAN session closed are not recorded, and a phase the
                // recorder rejects with RejectedExecutionException is dropped.
                if (!closed.closed) {
                    try {
                        recorder.recordPhase(state.phase.name, state)
                    } catch (_: RejectedExecutionException) {
                    }
                }
                Unit
            }
            8 -> {
                val socket = p1 as Socket
                val network = (target as ValuePair).last as Network
                val endpoint = captured as InetSocketAddress
                // The socket is bound to the stored Network before connecting, so the connection
                // goes over that network; connect waits at most 1000 ms and its exceptions reach
                // the caller.
                network.bindSocket(socket)
                socket.connect(endpoint, 1000)
                Unit
            }
            9 -> run {
                val writer = p1 as StatementBinder
                val blob = target
                val ident = captured
                // The blob is bound before the session id. The id comes from element 1 of the
                // captured list, and a non-numeric string makes toLong throw
                // NumberFormatException.
                writer.bindBlob(blob as ByteArray)
                val rawSessionId = (ident as List<*>)[1] as String
                writer.bindLong(rawSessionId.toLong())
                Unit
            }
            10 -> run {
                val dao = p1 as PlaySessionRow
                val emitDelete = target
                val gate = captured
                (emitDelete as ((PlaySessionRow) -> Any?)?)?.invoke(dao)
                (gate as SyncSession2).refreshLastSeen()
                Unit
            }
            11 -> (target as Map<String, ByteArray>).let { cache ->
                if (cache.containsKey(p1 as String)) {
                    cache[p1]
                } else {
                    SaveFiles.readAllBytes(File((captured as SaveSyncManager).deviceDir(), p1))
                }
            }
            // A missing key makes getJSONArray throw JSONException. The parsed entries are copied
            // into a list.
            12 -> (captured as JSONObject).getJSONArray(p1 as String).let(
                (target as SaveSyncManager)::parseEntries,
            ).toList()
            13 -> {
                val group = p1 as ClosableGroup
                // The flag makes this one-shot: the first call submits a kind 5 sync task for the
                // group and sets the flag, and later calls do nothing.
                if (!(target as Ref.BooleanRef).element) {
                    val owner = captured as SaveHandle
                    owner.store.submit(SyncTask(owner.store, 5, group))
                    target.element = true
                }
                Unit
            }
            14 -> run {
                val deps = target
                val resultSink = captured
                deps as SaveManager
                // Failures from validateIdentity propagate; otherwise the branch returns Unit.
                deps.validateIdentity(resultSink as SyncRomIdentity)
                Unit
            }
            else -> {
                val repository = target as VideoPackStore
                val zipPath = captured as String
                val taskId = p1 as String
            val file = File(zipPath)
            // A missing or unreadable source zip fails with READ before anything is written.
            if (!file.isFile || !file.canRead()) throw StatusException(ErrorReason.READ, null)
            // The fingerprint taken here is compared after copying, so a source file that changes
            // during the import is rejected.
            val sourceBefore = VideoPackStore.fileFingerprint(file)
            validateZip(file)
            val notify = repository.callbacks.trace
            val freeSpace = repository.callbacks.freeSpace
            val openEntry = repository.callbacks.entryOpener
            ZipFile(file).use { zip ->
                val manifest = PackageHelpers.readManifest(zip)
                val zipEntries = PackageHelpers.buildZipIndex(file, zip, manifest)
                repository.throwIfCancelled()
                val dir = repository.packDir
                // A pack directory that is a symbolic link is refused with WRITE.
                if (Files.isSymbolicLink(dir.toPath())) throw StatusException(ErrorReason.WRITE, null)
                try {
                    SyncFileUtils.ensureDirectory(dir)
                } catch (e: IOException) {
                    throw VideoPackStore.classifyIoError(e, null)
                }
                // Room for the pack itself plus 64 KiB for the metadata files.
                val required = try {
                    // addExact turns an overflowing size into a corrupt-pack error. For a
                    // 10,485,760-byte pack, required is 10,551,296.
                    Math.addExact(manifest.totalSize(), 65536L)
                } catch (e: ArithmeticException) {
                    FileNames.throwCorrupt()
                }
                val available = freeSpace(dir)
                // The shortfall is attached to the error: with 10,000,000 bytes free and
                // 10,551,296 required, it carries 551,296.
                if (available < required) throw StatusException(ErrorReason.SPACE, required - available)
                val generation = "gen-${UUID.randomUUID()}"
                // The new generation name is stored as ignoredGen under the lock before its
                // directory exists.
                synchronized(repository.lock) { repository.ignoredGen = generation }
                val taskJson = JSONObject().put("task", taskId).put("operation", "import")
                    .put("generation", generation)
                try {
                    // task.json records the task id, operation and generation before the
                    // generation directory is created.
                    repository.writeAtomic("task.json", taskJson.toString(), false)
                } catch (e: IOException) {
                    throw VideoPackStore.classifyIoError(e, null)
                }
                val root = File(dir, generation)
                try {
                    SyncFileUtils.ensureDirectory(root)
                } catch (e: IOException) {
                    throw VideoPackStore.classifyIoError(e, null)
                }
                val owned = File(root, ".owned")
                // The .owned file holds the generation name, written inside the new directory
                // before any pack files.
                repository.writeOwnedFile(owned, generation.toByteArray(Charsets.UTF_8))
                notify("generation-created")
                synchronized(repository.lock) {
                    // Progress starts at 0 of the manifest total and is published to listeners
                    // under the lock.
                    repository.pendingOp = VideoProgress(taskId, OpState.COPYING, 0L, manifest.totalSize())
                    repository.notifyListeners()
                }
                var copiedTotal = 0L
                var lastProgressNanos = System.nanoTime()
                var lastProgress = 0L
                // manifest.json is copied first, checked against its own size and SHA-256,
                // followed by every manifest entry.
                val allFiles = listOf(
                    VideoFile(
                        "manifest.json",
                        manifest.bytes.size.toLong(),
                        FileNames.sha256Hex(manifest.bytes),
                    ),
                ) + manifest.allEntries()
                for (descriptor in allFiles) {
                    repository.throwIfCancelled()
                    // getValue throws NoSuchElementException if the zip index has no entry for a
                    // listed path.
                    val entry = zipEntries.getValue(descriptor.filePath)
                    val destination = File(root, descriptor.filePath)
                    try {
                        SyncFileUtils.ensureDirectory(destination.parentFile!!)
                    } catch (e: IOException) {
                        throw VideoPackStore.classifyIoError(e, required - copiedTotal)
                    }
                    val sha = MessageDigest.getInstance("SHA-256")
                    val crc = CRC32()
                    var copiedFile = 0L
                    openEntry(zip, entry).use { input ->
                        val remaining = required - copiedTotal
                        val output = try {
                            FileOutputStream(destination)
                        } catch (e: IOException) {
                            throw VideoPackStore.classifyIoError(e, remaining)
                        }
                        output.use {
                            val buffer = ByteArray(65536)
                            while (true) {
                                repository.throwIfCancelled()
                                val read = input.read(buffer)
                                if (read < 0) break
                                // Rejects a read that would exceed the declared size before
                                // writing it: with 100 bytes declared, 90 copied and 20 read, the
                                // pack is treated as corrupt.
                                if (read.toLong() > descriptor.fileBytes - copiedFile) FileNames.throwCorrupt()
                                try {
                                    notify("file-write")
                                    output.write(buffer, 0, read)
                                    copiedFile += read.toLong()
                                    copiedTotal += read.toLong()
                                } catch (e: IOException) {
                                    throw VideoPackStore.classifyIoError(e, required - copiedTotal)
                                }
                                sha.update(buffer, 0, read)
                                crc.update(buffer, 0, read)
                                val now = System.nanoTime()
                                // Progress is published only when the total has changed and at
                                // least 1 MiB was copied since the last update, 200 ms have
                                // passed, or the total has been reached.
                                if (copiedTotal != lastProgress && (copiedTotal - lastProgress >= 1048576L ||
                                        now - lastProgressNanos >= 200000000L || copiedTotal >= manifest.totalSize())) synchronized(repository.lock) {
                                    repository.pendingOp = VideoProgress(taskId, OpState.COPYING, copiedTotal, manifest.totalSize())
                                    repository.notifyListeners()
                                    lastProgressNanos = now
                                    lastProgress = copiedTotal
                                }
                                notify("copied-chunk")
                            }
                            val digestHex = sha.digest().joinToString("") { "%02x".format(it) }
                            // After end of stream the byte count, SHA-256 hex and CRC32 must all
                            // match the descriptor and zip entry, or the pack is treated as
                            // corrupt.
                            if (copiedFile != descriptor.fileBytes || digestHex != descriptor.sha256 || crc.value != entry.crc) FileNames.throwCorrupt()
                            try {
                                // stepSink runs on the file descriptor while the stream is still
                                // open, and its IOException is classified with the bytes still
                                // required.
                                SyncFileUtils.stepSink.invoke(output.fd)
                            } catch (e: IOException) {
                                throw VideoPackStore.classifyIoError(e, required - copiedTotal)
                            }
                        }
                    }
                }
                // A source whose fingerprint changed since the start fails with READ, even though
                // every file verified.
                if (sourceBefore != VideoPackStore.fileFingerprint(file)) throw StatusException(ErrorReason.READ, null)
                val staged = VideoPackInfo(generation, manifest.dataVersion, manifest.catalogDataVersion, manifest.games.size, manifest.totalSize())
                val installed = Installed(staged, manifest, root)
                // The .complete marker, holding the manifest hash and data version, is written
                // only after every file has been copied and verified.
                val marker = File(root, ".complete")
                val markerJson = JSONObject().put("sha256", FileNames.sha256Hex(manifest.bytes))
                    .put("data_version", manifest.dataVersion)
                repository.writeOwnedFile(marker, markerJson.toString().toByteArray(Charsets.UTF_8))
                notify("marker-written")
                try {
                    // Both the generation directory and the pack directory are synced before the
                    // commit step.
                    SyncFileUtils.syncDirectory(root)
                    SyncFileUtils.syncDirectory(repository.packDir)
                } catch (e: IOException) {
                    throw VideoPackStore.classifyIoError(e, null)
                }
                // The commit runs in one hold of the store lock. Cancellation is checked before
                // and after the before-commit hook, and pendingGen is set before the pointer is
                // committed and the generation installed.
                synchronized(repository.lock) {
                    repository.throwIfCancelled()
                    val games = repository.groupEntries(manifest)
                    repository.pendingGen = installed
                    notify("before-commit")
                    repository.throwIfCancelled()
                    repository.pendingOp = VideoProgress(taskId, OpState.COMMITTING, copiedTotal, manifest.totalSize())
                    repository.notifyListeners()
                    repository.commitPointer(taskId, generation)
                    repository.installGeneration(installed, games)
                }
                VideoResult(taskId, "import", success = true, pack = staged)
            }
            }
        }

    /**
     * Handles a state update from a LAN pairing session and decides whether to publish it, restart
     * the session, or wind down listening and extra links.
     */
    private fun onSessionState(p1: Any?) {
        val server = target as LanSyncSession
        val sessionRef = captured as Ref.ObjectRef<PairingSession?>
        val liveState = p1 as SyncLanState
        // An unset session reference throws UninitializedPropertyAccessException.
        val created = sessionRef.element
            ?: throw UninitializedPropertyAccessException("lateinit property created has not been initialized")
        // Returns from the whole method, logging nothing, when the server has closed or this
        // session is no longer the active one.
        val restart = synchronized(server.lock) {
            if (server.closed || server.activeSession !== created) {
                return
            }
            // A failure with no plan is terminal. restartSession decides whether to retry, and the
            // state is published only when no retry happens.
            val terminal = liveState.phase == SyncPhase.FAILED &&
                liveState.plan == null
            val retry = terminal && server.restartSession()
            if (!retry) {
                server.publish(server.stateToJson(liveState))
            }
            retry
        }
        val problemCount = liveState.problems.size
        val resultCount = liveState.result?.units?.size ?: 0
        val hasError = liveState.error != null
        // Logging happens outside the lock and after the publish decision.
        server.logDebug(
            "session phase=${liveState.phase} problems=$problemCount " +
                "results=$resultCount error=$hasError",
        )
        if (restart) {
            // The links are read under the lock; the old pairing session is superseded, then the
            // next socket session starts, or the server settles if there is none.
            val links = synchronized(server.lock) { server.resolveLinks() }
            (links.target as PairingSession?)?.supersede()
            val next = links.store as SocketSession?
            if (next != null) {
                server.startSession(next)
            } else {
                server.maybeSettle()
            }
        } else if (liveState.phase in LanSyncSession.terminalStates && !server.closed) {
            val retired = server.multicastLock
            server.multicastLock = null
            try {
                if (retired?.isHeld == true) retired.release()
            } catch (_: RuntimeException) {
            }
            server.stopListening()
            // Close every open link except the active one.
            val drained = java.util.ArrayList<SocketSession>()
            synchronized(server.lock) {
                val keep = server.activeLink
                listOfNotNull(server.inboundLink, server.outboundLink).forEach {
                    if (it !== keep) drained.add(it)
                }
            }
            // Each link is detached from its field under the lock, then closed outside it; an
            // IOException on close is ignored.
            drained.forEach { linkToClose ->
                synchronized(server.lock) {
                    if (server.inboundLink === linkToClose) server.inboundLink = null
                    if (server.outboundLink === linkToClose) server.outboundLink = null
                }
                try {
                    linkToClose.protocol.close()
                } catch (_: IOException) {
                }
            }
        }
    }
}

// The video store's hooks (the no-argument SettlementManager: step notes, free space, zip entry
// opener), a manifest file's fields, and the library database's session rows under the names the
// import and the backup queue read them by.
@Suppress("UNCHECKED_CAST")
private val app.library.SettlementManager.trace: (String) -> Any?
    get() = store as (String) -> Any?

private val app.library.SettlementManager.freeSpace: (File) -> Long
    get() = { dir -> (base as (Any?) -> Any?).invoke(dir) as Long }

/**
 * Adapts the store's untyped keyStore callback into a typed opener that returns an InputStream for
 * a zip entry.
 */
private val app.library.SettlementManager.entryOpener: (ZipFile, java.util.zip.ZipEntry) -> java.io.InputStream
    get() = { zip, entry -> (keyStore as (Any?, Any?) -> Any?).invoke(zip, entry) as java.io.InputStream }

private val VideoFile.filePath: String get() = path

private val VideoFile.fileBytes: Long get() = bytes

/**
 * The backup queue reads session rows through this alias for playSessionDao.
 */
private val LibraryDatabase.sessions: app.library.LibraryDao get() = playSessionDao

/**
 * Returns the findSession result, which the backup queue treats as absent when it is null.
 */
private fun app.library.LibraryDao.readSession(sessionId: String) = findSession(sessionId)

/**
 * Exposes the raw database that the backup queue runs its INSERT statement on.
 */
private val LibraryDatabase.db get() = database

/** Puts the list cursor on [index] (clamped); true when that moved it. */
private fun ListScroller.focusAt(index: Int, wrap: Boolean): Boolean = moveSelection(index - selected, wrap)
