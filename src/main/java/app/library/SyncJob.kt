/*
 * Packs four kinds of deferred work into one callable: importing a media pack, running one SQL
 * statement in a transaction, publishing a synced save history, and loading a save profile. The
 * fields are untyped and each branch casts them, so kind must match the arguments or a
 * ClassCastException follows. The secondary constructor uses kind 3, which reaches the else
 * branch.
 */
package app.library

import android.database.sqlite.SQLiteDatabase
import androidx.startup.StartupException
import app.bridge.LazyInitializer
import app.bridge.ThrottledFrameCallback
import app.capture.HistoryRetention
import app.capture.SyncActivityLocks
import app.lambda.FunctionDispatch
import java.io.File

/** The per-game history store that SaveManager.contextFor opens. */
internal typealias BaseSaveContext = SaveSyncManager

/**
 * Field roles shift by kind: kind 2 reads the identity from path and the snapshot from store,
 * while kind 3 reads the identity from store.
 */
class SyncJob(
    private val target: Any?,
    private val path: Any?,
    private val store: Any?,
    private val callback: Any?,
    private val kind: Int,
) : () -> Any? {
    constructor(
        target: SaveManager,
        store: SyncRomIdentity,
        callback: SyncUnit2,
        path: String
    ) : this(target, path, store, callback, 3)

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val mediaPack = target as MediaPack
                val dispatch = store as FunctionDispatch
                val frameCallback = callback as ThrottledFrameCallback
                val pathValue = path as String
                val file = File(pathValue)
                // A blank path or a missing file returns not_found before any lock is taken.
                if (pathValue.isBlank() || !file.exists()) return MediaImportOutcome(
                    false,
                    "not_found",
                    null
                )
                val source: DataSource =
                    if (file.isDirectory) FileResult(file) else FileInputReader(
                        file
                    )
                val result = try {
                    // Imports hold mediaPack.lock, so two imports into the same pack run one after
                    // another.
                    synchronized(mediaPack.lock) {
                        mediaPack.importPack(source, dispatch as () -> Boolean, frameCallback as (Int, Long, Long) -> Unit, LazyInitializer(16) as () -> Unit)
                    }
                } catch (error: Exception) {
                    // Any exception becomes a failed outcome carrying its message, or a fixed
                    // fallback text when the message is null or blank.
                    return MediaImportOutcome(
                        false,
                        error.message?.takeIf(String::isNotBlank) ?: "清单读不出来",
                        null
                    )
                }
                return when (result) {
                    is ImportedResult -> {
                        File(
                            mediaPack.filesDirectory,
                            "media-pack" + ".release.json"
                        ).delete()
                        MediaImportOutcome(true, "", result.status)
                    }

                    // Cancellation gives a failed outcome with a fixed message; an unmatched
                    // result type throws StartupException.
                    ImportOutcome -> MediaImportOutcome(false, "已取消", null)
                    is RejectedResult3 -> MediaImportOutcome(
                        false,
                        result.reason,
                        null
                    )

                    else -> throw StartupException()
                }
            }

            1 -> {
                val database = target as SQLiteDatabase
                val sql = path as String
                val block = store as (StatementBinder) -> Unit
                val after = callback as () -> Unit
                // after runs inside the transaction, so if it throws, setTransactionSuccessful is
                // skipped and the statement is rolled back.
                database.beginTransaction()
                try {
                    database.compileStatement(sql).use { statement ->
                        block(StatementBinder(statement))
                        statement.execute()
                    }
                    after()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return Unit
            }

            2 -> {
                val manager = target as SaveManager
                val identity = path as SyncRomIdentity
                val snapshot = store as SyncHistorySnapshot
                val retention = callback as HistoryRetention?
                manager.validateIdentity(identity)
                val incoming = snapshot.history
                val entries = incoming.activeEntries()
                val baseName = identity.base
                // Every active entry and every retired key must carry the identity's base name;
                // one mismatch throws before any lock is taken.
                if (
                    entries.isNotEmpty() &&
                    entries.any { it.group.saveBasename != baseName }
                ) {
                    throw IllegalArgumentException("history ROM identity mismatch")
                }
                if (
                    incoming.retiredThrough.keys.any { it.saveBasename != baseName }
                ) {
                    throw IllegalArgumentException("history ROM identity mismatch")
                }
                // When lockFor gives null the job returns false without writing.
                val lock = SyncActivityLocks.lockFor(manager.savesRoot) ?: return false
                return lock.use {
                    // A pending session also returns false and leaves the stored history
                    // untouched.
                    if (manager.hasPendingSession()) return@use false
                    // 传入为空且本机 history 也为空时无需写入.
                    val asEmpty =
                        incoming == SyncHistory() && snapshot.contents.isEmpty() &&
                                manager.contextFor(baseName).loadHistory().history == SyncHistory()
                    // Writing is skipped only when the incoming history, the contents and the
                    // stored history are all empty.
                    if (!asEmpty) {
                        manager.contextFor(baseName)
                            .publishArchive(snapshot, manager.storeEntry(identity), retention)
                    }
                    true
                }
            }

            else -> {
                val manager = target as SaveManager
                val identity = store as SyncRomIdentity
                manager.validateIdentity(identity)
                val context = manager.createContext()
                // Only the profile load runs under SaveFiles.LOCK; validation and context creation
                // happen before it.
                return ScopedLocks.withLock(SaveFiles.LOCK) {
                    SaveProfileLoader(
                        identity.base,
                        identity.size,
                        path as String,
                        context,
                        callback as SyncUnit2
                    ).invoke()
                }
            }
        }
    }
}
