/*
 * Applies incoming sync units and settles play sessions as deferred calls, with the constructor
 * used choosing the work. The outer form (kind 0) wraps an inner apply task (kind 1) in the
 * store's database call and, on commit, reads back the stored unit and its linked history unit for
 * the receipt. The inner form checks the hash of the stored bytes against the expected digest,
 * then dispatches on the unit id's prefix to user, save, play or history handling, holding the
 * shared state lock around save planning and receiving. The settlement form (kind 2) either hands
 * the session to the manager or finishes its row and replays recorded changes in time order.
 */
package app.library

import app.library.Match as SessionFileLoaded
import app.library.Other as SessionFileMissing
import app.library.SyncRomIdentity as RomIdentity
import app.capture.HistoryRetention
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONArray

/**
 * Kind 0 applies a sync unit inside a database transaction and reads back the stored bytes,
 * kind 1 applies one incoming unit, kind 2 settles a play session.
 */
class SyncUnitTask private constructor(
    private val kind: Int,
    private val source: Any?,
    private val unitId: String,
    private val digest: String?,
    private val payload: Any?,
    private val expectedRevision: String?,
    private val extra: Any?,
) : () -> Any {

    /**
     * The outer form passes all its arguments unchanged to the inner form, with file as the
     * archive and expectedRevision as the current revision.
     */
    constructor(session: SyncSession, unitId: String, digest: String?, file: ByteArray, saves: List<SaveSnapshot>?, expectedRevision: String?) : this(0, session, unitId, digest, file, expectedRevision, saves)

    /**
     * In the inner form, currentRevision, when set, must equal the truncated digest of the ROM's
     * encoded archive, and componentRevisions carries the conflicting save pair.
     */
    constructor(archive: ByteArray, session: SyncSession, unitId: String, digest: String?, currentRevision: String?, componentRevisions: List<SaveSnapshot>?) : this(1, session, unitId, digest, archive, currentRevision, componentRevisions)

    /**
     * Fields are filled out of parameter order: faultPoint is stored as the digest and read back
     * as the end reason, manifestHash is the fallback play duration, and result is read as the
     * change records to replay.
     */
    constructor(manager: SettlementManager, unitId: String, manifestHash: Long?, faultPoint: String?, expectedRevision: String?, result: String?) : this(2, manager, unitId, faultPoint, manifestHash, expectedRevision, result)

    override fun invoke(): Any {
        return when (kind) {
            0 -> {
                val session = source as SyncSession
                val file = payload as ByteArray
                val saves = extra as List<SaveSnapshot>?
                val task = SyncUnitTask(file, session, unitId, digest, expectedRevision, saves)
                // The inner kind-1 task runs the whole apply within one withDatabase call, and its
                // result must be an ItemStatus.
                val status = session.store.withDatabase(task) as ItemStatus
                // Only a committed unit has its bytes read back; every other status returns a
                // receipt with no stored bytes and no operation bytes.
                if (status != ItemStatus.COMMITTED) {
                    SyncUnitReceipt(status, null, null)
                } else {
                    // After a commit the unit must exist, so a missing one fails here with a
                    // NullPointerException.
                    val stored = session.readUnit(unitId)!!
                    // A unit with no history key gets no operation bytes in its receipt.
                    val operation = LibraryStore.operationFromUnit(unitId)
                    val operationUnit = if (operation != null) session.readUnit(operation) else null
                    SyncUnitReceipt(status, stored, operationUnit)
                }
            }
            1 -> {
                // Payloads above 16 MiB (16777216 bytes) are refused with IllegalArgumentException
                // before the stored unit is read or anything is parsed.
                val capsule = payload as ByteArray
                val session = source as SyncSession
                val saveId = unitId
                val currentRevision = expectedRevision
                val files = extra as List<SaveSnapshot>?
                require(capsule.size <= 16777216)
                val before = session.readUnit(saveId)
                // The hash is lowercase hex SHA-256 of the stored bytes, or null when nothing is
                // stored. A null digest therefore matches an absent unit, while any non-null
                // digest against an absent unit forces a recompare.
                val currentHash = if (before != null) {
                    MessageDigest.getInstance("SHA-256").digest(before).joinToString("") { "%02x".format(it) }
                } else {
                    null
                }
                // On a mismatch nothing is applied, and the caller must compare again.
                if (currentHash != digest) ItemStatus.RECOMPARE
                else when {
                    saveId.startsWith("user:") -> {
                        // Only the first user record is used. The id is rebuilt as user: plus
                        // unpadded URL-safe Base64 of the JSON array [scope, owner, item], and it
                        // must equal the unit id exactly.
                        val profile = SyncCodec.parseUserRecords(capsule).first()
                        val key = profile.key
                        val encoder = Base64.getUrlEncoder().withoutPadding()
                        val encoded = JSONArray().put(key.scope).put(key.owner).put(key.item).toString()
                            .toByteArray(Charsets.UTF_8)
                        if ("user:" + encoder.encodeToString(encoded) != saveId) {
                            throw IllegalArgumentException("user unit identity differs")
                        }
                        // The first stored record, if any, is passed as the current value, and
                        // each BlockResult maps to the ItemStatus of the same name.
                        val current = before?.let { SyncCodec.parseUserRecords(it).first() }
                        val store = session.store
                        when (store.withDatabase { store.applyUserRecord(current, profile) }) {
                            BlockResult.COMMITTED -> ItemStatus.COMMITTED
                            BlockResult.RECOMPARE -> ItemStatus.RECOMPARE
                            BlockResult.BLOCKED -> ItemStatus.BLOCKED
                            BlockResult.PENDING_IDENTITY -> ItemStatus.PENDING_IDENTITY
                        }
                    }
                    saveId.startsWith("save:") -> {
                        // An incoming save with no stored counterpart has nothing to match yet, so
                        // it waits for identity.
                        if (before == null) ItemStatus.PENDING_IDENTITY
                        else {
                            val currentDocument = SyncCodec.parseSaveDocument(before)
                            val document = SyncCodec.parseSaveDocument(capsule)
                            // The key may be built with or without the binding's core key; either
                            // form matching the save id passes.
                            require(
                                LibraryStore.saveKey(document.saveBasename, document.romSize, document.snapshot.content.unit, document.binding?.coreKey) == saveId ||
                                    LibraryStore.saveKey(document.saveBasename, document.romSize, document.snapshot.content.unit, null) == saveId
                            )
                            // When a revision is expected, a different digest of the current
                            // encoded archive returns RECOMPARE from invoke at once, before any
                            // conflict or file work is done.
                            if (currentRevision != null) {
                                val archiveDigest = LibraryStore.sha256Truncated(
                                    session.encodeArchive(session.store.identify(RomIdentity(document.saveBasename, document.romSize)))
                                )
                                if (archiveDigest != currentRevision) return ItemStatus.RECOMPARE
                            }
                            // A conflict pair must hold exactly two snapshots of the document's
                            // content unit, and their pair digest becomes the revision used for
                            // planning and receiving. Without a pair the revision is null.
                            val revision =
                                if (files == null) null else {
                                    require(files.size == 2 && files.all { it.content.unit == document.snapshot.content.unit })
                                    val pairDigest = PackUtils2.pairDigest(files[0], files[1])
                                    val entries = session.store.listSaveFiles(document.saveBasename)
                                    // The cached file index survives only if it still matches every stored entry
                                    val refresh = session.indexSnapshot != null && entries.all { session.indexedFiles[it.path] == it }
                                    // The refresh check above runs before this conflict write,
                                    // against the entry listing taken before it.
                                    session.store.saveSlot(document.saveBasename).addConflict(pairDigest, files)
                                    // A still-valid index is extended with a fresh listing keyed
                                    // by path; otherwise the whole snapshot is dropped.
                                    if (refresh) {
                                        session.indexedFiles = session.indexedFiles +
                                            session.store.listSaveFiles(document.saveBasename).associateBy { it.path }
                                    } else {
                                        session.indexSnapshot = null
                                    }
                                    pairDigest
                                }
                            val store = session.store
                            // Planning holds the shared state lock. A bound document plans through
                            // BoundSavePlanner with the operation id sync-save:<basename>:<unit
                            // name>:<profile revision>, and an unbound one plans through
                            // saveBasenameAsync.
                            val plan = synchronized(LibraryLocks.state) {
                                val romIdentity = RomIdentity(document.saveBasename, document.romSize)
                                val binding = document.binding
                                if (binding != null) {
                                    BoundSavePlanner.plan(
                                        store.context,
                                        document.saveBasename,
                                        store.writer(),
                                        "sync-save:" + document.saveBasename + ":" + document.snapshot.content.unit.name + ":" + binding.profileRevision,
                                        store.nameProfile(romIdentity)
                                    )
                                } else {
                                    store.saveBasenameAsync(document.saveBasename, document.snapshot, revision, store.nameProfile(romIdentity))
                                }
                            }
                            // Reconciling the plan runs outside the lock, between the two locked
                            // sections.
                            val reconciled = session.reconcilePlan(plan)
                            val outcome = synchronized(LibraryLocks.state) {
                                // Receiving requires the stored and incoming documents to share
                                // the same basename and ROM size, and throws
                                // IllegalArgumentException otherwise.
                                require(currentDocument.saveBasename == document.saveBasename && currentDocument.romSize == document.romSize)
                                val romIdentity = RomIdentity(document.saveBasename, document.romSize)
                                store.createContext().receiveSaveDocument(currentDocument, document, revision, store.nameProfile(romIdentity), reconciled)
                            }
                            // Planned files are recorded with the session only after a committed
                            // receive, and any SaveResult other than the four named ones maps to
                            // INVALID.
                            when (outcome) {
                                SaveResult.COMMITTED -> {
                                    session.recordFiles(plan)
                                    ItemStatus.COMMITTED
                                }
                                SaveResult.RECOMPARE -> ItemStatus.RECOMPARE
                                SaveResult.BLOCKED -> ItemStatus.BLOCKED
                                SaveResult.PENDING_IDENTITY -> ItemStatus.PENDING_IDENTITY
                                else -> ItemStatus.INVALID
                            }
                        }
                    }
                    saveId == "play" -> {
                        val store = session.store
                        val playLog = SyncCodec.parsePlayLog(capsule)
                        // The play log is applied in one database call, and false from
                        // applyPlayLog gives BLOCKED.
                        if (store.withDatabase { store.applyPlayLog(playLog) }) ItemStatus.COMMITTED else ItemStatus.BLOCKED
                    }
                    saveId.startsWith("history:") -> {
                        // A history unit whose master save cannot be resolved waits for identity.
                        val masterSave = session.resolveUnit(saveId, "history")
                        if (masterSave == null) ItemStatus.PENDING_IDENTITY
                        else {
                            val parsed = SyncCodec.parseHistory(capsule)
                            val store = session.store
                            // History is applied in two database calls around reconcilePlan: the
                            // first applies the rows and yields the file plan, and the second
                            // applies the files against the reconciled set. Files are recorded
                            // only when the second call succeeds.
                            val plan = store.withDatabase { store.applyHistory(masterSave, parsed) }
                            val knownFiles = session.reconcilePlan(plan)
                            if (store.withDatabase { store.applyHistoryToFiles(masterSave, parsed, knownFiles) }) {
                                session.recordFiles(plan)
                                ItemStatus.COMMITTED
                            } else ItemStatus.BLOCKED
                        }
                    }
                    else -> throw IllegalArgumentException("unsupported sync unit")
                }
            }
            else -> {
                val session = source as SettlementManager
                val settled = unitId
                val result = digest
                // A null or blank end reason hands the whole settlement to the manager's settle;
                // any other reason means the row is finished here.
                if (result != null && !result.isBlank()) {
                    // The store must be a LibraryDatabase, and later the key store must be a
                    // SystemClock; other types fail with ClassCastException.
                    val sessions = (session.store as LibraryDatabase).playSessions
                    val row = sessions.findPlaySession(settled)
                    // An unknown session id returns an empty SettleResult and changes nothing.
                    if (row == null) SettleResult()
                    else {
                        // The stored end method comes from the reason: user and load_failed each
                        // get their own label, and any other non-blank reason gets the
                        // cancellation label.
                        val reason = when (result) {
                            "user" -> "用户退出"
                            "load_failed" -> "加载失败"
                            else -> "无数据的取消"
                        }
                        // A loaded session file supplies decoded changes and play time. An
                        // unmatched file is deleted only when its own session id has no row, and
                        // in either of those cases decoded is null.
                        val matchedFile = session.readSessionState(row)
                        val decoded = if (matchedFile is SessionFileLoaded) {
                            matchedFile.data
                        } else {
                            if (matchedFile is SessionFileMissing) {
                                // Remove a session file whose session row no longer exists
                                if (sessions.findPlaySession(matchedFile.data.sessionId) == null) {
                                    matchedFile.file.delete()
                                }
                            }
                            null
                        }
                        // The duration takes the row's recorded value first, then the manifestHash
                        // argument, then the file's play time, and first() throws
                        // NoSuchElementException if all three are null. For example, a null row
                        // value, argument 5000 and file value 4000 give 5000.
                        val effectiveFinished = listOfNotNull(
                            row.playDurationMs,
                            payload as Long?,
                            decoded?.playTimeMs
                        ).first()
                        // The row is marked settled before any changes are replayed.
                        sessions.updatePlaySession(
                            row.copy(
                                playDurationMs = effectiveFinished,
                                settled = true,
                                endMethod = reason
                            )
                        )
                        SyncFileUtils.logStep("settlement-row")
                        // The current epoch time stamps the batch parsed from the result argument.
                        val cache = (session.keyStore as SystemClock).epochMillis()
                        val ordered = ArrayList<ChangeBatch>()
                        val expectedCursor = extra as String?
                        val records = if (expectedCursor != null) PackUtils2.parseRecords(expectedCursor) else null
                        // Records from the result argument form one batch flagged fromResult, and
                        // the session file's changes form another batch stamped with their own
                        // write time.
                        if (records != null) {
                            ordered.add(ChangeBatch(cache, records, true))
                        }
                        if (decoded != null) {
                            ordered.add(ChangeBatch(decoded.writtenAtUnixMs, decoded.changes, false))
                        }
                        // Batches are applied oldest first, and on equal times the file batch
                        // (false) sorts before the result batch (true). For example, both at 1000
                        // apply the file batch with flag 0, then the result batch with flag 1.
                        ordered.sortedWith(compareBy<ChangeBatch>({ it.at }, { it.fromResult })).forEach { cached -> session.applySettlement(row, cached.changes, cached.at, if (cached.fromResult) 1 else 0) }
                        // The returned revision is the constructor's expectedRevision, passed
                        // straight through.
                        SettleResult(true, effectiveFinished, reason, expectedRevision)
                    }
                } else {
                    session.settle(settled)
                }
            }
        }
    }
}

/** The history unit whose bytes go back with a committed save. */
private fun LibraryStore.operationFromUnit(unitId: String): String? = historyKeyFromSave(unitId)

/**
 * Plans a profile-bound save write: the profile members are committed by the sync manager, so
 * the plan covers the save's files and its identity targets under the given operation.
 */
internal object BoundSavePlanner {
    // Only storage and identity are read from the two managers, cast to File and String, and other
    // types fail with ClassCastException.
    fun plan(context: SaveSyncManager, base: String, writer: SaveSyncManager, operationId: String, identityTargets: Map<String, ByteArray?>): HistoryRetention =
        SyncUtils.planSaveSync(context.storage as File, base, writer.identity as String, operationId, identityTargets)
}
