/*
 * Turns backup requests into saveAction calls on a single-threaded executor. At construction, it
 * copies session ids left in a marker file into the auto_backup_pending table. requestBackup bumps
 * a version counter and submits drainQueue at most once while a drain is pending. drainQueue keeps
 * saving until that counter stops changing. While scheduled is true, requests submit nothing and
 * drains skip saving.
 */
package app.library

import app.bridge.NamedThreadFactory
import java.io.File
import java.nio.file.Files
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/// Durable replay queue for automatic backups.
class BackupQueue(
    private val database: LibraryDatabase,
    databaseDir: File,
    private val store: DownloadCallback,
    private val gate: Any,
    private val loadAction: SessionCallback,
    private val saveAction: SessionCallback,
    private val executor: Executor = backupExecutor,
) {
    /**
     * When true, requestBackup submits nothing and a running drain skips saveAction.
     */
    @Volatile
    var scheduled = false
    private val drainRequested = AtomicBoolean()
    /**
     * Bumped on each request; a drain compares it before and after saving to catch requests made
     * mid-save.
     */
    private val dirtyVersion = AtomicInteger()

    init {
        val file = File(databaseDir, "pending-auto-backups.txt")
        val pending = (if (file.isFile) file.readText(Charsets.UTF_8) else "")
            .lineSequence()
            .filter { it.isNotBlank() }
            .toList()
        if (pending.isNotEmpty()) {
            /// Replays the markers left by an earlier process, then removes the marker file.
            runInTransaction { library -> library.replayPendingBackups(pending) }
            // Reached only after the replay transaction commits, so a failed replay throws first
            // and leaves the markers for the next start.
            Files.deleteIfExists(file.toPath())
            Files.deleteIfExists(File(file.path + ".new").toPath())
            if (file.parentFile!!.isDirectory) SyncFileUtils.syncDirectory(file.parentFile!!)
        }
    }

    fun runInTransaction(block: (LibraryDatabase) -> Unit) {
        database.reopen().use { library ->
            val db = library.database
            // The transaction commits only if block returns normally; an exception skips
            // setTransactionSuccessful and endTransaction rolls back.
            db.beginTransactionNonExclusive()
            try {
                block(library)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    /// Requests a backup without opening SQLite on the caller; the work runs on the executor.
    fun requestBackup() {
        dirtyVersion.incrementAndGet()
        if (!scheduled && drainRequested.compareAndSet(false, true)) executor.execute(::drainQueue)
    }

    private fun drainQueue() {
        var requestedVersion = 0
        try {
            do {
                requestedVersion = dirtyVersion.get()
                if (!scheduled) saveAction(false, true)
            } while (dirtyVersion.get() != requestedVersion)
        } finally {
            drainRequested.set(false)
        }
        // A request landing after the loop's last check but before the flag cleared lost its
        // compareAndSet, so it is resubmitted here; e.g. the loop read 3, then the counter went to
        // 4.
        if (dirtyVersion.get() != requestedVersion) requestBackup()
    }

    companion object {
        /// Single-threaded executors: one for backups, one for maintenance work.
        val backupExecutor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(6))
        val maintenanceExecutor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(7))
    }
}

/** Backup callback: (load, save) flags. */
typealias SessionCallback = (Boolean, Boolean) -> Unit

/** Puts the replayed session ids back into the pending table. */
private fun LibraryDatabase.replayPendingBackups(sessionIds: List<String>) {
    // INSERT OR IGNORE lets duplicate or already-pending ids pass without failing.
    for (id in sessionIds) database.execSQL("INSERT OR IGNORE INTO auto_backup_pending(session_id) VALUES (?)", arrayOf(id))
}
