package com.rallezo.library

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import android.app.job.JobService
import app.bridge.BackgroundTask2
import app.bridge.NamedThreadFactory
import app.bridge.OperationFunction0
import app.capture.HistoryConfirmationException
import app.bridge.JobRunnable
import app.library.LibraryDatabase
import app.library.PackUtils
import app.library.PeerRegistry
import app.library.RowMapper3
import app.library.SaveFiles
import app.library.SaveSyncManager
import app.library.SlotKind
import app.library.SyncCodec
import app.library.SyncSaveConflict
import app.library.SyncSaveDocument
import app.library.SyncSaveRoundResult
import app.library.RoundStatus
import app.library.WebDavClient
import app.library.libraryDbFile
import app.library.openDatabase2
import com.rallezo.app.R
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** Job that uploads a save's progress to the configured WebDAV store. */
class SyncSavedUploadJob : JobService() {
  /**
   * One worker thread, so queued jobs run one at a time in submission order; the thread exits
   * after 30 s idle.
   */
  private val executor = ThreadPoolExecutor(
    1, 1, 30L, TimeUnit.SECONDS, LinkedBlockingQueue(), NamedThreadFactory(14),
  ).apply { allowCoreThreadTimeOut(true) }
  /**
   * Maps job id to the cancel flag of its current run; every access is synchronized on the map
   * itself.
   */
  private val cancelFlags = mutableMapOf<Int, AtomicBoolean>()

  override fun onStartJob(parameters: JobParameters): Boolean {
    if (!resources.getBoolean(R.bool.sync_webdav_enabled)) return false
    val cancelled = AtomicBoolean()
    // A new run for the same job id replaces the entry and cancels the earlier run's flag.
    synchronized(cancelFlags) { cancelFlags.put(parameters.jobId, cancelled)?.set(true) }
    executor.execute(JobRunnable(cancelled, parameters, this, 8))
    return true
  }

  override fun onStopJob(parameters: JobParameters): Boolean {
    // The flag is set even though this returns false, so a run still in progress sees the stop.
    synchronized(cancelFlags) { cancelFlags.remove(parameters.jobId)?.set(true) }
    return false
  }

  override fun onDestroy() {
    synchronized(cancelFlags) {
      for (flag in cancelFlags.values) {
        flag.set(true)
      }
      cancelFlags.clear()
    }
    // Flags are set before shutdownNow, so running work sees cancellation as well as an interrupt.
    executor.shutdownNow()
    super.onDestroy()
  }

  /** Uploads the progress save named [sha1] unless cancelled or automatic sync is off. */
  fun uploadIfNeeded(sha1: String?, cancelled: OperationFunction0) {
    sha1 ?: return
    if (!SaveFiles.isSha1Name(sha1) || cancelled() == true) return
    val preferences = getSharedPreferences("device-webdav", MODE_PRIVATE)
    val store = WebDavClient(preferences)
    val baseUrl = store.getAddress() ?: return
    if (!store.isAutomatic()) return
    val credentials = store.loadCredentials() ?: return
    val selectedDirectory = getExternalFilesDir(null) ?: error("Required value was null.")
    val saves = File(selectedDirectory, "saves")
    val root = File(filesDir, "library")
    val database = libraryDbFile(root)
    if (!database.isFile) error("existing library unavailable")
    // Library reads happen under SaveFiles.LOCK; the return below leaves uploadIfNeeded entirely,
    // not just this block.
    val deviceId = synchronized(SaveFiles.LOCK) {
      val db = database.openDatabase2(0)
      try {
        // The database version must equal the bundled schema version exactly, or check throws.
        check(db.version == PackUtils.loadLibrarySchema().version)
        LibraryDatabase(db).use { libraryDatabase ->
          val id = checkNotNull(libraryDatabase.libraryDao.loadLibrarySnapshot().client)
          val pending = SaveSyncManager(saves, id, RowMapper3(11)).readProgressHold(sha1) ?: return
          // The hex save name must match a library entry before anything is uploaded.
          val digest = sha1.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
          require(libraryDatabase.romFiles.findRomFileBySha1(pending.romSize, digest) != null)
          id
        }
      } catch (e: Throwable) {
        if (db.isOpen) db.close()
        throw e
      }
    }
    // staging wraps cancelled; when it reports true, nothing is uploaded.
    val staging = BackgroundTask2(cancelled, store, baseUrl, 19)
    if (staging() == true) return
    val manager = SaveSyncManager(saves, deviceId, RowMapper3(10))
    // The hold is read again after the lock is released and may be gone by now.
    val state = manager.readProgressHold(sha1) ?: return
    val peer = PeerRegistry()
    peer.backing = credentials
    val target = SaveSyncManager(saves, sha1, deviceId)
    require(state.snapshot.content.unit == SlotKind.PROGRESS)
    val task = SyncTask2(
      peer, state, manager, target,
      staging, 9,
    )
    val outcome = try {
      task()
    } catch (_: HistoryConfirmationException) {
      SyncSaveRoundResult(RoundStatus.BLOCKED)
    }
    // The save is acknowledged only when the upload succeeded and staging is still false
    // afterwards.
    if (outcome.status == RoundStatus.UPLOADED && staging() != true) {
      manager.acknowledgeSave(state)
    }
  }

  companion object {
    const val DEFAULT_FLAGS = 0

    /** Schedules the upload of save [sha1] for when a network is available; one job per save. */
    fun enqueue(context: Context, sha1: String) {
      val extras = PersistableBundle().apply { putString("sha1", sha1) }
      val job = JobInfo.Builder(sha1.hashCode(), ComponentName(context, SyncSavedUploadJob::class.java))
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .setExtras(extras)
        .build()
      checkNotNull(context.getSystemService(JobScheduler::class.java)).schedule(job)
    }
  }
}

/**
 * One upload round of a held progress save: reads the remote copy's version and writes the hold
 * over it unless staging reports the round blocked or the remote copy is not behind the hold.
 * [kind] 9 is the only round.
 */
internal class SyncTask2(
  private val peer: PeerRegistry,
  private val hold: SyncSaveDocument,
  private val manager: SaveSyncManager,
  private val target: SaveSyncManager,
  private val staging: () -> Any?,
  private val kind: Int,
) : () -> SyncSaveRoundResult {
  override fun invoke(): SyncSaveRoundResult {
    val document = "${hold.saveBasename}-progress.json"
    // The remote version read here is the precondition of the write, so a concurrent writer
    // makes the round RECOMPARE instead of being overwritten.
    val remote = (peer.backing as WebDavClient).download(document)
    // A remote copy the hold does not supersede (another device's newer or concurrent revision)
    // is a conflict: it is not written over.
    val theirs = (remote.last as ByteArray?)?.let { SyncCodec.parseSaveDocument(it) }
    val other = theirs?.snapshot?.value
    val mine = hold.snapshot.value
    if (theirs != null && other != null && other != mine && (mine == null || !mine.revision.dominates(other.revision))) {
      return SyncSaveRoundResult(RoundStatus.BLOCKED, SyncSaveConflict(document, hold, theirs, remote))
    }
    return peer.uploadSave(document, remote, hold) { staging() == true }
  }
}

