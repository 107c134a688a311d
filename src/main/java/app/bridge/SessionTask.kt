/*
 * Bundles many small deferred actions into one callable. Each SessionTask holds a target, a
 * payload and an integer kind, and invoke() casts both to the types that kind expects, so a wrong
 * pairing fails with a ClassCastException only when the task runs. The kinds cover
 * library-database failure reporting, play-session settlement, emulator and overlay callbacks,
 * library table inserts, sync history lookups and the LAN greeting loop. settlePlay settles a
 * finished session under the plugin's stateLock, then hands follow-up work to the host thread,
 * where the private extension functions at the end run. runGreetCycle loops until the LAN session
 * closes or stops listening, greeting peers every two seconds.
 */
package app.bridge

import android.content.ContentValues
import android.database.sqlite.SQLiteException
import android.util.Log
import app.lorbetix.KeyAwareEditText
import app.lorbetix.MotionSensorListener
import app.lorbetix.SaveSlot
import app.lorbetix.SaveSlotManager
import app.lorbetix.SensorSource
import app.lorbetix.EmuHelpers.buildReport
import app.cheats.CheatEditorScreen
import app.cheats.Cue
import app.cheats.GamepadOverlay
import app.cheats.MenuHint as MenuAction
import app.cheats.RewindView
import app.cheats.SettingsMenu
import app.cheats.SlotTask
import app.library.BuiltinLaunch
import app.library.RowWriter2 as CorrectionColumns
import app.library.LinkChangeError as DatabaseOpenFailure
import app.library.HeaderRowValues
import app.library.ExternalPlaytimeRow
import app.library.HeaderEvidenceRow
import app.library.SyncUnit2 as HistoryChoice
import app.library.LanSyncSession
import app.library.LibraryDao
import app.library.LibraryQuery
import app.library.LibrarySession
import app.library.RomLibrary2 as LibraryStatus
import app.library.LibraryStore
import app.library.PlatformStamps
import app.library.SaveFiles
import app.library.GameRowMapper as ScrapeStateColumns
import app.library.ScrapeStateRow
import app.library.SeenFilenameRow
import app.library.SyncUnitTask as SessionEnd
import app.library.SettleResult
import app.library.SettlementManager
import app.library.SyncRomIdentity
import app.library.SyncSession
import app.library.UserCorrectionRow
import app.library.WebDavClient
import com.rallezo.app.R
import com.rallezo.bridge.BridgePlugin
import com.rallezo.emu.EmuActivity
import com.rallezo.emu.Native
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.ThreadLocalRandom
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import app.bridge.DispatchFunction2 as ChoiceReader
import app.bridge.ExportController as ProgressMonitor
import app.bridge.Preview as ProgressUpdate
import app.bridge.AppHelpers.quoteJson
import app.library.toValues

/** Deferred task that runs the action selected by [kind] on [target] with [payload]. */
class SessionTask(
    @JvmField val target: Any?,
    @JvmField val kind: Int,
    @JvmField val payload: Any?,
) : () -> Any? {
    /**
     * Fixes kind to 28, so invoke() calls target with payload and casts its result to ByteArray;
     * the function must return a ByteArray or invoke() throws.
     */
    constructor(target: (Any?) -> Any?, payload: Any?) : this(target, kind = 28, payload = payload)

    /**
     * The branch result is the return value: Unit for the table inserts, a Boolean for kinds 2, 5
     * and 23, and other values elsewhere, so callers must know which kind they built. Any kind not
     * listed, including values outside 0..28, falls to the else branch and is treated as a
     * SyncSession history lookup.
     */
    @Suppress("LongMethod", "CyclomaticComplexMethod", "UNCHECKED_CAST")
    override operator fun invoke(): Any? =
        when (kind) {
            0 ->
                with(target as BridgePlugin) {
                    val failure = payload as DatabaseOpenFailure
                    // When a status holder exists, its pending result is cleared and the version
                    // problem is recorded on it before the library is marked not ready.
                    statusHolder?.let { holder ->
                        val status = holder.value as LibraryStatus
                        status.versionProblem = failure.link
                        status.pendingResult = null
                    }
                    // The library is marked not ready whether or not a status holder was present.
                    libraryReady = false
                    val problem = failure.link
                    // A null database version is shown as a fixed placeholder label instead of the
                    // text "null".
                    val foundVersion = problem.databaseVersion?.toString() ?: "未知"
                    // Maps status ordinals 0 to 3 to fixed labels; any further enum constant
                    // throws NoWhenBranchMatchedException, so a new status needs its own branch
                    // here.
                    val state = when (problem.status.ordinal) {
                        0 -> "打不开"
                        1 -> "升级失败"
                        2 -> "比应用新"
                        3 -> "等待退回"
                        else -> throw NoWhenBranchMatchedException()
                    }
                    // Example: ordinal 1, database version 7 and supported version 5 give the
                    // second label, followed by the found version 7 and then the supported version
                    // 5.
                    libraryMessage = state + "；数据库版本 " + foundVersion +
                        "，本应用最高支持 " + problem.supportedVersion
                }
            // Forwards the payload string to emitSignal unchanged.
            1 -> (target as BridgePlugin).emitSignal(payload as String)
            2 ->
                with(target as BridgePlugin) {
                    val builtin = payload as BuiltinLaunch
                    // Under stateLock, the launch is refused with false when a play ticket is held
                    // and the session tokens currently have a different owner. The tokens' own
                    // lock is taken while stateLock is held.
                    synchronized(stateLock) {
                        val ticket = playTicket
                        if (ticket != null &&
                            synchronized(sessionTokens.lock) { sessionTokens.currentOwner } != ticket
                        ) {
                            false
                        } else {
                            // With no library attached, nothing is settled but true is still
                            // returned. Otherwise the session is settled inside a preview-cache
                            // transaction by a kind-26 task, which calls settle on the cache.
                            library?.let { session ->
                                val cache = session.previewCache
                                val sessionId = builtin.sessionId
                                cache.runInTransaction(sessionId, true, SessionTask(cache, 26, sessionId))
                            }
                            true
                        }
                    }
                }
            // The ObjectRef must hold a LibrarySession, which is unwrapped and attached to the
            // plugin.
            3 ->
                (target as BridgePlugin).attachLibrary(
                    (payload as Ref.ObjectRef<*>).element as LibrarySession,
                )
            // Checks whether the long held in the LongRef is still the host's current epoch.
            4 -> (target as BridgePlugin).hostEpoch.isCurrent((payload as Ref.LongRef).element)
            5 -> settlePlay()
            6 -> {
                val monitor = target as ProgressMonitor
                val update = payload as ProgressUpdate
                // The count and byte estimate are copied under the monitor's lock and only while
                // it is open, so an update that arrives after close leaves the values unchanged.
                synchronized(monitor.lock) {
                    if (monitor.open) {
                        monitor.available = update.count
                        monitor.estimatedBytes = update.bytes
                    }
                }
            }
            // Kinds 7 to 13 pass straight through to EmuActivity helpers. Kind 11 takes its
            // arguments in the opposite order: the BooleanRef is the target and the activity is
            // the payload.
            7 -> EmuActivity.onEmuBytes2(target as EmuActivity, payload as ByteArray)
            8 -> EmuActivity.bindSaveSlot(target as SaveSlotManager, payload as SaveSlot)
            9 -> EmuActivity.runPendingAction(target as Ref.ObjectRef<app.capture.HistoryRetention?>, payload as () -> app.capture.HistoryRetention?)
            10 -> EmuActivity.editHistoryNote(target as EmuActivity, payload as () -> Unit)
            11 -> EmuActivity.swapQuickSlot(target as Ref.BooleanRef, payload as EmuActivity)
            12 -> EmuActivity.deleteSlotNow(target as EmuActivity, payload as SaveSlot)
            13 -> EmuActivity.editCustomName2(target as EmuActivity, payload as KeyAwareEditText)
            14 -> {
                val sensor = target as MotionSensorListener
                val source = payload as SensorSource
                with(sensor) {
                    when (source) {
                        // Returns a sensitivity factor. For "low", any other setting and "high",
                        // the gyroscope gives 0.20, 0.35 and 0.50, and every other source gives
                        // 0.30, 0.50 and 0.70. An unrecognised setting string gets the middle
                        // value.
                        SensorSource.GYROSCOPE -> when (sensitivity()) {
                            "low" -> 0.20f
                            "high" -> 0.50f
                            else -> 0.35f
                        }
                        else -> when (sensitivity()) {
                            "low" -> 0.30f
                            "high" -> 0.70f
                            else -> 0.50f
                        }
                    }
                }
            }
            15 ->
                with(target as CheatEditorScreen) {
                    // Commits the draft name and code, which must both be non-null Strings or the
                    // cast throws. It then refreshes the entries and runs the payload callback
                    // last, so the callback sees the updated list.
                    session.name = session.draftName as String
                    session.code = session.draftCode as String
                    refreshEntries()
                    (payload as () -> Unit)()
                }
            16 ->
                with(target as CheatEditorScreen) {
                    // Deletes the custom cheat named by the payload string. On success it plays
                    // the confirm cue and leaves the page; on failure only the deny cue plays and
                    // the page stays open.
                    if ((ui as GamepadOverlay).host.deleteCustomCheat(payload as String)) {
                        (ui as GamepadOverlay).cue2(Cue.CONFIRM)
                        (ui as GamepadOverlay).popPage()
                    } else {
                        (ui as GamepadOverlay).cue2(Cue.DENY)
                    }
                }
            17 ->
                with(target as RewindView) {
                    // The chosen label is compared with localized resource strings, so menu labels
                    // must come from the same resources. Step moves one state, jump moves
                    // config.rewindJumpSteps states, and an unmatched label does nothing, but the
                    // view is dismissed in every case.
                    val label = (payload as MenuAction).label
                    when (label) {
                        context.getString(R.string.rewind_step) -> Native.rewindMove(1)
                        context.getString(R.string.rewind_jump) -> Native.rewindMove(config.rewindJumpSteps)
                        context.getString(R.string.rewind_resume) -> {
                            sounds.play(Cue.CONFIRM)
                            Native.rewindConfirm()
                        }
                        context.getString(R.string.menu_cancel) -> {
                            sounds.play(Cue.BACK)
                            Native.rewindCancel()
                        }
                    }
                    dismiss()
                }
            18 ->
                with(target as SettingsMenu) {
                    (ui as GamepadOverlay).host.applySetting(payload as String, "*")
                    refresh()
                }
            // Runs the LAN greeting loop on the calling thread. It blocks until the session
            // closes, listening ends or the thread is interrupted.
            19 -> runGreetCycle()
            20 -> {
                val db = (target as LibraryDao).db
                val row = payload as SeenFilenameRow
                val values = ContentValues()
                values.put("rom_file_id", row.romFileId)
                values.put("file_name", row.fileName)
                values.put("parsed_name", row.parsedName)
                val languageTag = row.languageTag
                // A null language tag is written to the column explicitly as NULL.
                if (languageTag == null) {
                    values.putNull("language_tag")
                } else {
                    values.put("language_tag", languageTag)
                }
                values.put("last_seen_at", row.lastSeenAt)
                // insertOrThrow raises an SQLException on a constraint violation, such as a
                // duplicate row, instead of returning -1.
                db.insertOrThrow("seen_filename", null, values)
                Unit
            }
            21 -> {
                val correction = target as UserCorrectionRow
                val dao = payload as LibraryDao
                // If the correction assigns a game, marks the file unassigned or accepts a game,
                // any unpromoted filename-based game match for that ROM file is cleared before the
                // correction row is inserted.
                if (correction.gameId != null ||
                    correction.unassigned ||
                    correction.acceptedGameId != null
                ) {
                    dao.db.execSQL(
                        "UPDATE identification_history SET " +
                            "filename_game_id=NULL WHERE rom_file_id=? " +
                            "AND filename_promoted=0",
                        arrayOf(correction.romFileId),
                    )
                }
                val db = dao.db
                // The writer fills the ContentValues from the correction row. The insert then
                // throws on failure, like the other table inserts.
                val writer = CorrectionColumns(correction, 1)
                val values = ContentValues()
                writer.invoke(values)
                db.insertOrThrow("user_correction", null, values)
                Unit
            }
            22 -> {
                val db = (target as LibraryDao).db
                // Kinds 22, 24 and 25 follow the same pattern as kind 20: a row writer fills
                // ContentValues, then insertOrThrow writes one row to its table.
                val writer = HeaderRowValues(payload as HeaderEvidenceRow)
                val values = ContentValues()
                writer.invoke(values)
                db.insertOrThrow("header_evidence", null, values)
                Unit
            }
            23 ->
                (target as LibrarySession).run {
                    // The payload action runs only while no close is pending. The result is true
                    // only when that action returns true, and the action is never run once
                    // closeFuture is set.
                    closeFuture == null && (payload as PluginAction)() == true
                }
            24 -> {
                val db = (target as LibraryDao).db
                val writer = ScrapeStateColumns(payload as ScrapeStateRow, 1)
                val values = ContentValues()
                writer.invoke(values)
                db.insertOrThrow("scrape_state", null, values)
                Unit
            }
            25 -> {
                val db = (target as LibraryDao).db
                val writer = (payload as ExternalPlaytimeRow).toValues()
                val values = ContentValues()
                writer.invoke(values)
                db.insertOrThrow("external_playtime", null, values)
                Unit
            }
            26 ->
                (target as SettlementManager).run {
                    // Settles the session id in the payload. Kinds 2 and 5 pass this task to
                    // runInTransaction.
                    settle(payload as String)
                }
            // Reads one sync unit named by the payload string.
            27 -> (target as SyncSession).readUnit(payload as String)
            28 -> (target as (Any?) -> Any?)(payload) as ByteArray
            else -> {
                with(target as SyncSession) {
                    val selected = payload as Set<*>
                    // Only identities that appear both in the library query result and in
                    // expectedUnits are considered.
                    val currentIdentities =
                        (library.withDatabase(LibraryQuery(library, 7)) as List<SyncRomIdentity>)
                            .intersect(expectedUnits)
                            .toSet()
                    // Example: base "abc" with size 1024 is kept only if the selected set contains
                    // "history:abc:1024", and, when debugTarget is set, only if it equals
                    // Pair("abc", 1024).
                    currentIdentities.filter { identity ->
                        "history:${identity.base}:${identity.size}" in selected &&
                            (debugTarget == null || Pair(identity.base, identity.size) == debugTarget)
                    }.flatMap { identity ->
                        val context = library.contextFor(identity.base)
                        // The history index is read under SaveFiles.LOCK, after recovery cleanup
                        // of the device directory. A missing file or a missing choices object
                        // gives no keys for that identity.
                        val choices: Set<*> = synchronized(SaveFiles.LOCK) {
                            SaveFiles.cleanupRecovery(context.deviceDir())
                            val bytes = SaveFiles.readBytesOrNull(
                                File(context.deviceDir(), "sync-history-index.json"),
                            )
                            if (bytes == null) {
                                emptySet<Any?>()
                            } else {
                                val json = JSONObject(String(bytes, Charsets.UTF_8)).optJSONObject("choices")
                                if (json == null) {
                                    emptySet<Any?>()
                                } else {
                                    // Each key of the choices object is mapped through
                                    // ChoiceReader(19, json).
                                    json.keys().asSequence().map(ChoiceReader(19, json)).toSet()
                                }
                            }
                        }
                        // Each choice becomes one save key. The final toSet removes duplicates
                        // across identities.
                        choices.map { choice ->
                            LibraryStore.saveKey(identity.base, identity.size, choice as HistoryChoice, null)
                        }
                    }.toSet()
                }
            }
        }

    /**
     * Returns true only when the settlement recognised the play and its method is not
     * "settlement_deferred". A mismatched host token returns false early, with no follow-up work
     * queued.
     */
    private fun settlePlay(): Boolean {
        return with(target as BridgePlugin) {
            val report = payload as SessionResult
            val sessionId = report.sessionId
            var romId = report.romId
            var cartridge: Pair<String, String>? = null
            val settlement = try {
                // With a blank ROM id, the cartridge is looked up by session id and the ROM id is
                // rebuilt from its second component. With no match, the ROM id becomes "rom:" with
                // an empty suffix.
                if (report.romId.isBlank()) {
                    cartridge = if (sessionId != null) {
                        library?.mediaLocator?.findSessionGame(sessionId)
                    } else {
                        null
                    }
                    romId = "rom:${cartridge?.second.orEmpty()}"
                }
                // Only a non-blank session id is settled; a null or blank id gives an empty
                // SettleResult.
                if (sessionId != null && !sessionId.isBlank()) {
                    synchronized(stateLock) {
                        val hostToken = report.hostToken
                        // The return inside synchronized releases stateLock and exits settlePlay
                        // itself with false when another owner holds the session tokens.
                        if (hostToken != null &&
                            synchronized(sessionTokens.lock) { sessionTokens.currentOwner } != hostToken
                        ) {
                            return false
                        }
                        val cache = library?.previewCache
                        val reason = report.reason
                        // With no preview cache the result is empty. A non-blank reason ends the
                        // session through SessionEnd with the time, detail and changes; otherwise
                        // the plain kind-26 settle task runs. Both paths go through
                        // runInTransaction with the session id.
                        if (cache == null) {
                            SettleResult()
                        } else if (reason != null && !reason.isBlank()) {
                            cache.runInTransaction(
                                sessionId,
                                true,
                                SessionEnd(cache, sessionId, report.timeMs, reason, report.detail, report.changes),
                            ) as SettleResult
                        } else {
                            cache.runInTransaction(sessionId, true, SessionTask(cache, 26, sessionId)) as SettleResult
                        }
                    }
                } else {
                    SettleResult()
                }
            } catch (caught: Exception) {
                // Only I/O, SQLite and security failures become a deferred settlement; any other
                // exception propagates to the caller.
                if (caught !is IOException &&
                    caught !is SQLiteException &&
                    caught !is SecurityException
                ) {
                    throw caught
                }
                Log.e(
                    LOG_TAG,
                    "play settlement deferred " +
                        "session=$sessionId: ${caught::class.java.name}: ${caught.message}",
                    caught,
                )
                // The deferred result keeps the reported play time. Its end label has one value
                // for the reason "user", one for "load_failed", and a third for anything else,
                // including null.
                val deferralReason = when (report.reason) {
                    "user" -> "用户退出"
                    "load_failed" -> "加载失败"
                    else -> "无数据的取消"
                }
                SettleResult(
                    found = true,
                    playTimeMs = report.timeMs,
                    endMethod = deferralReason,
                    exitDetail = "settlement_deferred",
                )
            }
            // A boot result JSON is built only when the ROM id was recovered from a found
            // cartridge. It wraps the JSON-quoted cartridge and ROM ids around the built report
            // and passes the whole through injectStamp with the current sync state.
            val found = cartridge
            if (report.romId.isBlank() && found != null) {
                val cartridgeJson = found.first.quoteJson()
                val romJson = found.second.quoteJson()
                bootPlayResult = PlatformStamps.injectStamp(
                    "{\"cartridge_id\":$cartridgeJson,\"rom_id\":$romJson,\"result\":" +
                        buildReport(romId, report.fresh, settlement) + "}",
                    currentSyncState(),
                )
            }
            Log.i(
                LOG_TAG,
                "play_settled session=$sessionId rom=$romId " +
                    "found=${settlement.recognized} " +
                    "method=${settlement.reason} " +
                    "time_ms=${settlement.whenMs}",
            )
            // Later, on the host thread, stateLock is taken again. The backup queue, library
            // reload and backup submission run only if a library is attached, the settlement was
            // found, and the library has a play session row for this id.
            runOnHostThread {
                if (sessionId.isNullOrBlank()) return@runOnHostThread
                synchronized(stateLock) {
                    val applied = library?.let {
                        settlement.applyTo(it, sessionId)
                    } != null
                    if (applied) {
                        writeSavePoint(sessionId)
                        writeLibraryIndex()
                        writeBackupStatus(sessionId)
                    }
                }
            }
            // A BackgroundTask also goes to the host thread, carrying the possibly rebuilt ROM id,
            // the report and the settlement.
            runOnHostThread(BackgroundTask(null, this, Ref.ObjectRef<String>().apply { element = romId }, report, settlement))
            settlement.recognized && settlement.method != "settlement_deferred"
        }
    }

    /**
     * Each pass prunes expired peers, picks candidates, may schedule a re-announcement, greets
     * candidates on the local subnet, and then waits about GREET_INTERVAL_MS.
     */
    private fun runGreetCycle() {
        val lan = target as LanSyncSession
        val executor = payload as WebDavClient
        while (!lan.closed && !lan.listenDone) {
            val targets = synchronized(lan.lock) {
                // When pruning removed peers and no session is active, the updated discovery state
                // is published.
                if (lan.peerRegistry.prune(System.currentTimeMillis())) {
                    lan.logDebug("candidate expire reason=greet_timeout peers=${lan.peerRegistry.peers().size}")
                    if (!lan.closed && lan.activeSession == null) {
                        lan.publish(lan.discoveryToJson())
                    }
                }
                val local = lan.resolvePeerAddress()
                // Candidates are chosen only while idle and with a resolvable local address.
                // Otherwise this pass greets nobody but still runs the re-announce check and the
                // wait.
                if (!lan.closed && !lan.listenDone && lan.activeSession == null && local != null) {
                    lan.peerRegistry.candidatesFor(local)
                } else {
                    emptyList()
                }
            }
            val port = lan.remotePort
            val now = System.currentTimeMillis()
            synchronized(lan.lock) {
                // A re-announcement is considered only when a restart is pending, the loop is idle
                // and the state JSON's phase is DISCOVERING.
                if (lan.restartPending &&
                    !lan.closed &&
                    !lan.listenDone &&
                    lan.activeSession == null &&
                    JSONObject(lan.stateJson).optString("phase") == "DISCOVERING"
                ) {
                    when {
                        // With a start time set and no known peers, once that time has passed the
                        // next time is drawn 15 to 20 seconds ahead and the NSD registration is
                        // dropped. The upper bound 20_001 is exclusive, so now 100_000 gives
                        // 115_000 to 120_000. A zero start time or any known peer only
                        // reschedules.
                        lan.startTime != 0L && lan.peerRegistry.peers().isEmpty() ->
                            if (now >= lan.startTime) {
                                lan.startTime = now + ThreadLocalRandom.current().nextLong(15_000, 20_001)
                                try {
                                    val registration = lan.nsdRegistration
                                    if (registration != null && registration.tryUnregister()) {
                                        lan.logDebug("reannounce reason=no_peers count=${++lan.attempts}")
                                    }
                                } catch (exception: Exception) {
                                    // A failure while unregistering is logged and does not stop
                                    // the loop.
                                    lan.logDebug("reannounce fail error=${exception::class.java.simpleName}")
                                }
                            }
                        else ->
                            lan.startTime = now + ThreadLocalRandom.current().nextLong(15_000, 20_001)
                    }
                }
            }
            lan.logDebug("greet cycle targets=${targets.size} mode=reciprocal")
            // Greeting is skipped unless the remote port is a valid TCP port from 1 to 65535.
            if (port in 1..65535) {
                for (candidate in targets) {
                    if (lan.closed || lan.listenDone) return
                    // The local address is resolved again for each candidate. A candidate without
                    // a usable address, or outside the local subnet, is skipped.
                    val local = synchronized(lan.lock) { lan.resolvePeerAddress() } ?: continue
                    // A host name is resolved with InetAddress.getByName; a failed lookup is
                    // swallowed and the candidate is skipped.
                    val remote = candidate.address ?: runCatching {
                        InetAddress.getByName(candidate.hostString)
                    }.getOrNull() ?: continue
                    if (!LibraryStore.sameLocalSubnet(local, remote)) continue
                    try {
                        SocketConnector.connect(
                            lan.acceptGate,
                            CallbackDispatcher(executor, 8, candidate),
                            SlotTask(port, 1, lan),
                        )
                    } catch (exception: Exception) {
                        // A failed connect is logged, and the loop moves on to the next candidate.
                        lan.logDebug("greet send fail error=${exception::class.java.simpleName}")
                    }
                }
            }
            // Waits in 100 ms steps against a wall-clock deadline, so a close or the end of
            // listening is noticed within about 100 ms. An interrupt ends the whole loop.
            var remaining = GREET_INTERVAL_MS
            val greetDeadline = System.currentTimeMillis() + remaining
            while (remaining > 0 && !lan.closed && !lan.listenDone) {
                try {
                    Thread.sleep(100)
                } catch (exception: InterruptedException) {
                    return
                }
                remaining = greetDeadline - System.currentTimeMillis()
            }
        }
    }

    private companion object {
        /**
         * Pause between greeting passes, in milliseconds.
         */
        const val GREET_INTERVAL_MS = 2_000L
        const val LOG_TAG = "GBA-Bridge"
    }
}

// The end of settlePlay on the host thread, under the names it calls them by. A settlement applies
// to the attached library when it was found and its play session is recorded there.
private fun SettleResult.applyTo(library: LibrarySession, sessionId: String): app.library.PlaySessionRow? =
    if (found) library.storage.playSessions.findPlaySession(sessionId) else null

// The session's save is queued for its automatic backup.
private fun BridgePlugin.writeSavePoint(sessionId: String) {
    // INSERT OR IGNORE keeps a session queued only once if settlement repeats. Nothing runs when
    // the library, storage or database is null.
    library?.storage?.database?.execSQL("INSERT OR IGNORE INTO auto_backup_pending(session_id) VALUES (?)", arrayOf(sessionId))
}

// The showcase and library pages reload (library_changed, cartridges_changed).
private fun BridgePlugin.writeLibraryIndex() {
    // Runs a kind-3 BridgeActionTask at once, on the calling thread.
    BridgeActionTask(this, 3).run()
}

// The backup service backs the session's save up off the host thread (unless it has stopped).
private fun BridgePlugin.writeBackupStatus(sessionId: String) {
    // Returns without effect when no executor is available. Otherwise the backup call for this
    // session is submitted to the executor's writer.
    val saves = library?.executor ?: return
    saves.writer.submit { app.library.DownloadCallback(saves, 1).invoke(sessionId) }
}
