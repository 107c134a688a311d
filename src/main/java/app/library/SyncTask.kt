/*
 * Bundles several unrelated sync and storage actions behind one callable whose caseId picks the
 * branch and fixes how target and argument are cast. The largest branches rebuild a sync session's
 * cached plan after checking retention state against the store, and apply one LAN packet to a
 * shared plan state using SHA-256 checks. Packets for one unit must arrive in order: a merge or
 * history replace records the unit in createdIds before a confirm can succeed.
 * DatabaseTransactions wraps branch 9, and branch 8 reaches branch 9 through it. Branch 5 hands
 * its lock group to LibraryCommit, and branch 7 synchronizes on SyncLocks.hostLock.
 */
package app.library

import android.database.sqlite.SQLiteDatabase
import app.bridge.BackgroundTask2
import app.capture.ClosableGroup
import app.library.SyncPlanState as SyncContext
import app.capture.SyncActivityLocks as FileLocks
import app.library.LockKind as ActivityState
import app.library.ScopedLocks as ThreadActivity
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Each caseId expects particular runtime types for target and argument, so a mismatched pair fails
 * with ClassCastException at the first cast.
 */
class SyncTask(val target: Any?, val caseId: Int, val argument: Any?) : () -> Any? {

/**
 * The result depends on the branch: Unit, a reply packet, a Boolean, or whatever the supplied
 * block returns.
 */
override fun invoke(): Any? {
    return when (caseId) {
            0 -> {
        val owner = target as SyncSession
        // The caches are cleared before any check, so every early return below leaves the session
        // with no plan.
        owner.selectedKeys = null
        owner.lastFiles = emptyMap()
        owner.knownPairs = emptySet()
        val diff = argument as SyncDiff
        if (!diff.first.retentionSupported || !diff.second.retentionSupported) return Unit
        val dependencies = owner.dependencyMap
        val localDeviceId = owner.store.base
        // The manifest describing this device is the one whose retention must still match the store.
        val local = if (diff.first.deviceId == localDeviceId) diff.first else diff.second
        // Every tag must pass two checks: the store's current retention must serialize to
        // identical JSON, and its save list must equal the dependency entry. A mismatch,
        // StateException or IOException abandons the plan.
        for ((tag, expected) in local.retention as Map<String, RetentionState>) {
            // The store id is the tag up to the first colon, so "game42:slot" gives "game42"; a
            // tag without a colon is used whole.
            val id = tag.substringBefore(':')
            val current = try {
                owner.store.withHostLock(StoreTask(owner.store, id, 2)) as RetentionState
            } catch (e: StateException) {
                return Unit
            } catch (e: IOException) {
                return Unit
            }
            if (current.toJson().toString() != expected.toJson().toString()) return Unit
            if (owner.store.listSaves(id) != dependencies[id]) return Unit
        }
        // This point is reached only when every retention tag matched.
        owner.selectedKeys = SyncPlanner.mergePlanEntries(diff, owner.store.base).toSet()
        // If two dependencies share a path, associateBy keeps the later one.
        owner.lastFiles = dependencies.values.flatten().associateBy { it.path }
        owner.knownPairs = buildList {
            for ((tag, retention) in local.retention as Map<String, RetentionState>) {
                // A copy name loses everything up to its first colon, so "dev:save.bin" becomes
                // "save.bin"; a name without a colon stays whole. Null hashes are dropped.
                val names = retention.copies.map { it.name.substringAfter(':', it.name) } +
                    retention.history.entries.map { it.contentHash } +
                    retention.current.values.mapNotNull { it.hash } +
                    retention.legacy.values.mapNotNull { it.hash } +
                    retention.backups
                // Each name is paired with the tag's store id, and the final toSet removes
                // repeated pairs.
                addAll(names.map { tag.substringBefore(':') to it })
            }
        }.toSet()
        Unit
    }
            1 -> {
        val packet = target as SyncLanPacket
        // Only request packets are accepted here; replies carrying history or status fail the
        // requirement.
        require(packet.history == null && packet.status == null)
        val state = argument as SyncContext
        val bytes = packet.bytes
        // An END packet carries no unit id, only a JSON body whose "complete" flag is stored.
        // getBoolean throws if the key is missing.
        if (packet.operation == SyncOperationCode.END) {
            require(packet.id.isEmpty() && bytes != null)
            val body = JSONObject(String(bytes, Charsets.UTF_8))
            state.peerComplete = body.getBoolean("complete")
            return SyncLanPacket(packet.operation, packet.id, null, status = ItemStatus.COMMITTED)
        }
        // Exactly one plan unit must match the packet id, so both a missing and a duplicated
        // session id are rejected.
        val units = state.plan.units.filter { it.sessionId == packet.id }
        require(units.size == 1) { "unit was not confirmed" }
        val unit = units.single()
        require(state.plan.unresolvedConflicts().isEmpty())
        require(unit.action != ItemState.UNAVAILABLE)
        val unitId = unit.sessionId
        // Dispatch uses the enum ordinal, so reordering SyncOperationCode constants changes which
        // branch handles each operation.
        when (packet.operation.ordinal) {
            // Compares the stored unit with the confirmed local revision.
            0 -> {
                require(bytes == null)
                val local = state.store.fetchUnit(unitId)
                // When the unit is absent locally and the plan's local tag is null, both sides are
                // null and the unit commits with no bytes.
                val localHash = if (local != null) MessageDigest.getInstance("SHA-256").digest(local).joinToString("") { "%02x".format(it) } else null
                return if (localHash != unit.first?.tag) SyncContext.applyState(state, unit, packet, ItemStatus.RECOMPARE) else SyncContext.applyState(state, unit, packet, ItemStatus.COMMITTED, local)
            }
            // Merges the incoming unit into the stored one.
            1 -> {
                val incomingHash = if (bytes != null) MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) } else null
                // The incoming bytes must hash to the remote revision tag and the stored bytes to
                // the local tag; either mismatch asks for a recompare instead of writing over a
                // changed unit.
                if (incomingHash != unit.second?.tag) return SyncContext.applyState(state, unit, packet, ItemStatus.RECOMPARE)
                val local = state.store.fetchUnit(unitId)
                val localHash = if (local != null) MessageDigest.getInstance("SHA-256").digest(local).joinToString("") { "%02x".format(it) } else null
                if (localHash != unit.first?.tag) return SyncContext.applyState(state, unit, packet, ItemStatus.RECOMPARE)
                // A payload that cannot be resolved marks the unit INVALID.
                val preview = SyncCodec.resolveSyncPayload(state.plan, unit, local, bytes, true) ?: return SyncContext.applyState(state, unit, packet, ItemStatus.INVALID)
                val historyKey = LibraryStore.historyKeyFromSave(unitId)
                // A save with a related history can merge only after that history's hash was
                // recorded earlier in this state.
                if (historyKey != null && state.historyValues[historyKey] == null) return SyncContext.applyState(state, unit, packet, ItemStatus.RECOMPARE)
                if (unit.kind == ItemKind.HISTORY) {
                    // The content keys from both sides are kept so that a later history replace
                    // for this key accepts them.
                    state.historyByKey[unitId] = listOfNotNull(local, bytes).flatMap { SyncCodec.parseHistory(it).contents.keys }.toSet()
                }
                // For a conflicted save, both snapshots are passed as the base, which requires
                // both local and incoming bytes to be present.
                val baseSnapshot = if (unit.kind == ItemKind.SAVE && unit.action == ItemState.CONFLICT) {
                    listOf(SyncCodec.parseSaveDocument(local!!).snapshot, SyncCodec.parseSaveDocument(bytes!!).snapshot)
                } else {
                    null
                }
                val previousHistory = historyKey?.let { state.historyValues[it] }
                val outcome = state.store.processIncoming(unit.sessionId, unit.first?.tag, preview, baseSnapshot, previousHistory)
                // The ids and recorded hashes change only on COMMITTED; any other status is
                // returned without touching the state.
                if (outcome.status == ItemStatus.COMMITTED) {
                    state.createdIds.add(unitId)
                    if (unit.kind == ItemKind.HISTORY) state.historyValues[unitId] = MessageDigest.getInstance("SHA-256").digest(outcome.bytes!!).joinToString("") { "%02x".format(it) }
                    if (historyKey != null) {
                        state.historyValues[historyKey] = MessageDigest.getInstance("SHA-256").digest(outcome.history!!).joinToString("") { "%02x".format(it) }
                        state.updatedIds.add(historyKey)
                    }
                }
                return SyncContext.applyState(state, unit, packet, outcome.status, outcome.bytes, outcome.history)
            }
            // Confirms that the stored history matches what was last recorded.
            2 -> {
                // A confirm is valid only for a unit that was created or settled earlier in this
                // state.
                require(bytes == null && (unitId in state.createdIds || unitId in state.settledIds))
                val relatedHistory = LibraryStore.historyKeyFromSave(unitId)
                val targetId = if (unit.kind == ItemKind.HISTORY) unitId else relatedHistory
                val localHistory = targetId?.let { state.store.fetchUnit(it) }
                // The history counts as current when there is none to check or its stored hash
                // equals the recorded one; a missing file with no recorded value also compares
                // equal.
                val alreadyCurrent = targetId == null || localHistory?.let { LibraryStore.sha256Hex(it) } == state.historyValues[targetId]
                if (unit.kind == ItemKind.SAVE) {
                    val revision = SyncCodec.selectTargetRevision(state.plan, unit, true)
                    // Save units write the target revision chosen from the plan while holding the
                    // store's host lock.
                    state.store.store.withHostLock(BackgroundTask2(state.store, unitId, revision, 11))
                    if (unitId in state.createdIds && relatedHistory != null) state.updatedIds.add(relatedHistory)
                }
                // The unit moves between createdIds and settledIds, so a later confirm for the
                // same unit still passes the opening requirement.
                if (alreadyCurrent) {
                    state.createdIds.remove(unitId)
                    state.settledIds.add(unitId)
                } else {
                    state.createdIds.add(unitId)
                    state.settledIds.remove(unitId)
                }
                val historyBytes = relatedHistory?.let { state.store.fetchUnit(it) }
                if (relatedHistory != null && alreadyCurrent) state.historyValues[relatedHistory] = LibraryStore.sha256Hex(historyBytes!!)
                return SyncContext.applyState(state, unit, packet, if (alreadyCurrent) ItemStatus.COMMITTED else ItemStatus.RECOMPARE, history = if (alreadyCurrent) historyBytes else null)
            }
            // Replaces the stored history, accepting only content that is already known or confirmed.
            3 -> {
                require(unit.kind == ItemKind.HISTORY && bytes != null)
                // Without a stored history there is nothing to compare against, so the unit waits
                // with PENDING_IDENTITY.
                val local = state.store.fetchUnit(unitId) ?: return SyncContext.applyState(state, unit, packet, ItemStatus.PENDING_IDENTITY)
                val marker = MessageDigest.getInstance("SHA-256").digest(local).joinToString("") { "%02x".format(it) }
                // The stored history must still hash to the value recorded in this state, or the
                // replace is refused with RECOMPARE.
                if (marker != state.historyValues[unitId]) return SyncContext.applyState(state, unit, packet, ItemStatus.RECOMPARE)
                val existing = SyncCodec.parseHistory(local)
                val incoming = SyncCodec.parseHistory(bytes)
                // For "history:abc" the id is "abc", and the related units are the plan's
                // "save:abc:" entries.
                val historyId = unitId.removePrefix("history:")
                val previous = existing.contents.keys + (state.historyByKey[unitId] ?: emptySet())
                val related = state.plan.units.filter { item -> item.sessionId.startsWith("save:$historyId:", false) }
                val newRelated = related.flatMap { item -> listOfNotNull(item.first?.value?.hash, item.second?.value?.hash) }
                val allowed = previous + newRelated
                // Each incoming content key must already be in the stored history, have come from
                // a merge, or be a revision hash of a related save unit.
                require(incoming.contents.keys.all { it in allowed }) { "history includes unconfirmed content" }
                // The hash of the stored history is passed as the expected tag.
                val outcome = state.store.processIncoming(unit.sessionId, marker, packet.bytes, null, null)
                if (outcome.status == ItemStatus.COMMITTED) {
                    state.historyValues[unitId] = MessageDigest.getInstance("SHA-256").digest(outcome.bytes!!).joinToString("") { "%02x".format(it) }
                    state.createdIds.add(unitId)
                    // The replace supersedes a pending history update for this key, so it leaves
                    // updatedIds.
                    state.updatedIds.remove(unitId)
                }
                return SyncContext.applyState(state, unit, packet, outcome.status, outcome.bytes)
            }
            else -> throw IllegalStateException("unexpected sync operation")
        }
    }
            2 -> {
        val incoming = argument as Ref.ObjectRef<*>
        (target as PairingSession).context.applyManifest(incoming.element as SyncLanManifest)
        Unit
    }
            3 -> PairingSession.buildPlan(target as Ref.ObjectRef<*>, argument as Ref.ObjectRef<*>)
            4 -> (target as SyncConnection).let {
        val body = argument as ByteArray
        // The connection must be ready, or check throws IllegalStateException before anything is
        // written.
        check(it.isReady())
        it.writeFrame(body, 2)
        Unit
    }
            5 -> {
        val store = target as SyncStore
        // The commit runs only when no commit is pending; otherwise the lock group is closed at
        // once. Both paths leave the group closed.
        if (store.pendingCommit.invoke() == null) {
            LibraryCommit(store.database, store.directory).run(lock = argument as ClosableGroup)
        } else {
            (argument as ClosableGroup).close()
        }
        Unit
    }
            6 -> {
        // The result is true when at least one location for the hash is not marked removed; no
        // locations gives false.
        val records = (target as SyncStore).database.contents.findByHash(argument as ByteArray)
        records.any { !it.removed }
    }
            7 -> {
        val store = target as SyncStore
        // The host is checked before waiting, so an unavailable host never blocks on the lock.
        if (!store.hostAvailable.invoke()) throw IOException("user sync host unavailable")
        val lock = SyncLocks.hostLock
        val block = argument as () -> Any?
        val tracker = ThreadActivity.current.get()
        if (tracker == null) {
            synchronized(lock) { block() }
        } else {
            // Report the wait for the lock, then restore the previous state once it is held.
            val previous = tracker.state
            // The tracker reports LOCK_WAIT only until the monitor is acquired; the block then
            // runs under the earlier state.
            tracker.setState(ActivityState.LOCK_WAIT)
            synchronized(lock) {
                tracker.setState(previous)
                block()
            }
        }
    }
            8 -> {
        val update = argument as IndexUpdate
        val store = target as SyncStore
        // If the directory lock is not acquired, tryAcquire gives null and the result is false;
        // otherwise use releases it after the write.
        FileLocks.tryAcquire(store.directory)?.use {
            if (store.isClosed()) {
                false
            } else {
                val writer = store.indexWriter
                val db = writer.helper.db
                DatabaseTransactions.inTransaction(db, BackgroundTask2(db, update, writer, 17))
                true
            }
        } ?: false
    }
            9 -> {
        val block = argument as () -> Any?
        val db = target as SQLiteDatabase
        // setTransactionSuccessful runs only if the block returns, so an exception makes
        // endTransaction roll back.
        db.beginTransactionNonExclusive()
        try {
            val result = block()
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }
            else -> with(target as VideoPackStore) {
        val rule = argument as String
        synchronized(lock) {
            // A rule with no recorded count is treated as 1 and removed; a count of 3 becomes 2.
            val next = (activeCounts[rule] ?: 1) - 1
            if (next == 0) activeCounts.remove(rule) else activeCounts[rule] = next
            cleanupOrphans()
            // A pending close completes only once the store is closed, no import or removal is
            // running, and no rule is active.
            if (closed && readOnly && activeCounts.isEmpty()) closeFuture?.complete(null)
        }
        Unit
    }
        }
}
}

/** The monitor that user-sync host work runs under (the save store's user gate). */
/** Runs a block in a non-exclusive transaction (SyncTask kind 9). */
object DatabaseTransactions {
    /**
     * The block's result comes back as Any?, so the cast to T is unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> inTransaction(db: SQLiteDatabase, block: () -> T): T = SyncTask(db, 9, block).invoke() as T
}

/**
 * Makes the store's finished writes durable once the save-root lock is held: the directory is
 * synced, then the lock is released.
 */
class LibraryCommit(val database: LibraryDatabase, val directory: File) {
    /**
     * use closes the lock group even if syncing the directory throws.
     */
    fun run(lock: ClosableGroup) = lock.use { SyncFileUtils.syncDirectory(directory) }
}

/** The library's ROM locations, as the store's content lookup reads them. */
private val LibraryDatabase.contents: LibraryDao get() = library

/** Locations of the ROM files whose SHA-1 is [sha1]. */
private fun LibraryDao.findByHash(sha1: ByteArray): List<FileLocationRow> =
    db.queryList("SELECT rom_file_id FROM rom_file WHERE hex(sha1) = upper(?)", arrayOf(sha1.joinToString("") { "%02x".format(it) })) { it.getLong(0) }
        .flatMap { listFileLocationsByRomFile(it) }

/** A location whose file is no longer usable. */
private val FileLocationRow.removed: Boolean get() = status != "可用"

/** No import or removal is running, so the store only serves reads. */
private val VideoPackStore.readOnly: Boolean get() = pendingOp == null

/** The store facade's name for the SHA-256 hex digest. */
private fun LibraryStore.sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

object SyncLocks {
    /**
     * Branch 7 synchronizes on this monitor, so host work there is serialized with every other
     * holder of SaveFiles.LOCK.
     */
    val hostLock: Any get() = SaveFiles.LOCK
}
