/*
 * Packs up to three captured arguments and a task number into one no-argument function object, so
 * a caller can hand it to a thread, lock runner or callback and run it later. invoke casts the
 * arguments to the types the chosen branch expects and returns that branch's result, or Unit when
 * the branch only has side effects. Several branches change a shared holder or controller under
 * that object's lock and then run callbacks after releasing it. Task 16 builds a nested task 18
 * and runs it under the save lock, so 18 runs inside 16's locked section. Passing the wrong
 * argument types for a task number fails with ClassCastException at the cast.
 */
package app.bridge

import android.database.sqlite.SQLiteDatabase
import app.capture.ClosableGroup
import app.capture.HistoryConfirmationException
import app.capture.HistoryRetention
import app.capture.SyncActivityLocks
import app.lorbetix.SaveSlot
import app.lorbetix.SaveSlotManager
import app.language.CancelledException
import app.library.WebDavClient as AccountStore
import app.library.SyncItemStore as BlockChecker
import app.library.BlockResult
import app.library.SyncFileUtils as ChangeBus
import app.library.ExportException
import app.library.ExternalPlaytimeRow
import app.library.FileInputReader
import app.capture.Loss as HistoryEntry
import app.library.SyncSession as HistoryService
import app.library.IgnoringCallback
import app.library.InsufficientSpaceException
import app.library.LibraryDatabase
import app.library.LibraryLambda
import app.library.LockKind
import app.library.ScopedLocks as LockRunner
import app.library.MediaPack as PagedResponse
import app.library.SyncValue as RetentionPolicy
import app.library.ReviewContext
import app.library.ReviewController
import app.library.ReviewRequest
import app.library.SaveManager as SaveRepository
import app.library.SyncSaveSnapshot as SaveSnapshot
import app.library.SaveSyncManager as SaveStore
import app.library.SyncRomIdentity as SaveUnitRef
import app.library.ScanInProgressException
import app.library.SettingsDao
import app.library.SessionNoteData as SettleRequest
import app.library.SettlementManager
import app.library.SnapshotResult
import app.library.SqliteHelpers
import app.library.StateException
import app.library.ProviderCall as StoreLambda
import app.library.SyncImporter
import app.library.SyncPayload
import app.library.SyncPhase
import app.library.SyncRules
import app.library.SyncSaveSnapshot
import app.library.SyncUnit2 as UnitKind
import app.library.UnitPaths
import com.rallezo.emu.EmuActivity
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import app.bridge.ClipJsonWriter as Lease
import app.bridge.SessionTask as StatementCallback
import app.bridge.ShowcaseTask as ValuesWriter
import app.bridge.AppHelpers.quoteJson
import app.library.toBinder

/**
 * Runs one of several deferred bridge tasks, selected by [taskId], on the captured arguments.
 */
class BackgroundTask2(
    @JvmField val arg1: Any?,
    @JvmField val arg2: Any?,
    @JvmField val arg3: Any?,
    @JvmField val taskId: Int
) : () -> Any? {

    // Notifies the lease holder when the store revision moved on for the current lease generation.
    private fun checkLease(): Any {
        val lease = arg1 as Lease
        val holder = arg2 as LeaseHolder
        val generation = arg3 as Ref.LongRef
        val store = lease.store
        // The snapshot is taken under the store's lock alone, and the holder's lock is taken only
        // afterwards, so this method never holds both locks at once.
        val snapshot = synchronized(store.lock) {
            store.snapshot()
        }
        val revision = snapshot.revision
        // The two flags carry each decision out of its synchronized block, so the callbacks below
        // run without holder.lock held.
        var changed = false
        synchronized(holder.lock) {
            // The generation and identity checks drop a stale task. If generation 3 was captured
            // but the holder has moved to 4, or holds another session, nothing is recorded and no
            // callback runs. An unchanged revision also triggers nothing.
            if (holder.generation == generation.element && holder.session === lease && holder.lastSeen != revision) {
                holder.lastSeen = revision
                changed = true
            }
        }
        if (changed) holder.resultThread.invoke()
        var stopped = false
        synchronized(holder.lock) {
            // The stop happens at most once per holder. The stopped flag is set inside the lock,
            // so a second task that sees the same revision finds it already true. The revision
            // must be strictly greater than releaseAfter: 10 against 10 does not stop.
            if (holder.generation == generation.element && holder.closed && !holder.stopped && revision > holder.releaseAfter) {
                holder.stopped = true
                stopped = true
            }
        }
        if (stopped) holder.decodeThread.invoke(LazyInitializer(2))
        return Unit
    }

    /**
     * Any taskId other than 0 to 18 falls into the last branch, so an unexpected number runs that
     * branch's casts rather than failing on the number itself.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? = when (taskId) {
        0 -> {
            val exporter = arg1 as ExportController
            val result = arg2 as Result
            val sequence = arg3 as Ref.IntRef
            // A result that arrives after the exporter closed is dropped. exporting is cleared
            // only if no newer export replaced the captured sequence number. revision is bumped in
            // every open case so watchers reload resultJson.
            synchronized(exporter.lock) {
                if (exporter.open) {
                    exporter.available = result.count
                    exporter.resultJson = result.toJson()
                    if (sequence.element == exporter.sequence) exporter.exporting = false
                    exporter.revision++
                }
            }
            Unit
        }
        1 -> {
            val exporter = arg1 as ExportController
            val error = arg2 as Exception
            val sequence = arg3 as Ref.IntRef
            synchronized(exporter.lock) {
                if (exporter.open) {
                    // Each failure type maps to its own JSON body, and any other exception becomes
                    // a bare write error. Cancellation is reported with ok true and zero count and
                    // bytes, not as an error. The failing path is quoted with quoteJson before it
                    // is embedded.
                    exporter.resultJson = when (error) {
                        is InsufficientSpaceException ->
                            """{"ok":false,"code":"space","missing_bytes":${error.requiredBytes}}"""
                        is ScanInProgressException -> """{"ok":false,"code":"busy"}"""
                        is ExportException -> """{"ok":false,"code":"write","path":${error.file.absolutePath.quoteJson()},"copied":${error.copied},"total":${error.total},"bytes":${error.byteCount}}"""
                        is CancelledException -> """{"ok":true,"cancelled":true,"count":0,"bytes":0}"""
                        else -> """{"ok":false,"code":"write"}"""
                    }
                    if (sequence.element == exporter.sequence) exporter.exporting = false
                    exporter.revision++
                }
            }
            Unit
        }
        2 -> {
            val holder = arg1 as LeaseHolder
            val onClosed = arg2 as () -> Any?
            val owners = arg3 as List<String>
            val closing: ArrayList<AutoCloseable>
            // Leases are removed under the lock but closed after it is released, so a slow close
            // does not block other users of the holder. Owners with no lease are skipped. A
            // duplicate owner finds nothing on its second removal.
            synchronized(holder.lock) {
                val closeables = holder.leases
                closing = ArrayList()
                for (owner in owners) {
                    val closeable = closeables.remove(owner) as AutoCloseable?
                    if (closeable != null) {
                        closing.add(closeable)
                    }
                }
            }
            // If one close throws, the remaining leases stay unclosed and onClosed is not called,
            // although they are already removed from the holder.
            for (closeable in closing) {
                closeable.close()
            }
            onClosed()
            Unit
        }
        3 -> checkLease()
        4 -> {
            val retention = arg2 as HistoryRetention?
            val onConfirmed = arg3 as (HistoryRetention?) -> Unit
            EmuActivity.retentionConfirmed(arg1 as EmuActivity, onConfirmed, retention)
        }
        5 -> EmuActivity.loadSlot(arg1 as Ref.ObjectRef<app.lorbetix.LoadResult?>, arg2 as SaveSlotManager, arg3 as SaveSlot)
        6 -> {
            val onStart = arg2 as (HistoryRetention) -> Unit
            val retention = arg3 as HistoryRetention
            EmuActivity.showStartBackupDialog2(arg1 as EmuActivity, onStart, retention)
        }
        7 -> EmuActivity.selectSlot(arg1 as Ref.ObjectRef<ByteArray?>, arg2 as EmuActivity, arg3 as SaveSlot)
        8 -> {
            val initializer = LazyInitializer(15)
            val callback = IgnoringCallback()
            (arg1 as FileInputReader).run(arg2 as PagedResponse, initializer, callback, arg3 as () -> Boolean)
        }
        9 -> {
            val settlement = arg1 as SettlementManager
            val dao = (settlement.library as LibraryDatabase).dao
            val sessionId = arg2 as String
            // Nothing changes when the session row is missing or the report names a different
            // session.
            val row = dao.findSession(sessionId)
            if (row != null) {
                val report = arg3 as SettleRequest
                if (report.sessionId == sessionId) {
                    // The longer of the two durations wins, ignoring nulls: stored 5000 and
                    // reported 7000 give 7000, and two nulls stay null.
                    val duration = listOfNotNull(row.playDurationMs, report.durationMs).maxOrNull()
                    val endMethod = row.endMethod
                    // An end method equal to either of the first two literals is kept. Any other
                    // value, null included, is replaced by the third literal.
                    dao.update(
                        row.copy(
                            playDurationMs = duration,
                            settled = true,
                            endMethod = if (endMethod != "\u7528\u6237\u9000\u51fa" && endMethod != "\u52a0\u8f7d\u5931\u8d25") "\u8865\u8bb0" else endMethod
                        )
                    )
                    ChangeBus.notifyChanged("settlement-row")
                    settlement.publish(row, report.outcome, report.message, 0)
                }
            }
            Unit
        }
        10 -> {
            val database = (arg1 as SettingsDao).database
            val key = arg2 as String
            val value = arg3 as String
            // insertOrThrow raises SQLException when the insert fails, instead of returning -1.
            database.insertOrThrow("global_setting", null, SqliteHelpers.contentValues(ValuesWriter(6, key, value)))
            Unit
        }
        11 -> {
            val service = arg1 as HistoryService
            val key = arg2 as String
            // The unit kind is read from the fourth ':'-separated field of the key. A key with
            // fewer fields throws IndexOutOfBoundsException, and an unknown name makes valueOf
            // throw IllegalArgumentException.
            val ref = service.parseUnit(key, "save")
            val unit = UnitKind.valueOf(key.split(':')[3])
            val store = service.repository.storeFor(ref.base)
            val policy = arg3 as RetentionPolicy
            val removals = store.retentionCandidates(unit, policy)
            // When the policy selects no entries, nothing is previewed, applied or committed.
            if (removals.isNotEmpty()) {
                val preview = store.preview(removals)
                // The preview is confirmed, applied and then committed. A
                // HistoryConfirmationException thrown from either step becomes a StateException.
                try {
                    store.applyRetention(unit, policy, service.confirmationOf(preview))
                    service.commit(preview)
                } catch (e: HistoryConfirmationException) {
                    throw StateException("history retention preview changed")
                }
            }
            Unit
        }
        12 -> (arg1 as ReviewController).engine.handle(arg2 as ReviewRequest, arg3 as ReviewContext)
        13 -> {
            val controller = arg1 as ReviewController
            val unitId = arg2 as String
            val selected = arg3 as String
            // Calls outside the review phase or after close do nothing. The !! operators rely on
            // review and channel being set whenever the phase is REVIEW.
            if (controller.state.phase == SyncPhase.REVIEW && !controller.closed) {
                val review = controller.review!!
                val next = review.select(unitId, selected)
                val channel = controller.channel!!
                val body = JSONObject()
                    .put("before", review.units().joinToString(transform = LibraryLambda(21)))
                    .put("unit", unitId)
                    .put("selected", selected)
                    .toString()
                val bytes = body.toByteArray(Charsets.UTF_8)
                // check throws IllegalStateException before anything is sent if the channel has
                // closed, leaving the old review in place.
                check(channel.isOpen())
                channel.send(bytes, 2)
                // The pending ack and deadline are cleared only after a successful send. The new
                // review is then stored on the controller and published in its state.
                val sentChannel = controller.channel!!
                sentChannel.pendingAck = null
                sentChannel.pendingDeadline = null
                controller.review = next
                controller.setState(controller.state.copy(review = next))
            }
            Unit
        }
        14 -> {
            val ref = arg2 as SaveUnitRef
            val repository = arg1 as SaveRepository
            val store = repository.storeFor(ref.base)
            // Previews the unit's existing entries with the given entry appended to the list.
            store.preview(repository.entriesFor(ref) + store.entryOf(arg3 as HistoryEntry))
        }
        15 -> {
            val current = arg2 as SyncSaveSnapshot
            val incoming = arg3 as SyncSaveSnapshot
            val repository = arg1 as SaveRepository
            // If the activity lock cannot be taken, the task returns BLOCKED without comparing.
            // Otherwise use releases the lock even if the check throws.
            val lock = SyncActivityLocks.tryAcquire(repository.lockKey)
            if (lock == null) {
                BlockResult.BLOCKED
            } else {
                lock.use {
                    BlockChecker(repository.database, repository.identity())
                        .check(current, incoming, repository::usersBlocked)
                }
            }
        }
        16 -> {
            val ref = arg2 as SaveUnitRef
            val repository = arg1 as SaveRepository
            repository.requireKnown(ref)
            val store = repository.defaultStore()
            val base = ref.base
            val unit = arg3 as UnitKind
            // Task 18 runs under the save lock with the base, the default store and the unit, and
            // its return value is taken as the snapshot.
            val snapshot = LockRunner.runLocked(UnitPaths.saveLock, BackgroundTask2(base, store, unit, 18)) as SaveSnapshot
            SnapshotResult(ref.base, ref.version, snapshot, null)
        }
        17 -> {
            val payload = arg2 as SyncPayload
            val db = arg1 as SQLiteDatabase
            // Writes made through db commit together. A failed require or any exception skips
            // setTransactionSuccessful, so endTransaction rolls them all back.
            db.beginTransactionNonExclusive()
            try {
                // Merge settled play sessions into the local library.
                for (row in payload.sessions) {
                    val importer = arg3 as SyncImporter
                    require(row.settled)
                    val duration = row.playDurationMs
                    require(duration == null || duration >= 0L)
                    val groupKey = row.groupKey
                    val sha1 = row.sha1
                    // Cartridge rows need a 20-byte sha1. Multipart and disc-set rows need an
                    // empty sha1, no ROM path and a non-blank group key. Any other kind aborts the
                    // import.
                    val existing = when (row.contentKind) {
                        "cartridge" -> {
                            require(sha1.size == 20)
                            importer.library.dao.findSession(row.sessionId)
                        }
                        "multipart", "disc_set" -> {
                            require(sha1.isEmpty() && row.romPath == null && !groupKey.isNullOrBlank())
                            importer.library.dao.findSession(row.sessionId)
                        }
                        else -> throw IllegalStateException("unsupported content kind")
                    }
                    val library = importer.library
                    // An unknown session is inserted as received. A known one must have the same
                    // identity and is merged field by field.
                    if (existing == null) {
                        library.dao.insert(row)
                    } else {
                        val endMethod = existing.endMethod
                        require(SyncRules.sameIdentity(existing, row)) { "session identity differs" }
                        val mergedDuration = listOfNotNull(existing.playDurationMs, duration).maxOrNull()
                        // For a settled local row, either of the two listed end methods is kept.
                        // Otherwise the incoming value replaces it, unless that value is null. An
                        // unsettled local row keeps its own end method.
                        val settledEndMethod =
                            if (endMethod in listOf("\u7528\u6237\u9000\u51fa", "\u52a0\u8f7d\u5931\u8d25")) endMethod
                            else row.endMethod ?: endMethod
                        library.dao.update(
                            existing.copy(
                                playDurationMs = mergedDuration,
                                endMethod = if (existing.settled) settledEndMethod else endMethod,
                                groupKey = existing.groupKey ?: groupKey,
                                sourceLabel = existing.sourceLabel ?: row.sourceLabel,
                                originLabel = existing.originLabel ?: row.originLabel
                            )
                        )
                    }
                }
                // Merge external playtime, keeping the larger totals of both sides.
                for (snapshot in payload.playtimes) {
                    val importer = arg3 as SyncImporter
                    val sha1 = snapshot.sha1
                    val folderHash = snapshot.folderHash
                    val playtimeMs = snapshot.playtimeMs
                    // The folder hash must be exactly 64 lowercase hex characters. Uppercase input
                    // fails this require.
                    require(sha1.size == 20 && playtimeMs >= 0L && Regex("[0-9a-f]{64}").matches(folderHash))
                    val dao = importer.library.dao
                    // The local row matches only if device, core and folder hash all agree.
                    val existing = dao.externalPlaytime(snapshot.sha1).firstOrNull {
                        it.deviceId == snapshot.deviceId && it.core == snapshot.core && SyncRules.folderHash(it) == folderHash
                    }
                    // Playtime takes the larger side: incoming 3600000 against stored 5400000
                    // keeps 5400000. lastPlayedAt takes the later non-null value. A new row gets a
                    // folder URI built from the hash and a syncedAt of 0.
                    val merged = ExternalPlaytimeRow(
                        snapshot.deviceId,
                        existing?.folderUri ?: "sync-cell:$folderHash",
                        snapshot.core,
                        snapshot.sha1,
                        maxOf(playtimeMs, existing?.playtimeMs ?: 0L),
                        listOfNotNull(snapshot.lastPlayedAt, existing?.lastPlayedAt).maxOrNull(),
                        existing?.syncedAt ?: 0L
                    )
                    val target = importer.library.dao
                    // The delete is keyed by device, folder URI, core and sha1, with the merged
                    // row's binder for the placeholders. The callback receives the same target and
                    // merged row.
                    SqliteHelpers.runLockedWrite(
                        target.database,
                        "DELETE FROM external_playtime\nWHERE device_id = ? AND retroarch_folder_uri = ? AND core = ? AND sha1 = ?",
                        merged.toBinder(),
                        StatementCallback(target, 25, merged)
                    )
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            Unit
        }
        18 -> {
            val unit = arg3 as UnitKind
            val base = arg1 as String
            // Only save or state bases are accepted. Any other base throws
            // IllegalArgumentException.
            require(UnitPaths.isSaveBase(base) || UnitPaths.isStateBase(base))
            val store = arg2 as SaveStore
            // A busy unit is rejected before the activity lock is requested.
            if (store.isUnitBusy(base)) {
                throw StateException("save unit is running or unsettled")
            }
            // A null lock group becomes a StateException. The snapshot is prepared while the group
            // is open, and use closes the group afterwards, even on failure.
            val lock = LockRunner.runInScope(LockKind.ACTIVITY_LOCK, StoreLambda(store, 2)) as ClosableGroup?
                ?: throw StateException("emulator activity is running")
            lock.use {
                store.prepareSnapshot(base, unit)
            }
        }
        else -> {
            // Returns false only when blocked returns false and the active account equals the
            // captured id. When blocked returns true, the account is not looked up and the result
            // is true.
            val blocked = arg1 as () -> Boolean
            if (!blocked() && (arg2 as AccountStore).activeAccountId() == arg3 as String) false else true
        }
    }
}

// The pairing session's review step under the name kind 12 reads it by.
private val ReviewController.engine: ReviewEngine get() = ReviewEngine(this)

/**
 * Kind 15's check of an incoming save snapshot against the current one: COMMITTED when the
 * current copy already holds the incoming content, RECOMPARE when they differ and the caller must
 * compare again. [blocked] is the store's check of a save base in play; a snapshot names no base.
 */
@Suppress("UNUSED_PARAMETER")
private fun BlockChecker.check(current: SyncSaveSnapshot, incoming: SyncSaveSnapshot, blocked: (String) -> Boolean): BlockResult =
    if (current.content.digest() == incoming.content.digest()) BlockResult.COMMITTED else BlockResult.RECOMPARE

/** The review step of a pairing session: applies choices to the plan under review and publishes it. */
private class ReviewEngine(private val session: ReviewController) {
    fun handle(request: ReviewRequest, context: ReviewContext) {
        // The checks and the plan update happen within one hold of session.lock.
        synchronized(session.lock) {
            // Only while reviewing, on the session's current link, and before the plan is locked.
            if (session.state.phase != SyncPhase.REVIEW || session.closed || session.planLocked) return
            // A request from any connection other than the session's current peer is dropped.
            if (context.connection !== session.peer) return
            // Without a plan there is nothing to apply, so the request is ignored.
            val next = session.plan?.withChoice(request.unit, request.selected) ?: return
            session.plan = next
            // The new plan is stored on the session and then published as part of a copied state.
            session.publishState(session.state.copy(plan = next))
        }
    }
}
