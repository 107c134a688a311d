/*
 * Accepts same-uid "saved" notices and "recheck" requests, and restores notice progress into the
 * external saves folder on one background thread. Each notice folder under cacheDir/sync-saved
 * holds notice.json and a progress state. restoreNotice checks that folder against the library
 * database's play session, the save's session file and its hold files. It then writes the
 * progress, deletes the folder and enqueues a SyncSavedUploadJob. resumePending replays every
 * leftover notice folder in strict mode and enqueues uploads for saves that still carry a progress
 * hold file. Nothing runs unless the "device-webdav" preferences have an address and "automatic"
 * is not false.
 */
package com.rallezo.library

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Process
import android.util.Log
import app.bridge.NamedThreadFactory
import app.bridge.AppHelpers.loadSaveState
import app.capture.SyncActivityLocks
import app.library.LibraryDatabase
import app.library.PackUtils
import app.library.SaveFiles
import app.library.RowMapper3 as SaveSyncListener
import app.library.parseHeader
import app.library.SaveSyncManager
import app.library.SyncFileUtils
import app.library.SyncUnit
import app.library.SyncUnitKind
import app.library.libraryDbFile
import app.library.openLibraryDatabase
import app.library.toHexString
import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class SyncSavedProvider : ContentProvider() {
    /**
     * One worker with an unbounded queue handles notices one at a time in arrival order. Because
     * core timeout is allowed, the thread exits after 30 seconds idle and is recreated on demand.
     */
    private val executor = ThreadPoolExecutor(
        1,
        1,
        30L,
        TimeUnit.SECONDS,
        LinkedBlockingQueue(),
        NamedThreadFactory(13),
    ).also { it.allowCoreThreadTimeOut(true) }

    override fun onCreate(): Boolean = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Only callers running under this app's uid pass; any other caller gets an
        // IllegalArgumentException.
        require(Binder.getCallingUid() == Process.myUid()) { "saved notice caller differs" }
        val context = checkNotNull(context).applicationContext
        return when (method) {
            "saved" -> {
                requireNotNull(arg)
                // The argument must be a bare name with the "saved-" prefix. For example,
                // "saved-1" passes, while "saved-1/x" or "..\saved-1" fail.
                require(arg.startsWith("saved-") && arg == File(arg).name &&
                    '/' !in arg && '\\' !in arg)
                val pending = File(File(context.cacheDir, "sync-saved").canonicalFile,
                    arg).canonicalFile
                // Both paths are canonicalised before the parents are compared, so a symlink or
                // name that resolves outside sync-saved is rejected. The folder must already
                // exist.
                require(pending.parentFile == File(context.cacheDir, "sync-saved")
                    .canonicalFile && pending.isDirectory)
                // "accepted" is returned before the restore runs. A failure is only logged, and
                // the folder stays behind for a later resumePending.
                executor.execute {
                    try {
                        restoreNotice(context, pending, false)
                    } catch (_: Exception) {
                        Log.w("GBA-Sync", "saved notice pending")
                    }
                }
                Bundle().apply { putBoolean("accepted", true) }
            }
            "recheck" -> {
                val prefs = context.getSharedPreferences("device-webdav",
                    Context.MODE_PRIVATE)
                // "recheck" applies the same preference test as restoreNotice and reports whether
                // a resume was queued.
                val accepted = prefs.getString("address", null) != null &&
                    prefs.getBoolean("automatic", true)
                if (accepted) executor.execute { resumePending(context) }
                Bundle().apply { putBoolean("accepted", accepted) }
            }
            else -> null
        }
    }

    /**
     * The provider exposes no table access: every query and write returns null or 0.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = 0

    companion object {
        /**
         * Runs on the caller's thread. Each notice failure is logged and skipped, so one bad
         * folder does not stop the rest or the upload scan.
         */
        fun resumePending(context: Context) {
            val root = File(context.cacheDir, "sync-saved").canonicalFile
            SyncFileUtils.listChildren(root).asSequence()
                .filter { it.name.startsWith("saved-") }
                .map { it.canonicalFile }
                .filter { it.parentFile == root && it.isDirectory }
                .forEach { pending ->
                    try {
                        restoreNotice(context, pending, true)
                    } catch (_: Exception) {
                        Log.w("GBA-Sync", "saved notice pending")
                    }
                }
            val savesRoot = File(checkNotNull(context.getExternalFilesDir(null)),
                "saves")
            // Folders and their hold files are checked under SaveFiles.LOCK. Only folders that
            // still hold progress are enqueued, and uploads start outside the lock.
            val bases = synchronized(SaveFiles.LOCK) {
                // A folder qualifies only if it has a SHA-1 or set/multi name and still holds
                // sync-saved-progress.json.hold.
                SyncFileUtils.listChildren(savesRoot).filter {
                    it.isDirectory && (SaveFiles.isSha1Name(it.name) ||
                        SaveFiles.isSetOrMultiName(it.name)) &&
                        SyncFileUtils.fileExists(File(it, "sync-saved-progress.json.hold"))
                }.map(File::getName).toList()
            }
            bases.forEach { SyncSavedUploadJob.enqueue(context, it) }
        }

        /**
         * strict is true for recovery from resumePending and false for a fresh notice from call.
         * Any failed check throws and leaves the notice folder in place to be retried.
         */
        fun restoreNotice(context: Context, pending: File, strict: Boolean) {
            val prefs = context.getSharedPreferences("device-webdav",
                Context.MODE_PRIVATE)
            if (prefs.getString("address", null) == null ||
                !prefs.getBoolean("automatic", true)) return
            // The "pending" flag is committed synchronously before any work, and check throws if
            // the commit fails.
            check(prefs.edit().putBoolean("pending", true).commit())
            val notice = JSONObject(File(pending, "notice.json").readText(Charsets.UTF_8))
            // Only notice version 1 is accepted, and its base must be a SHA-1 name.
            require(notice.getInt("version") == 1)
            val session = notice.getString("session")
            val base = notice.getString("base")
            require(SaveFiles.isSha1Name(base))
            val progress = loadSaveState(pending, "progress")
            val dbFile = libraryDbFile(File(context.filesDir, "library"))
            check(dbFile.isFile) { "existing library unavailable" }
            synchronized(SaveFiles.LOCK) {
                val database = openLibraryDatabase(dbFile, 0)
                try {
                    // On a schema mismatch or any other error, the raw database is closed before
                    // rethrowing, because LibraryDatabase does not own it yet.
                    check(database.version == PackUtils.loadLibrarySchema().version) {
                        "existing library schema differs"
                    }
                    database.setForeignKeyConstraintsEnabled(true)
                } catch (error: Throwable) {
                    database.close()
                    throw error
                }
                LibraryDatabase(database).use { db ->
                    val device = db.libraryDao.loadLibrarySnapshot().client
                        ?: throw IllegalArgumentException("Required value was null.")
                    val play = db.playSessionDao.findPlaySession(session)
                        ?: throw IllegalArgumentException("Required value was null.")
                    val size = play.size
                        ?: throw IllegalArgumentException("Required value was null.")
                    // The play session must have launchKind "内置", come from this library's client
                    // device, and have a sha1 whose hex equals base.
                    require(play.launchKind == "内置" && play.sourceDevice == device &&
                        play.sha1.toHexString() == base)
                    require(db.romFiles.findRomFileBySha1(size, play.sha1) != null)
                    val save = File(checkNotNull(context.getExternalFilesDir(null)), "saves")
                    // A missing session file reads as null. If the file exists, its header must
                    // carry the notice's session id.
                    val sessionBytes = SaveFiles.readAllBytes(File(save, "$base/$base.session"))
                    val saveManager = SaveSyncManager(save, device, SaveSyncListener(9))
                    sessionBytes?.let {
                        val header = parseHeader(it)
                        check(header?.sessionId == session) { "saved notice session changed" }
                    }
                    // A live session outside the strict recovery path is saved as it is.
                    if (sessionBytes != null && !strict) {
                        saveManager.saveProgress(base, size, progress)
                        // return@use leaves only the use block, so the notice files are still
                        // deleted and the upload is still enqueued below.
                        return@use
                    }
                    // Without a live session file, the play session must already be settled.
                    check(sessionBytes != null || play.settled) { "saved notice session is unsettled" }
                    val hold = SaveFiles.resolveSuffixFile(SaveFiles.resolveSaveFile(save, base),
                            base, "sync-started-session.hold")
                    // The sync-started-session hold file must contain exactly the notice's session
                    // id as UTF-8 text.
                    check(SaveFiles.readAllBytes(hold)?.toString(Charsets.UTF_8) == session) {
                        "saved notice session changed"
                    }
                    // A null lock means another activity holds the save root. error then throws,
                    // and the notice is kept for later.
                    val lock = SyncActivityLocks.acquireSaveRoot(save)
                        ?: error("saved notice activity is running")
                    lock.use {
                        val activeSave = SaveFiles.resolveSaveFile(save, base)
                        SaveFiles.cleanupRecovery(activeSave)
                        val activeState = SyncUnit(SyncUnitKind.PROGRESS,
                            loadSaveState(activeSave, base).toMap())
                        val saved = SyncUnit(SyncUnitKind.PROGRESS, progress.toMap())
                        // An empty save folder falls back to the held progress snapshot.
                        val active = if (activeState.isEmpty) {
                            saveManager.readProgressHold(base)?.snapshot?.content
                        } else {
                            activeState
                        }
                        check(!strict || active != null) { "saved notice progress unavailable" }
                        // The notice is written only when the current progress has the same digest
                        // as the notice's progress, so progress that has changed since is never
                        // overwritten. In non-strict mode, missing current progress is also
                        // accepted.
                        check(active == null || active.digest() == saved.digest()) {
                            "saved notice progress changed"
                        }
                        saveManager.saveProgress(base, size, progress)
                    }
                }
            }
            // The three known files are removed one by one. Files.delete then throws if anything
            // else remains in the folder, which leaves the notice to be retried.
            listOf("progress.srm", "progress.resume", "notice.json").forEach {
                Files.deleteIfExists(File(pending, it).toPath())
            }
            Files.delete(pending.toPath())
            // The upload is queued only after the notice folder is gone, so a retried notice
            // cannot enqueue the same base twice from a stale folder.
            SyncSavedUploadJob.enqueue(context, base)
        }
    }
}
