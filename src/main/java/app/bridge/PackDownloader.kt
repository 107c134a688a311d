/*
 * Runs pack updates for the catalog, media and cheats kinds. startDownload claims the single
 * update slot, records a TransferTask and starts a kind 3 JobRunnable on a new thread; that job
 * downloads, verifies and installs through the PackUpdateManager, then releases the slot. Live
 * progress is kept in the current* fields under stateLock, and the remote plan is kept in
 * stateHolder under its own lock; statusJson merges the two with every recorded task and sends the
 * result to statusCallback. refreshStatus and clearAll manage the plan, and neither disturbs a
 * running update: refreshStatus only reports status, and clearAll fails its check.
 */
package app.bridge

import android.app.job.JobParameters
import android.util.Log
import com.rallezo.library.SyncSavedUploadJob
import app.library.CatalogSchema
import app.library.WebDavClient
import app.library.CheatSchema
import app.library.DownloadResult
import app.library.EmptyTransfer
import app.library.ExpectedPack
import app.library.IndexedLabel
import app.library.LibrarySession
import app.library.MediaPack
import app.library.MissingPack
import app.library.PackRefreshTask
import app.library.TransferResult as PackStatus
import app.library.PackUpdateManager
import app.library.PackUtils
import app.library.PackVerifyTask
import app.library.PackDatabaseUtils
import app.library.PackageHelpers
import app.library.ProgressPair
import app.library.Ready
import app.library.ScanRange
import app.library.SchemaMismatch
import app.library.EmptySetCache
import app.library.StringError
import app.library.SyncCategories
import app.library.SyncUtils
import app.library.TransferTask
import app.library.UnrecognizedSchema
import app.library.UpdateEndpoints as UpdateSources
import android.net.ConnectivityManager
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import app.library.planJson

class PackDownloader(
    val lock: Any,
    val gameSource: BridgeThunk,
    val mediaDirProvider: BridgeThunk,
    val busyCheck: BridgeThunk,
    @JvmField val statusCallback: BridgeConsumer,
    val notifier: ActionDispatcher,
) {
    /**
     * This flag is the only guard against two downloads running at once. It is claimed by
     * compareAndSet in startDownload and cleared by downloadPack after the job ends, whether the
     * job succeeded or failed.
     */
    val updating = AtomicBoolean(false)
    val stateHolder = PackUpdateManager()
    val stateLock = Any()
    /**
     * Holds one task per kind. Downloading the same kind again replaces the entry but keeps its
     * original position in the map, and only clearAll empties it.
     */
    val tasksByKind = linkedMapOf<String, TransferTask>()
    var currentKind = ""
    var currentState = ""
    var currentReason = ""
    var currentTask: TransferTask? = null
    var receivedBytes = 0L
    var totalBytes = 0L
    var startNanos = 0L

    /**
     * Passed to each install path as its apply-step callback. It marks the current task's stage
     * and pushes a full status.
     */
    fun noteApplying() {
        currentTask?.setStage("applying")
        statusCallback.invoke(statusJson())
    }

    /**
     * The cheap checks run before the slot is claimed, so a rejected call never holds it. After
     * compareAndSet succeeds, every early exit must clear the flag again, as the
     * missing-staging-file branch does.
     */
    fun startDownload(kind: String): String {
        if (kind !in SyncCategories.reducedCategories) return errorJson("\u6ca1\u6709\u53ef\u66f4\u65b0\u7684\u5305")
        val library = gameSource.plugin.library ?: return errorJson("\u6e38\u620f\u5e93\u8fd8\u6ca1\u51c6\u5907\u597d")
        if (busyCheck.invoke() as Boolean) return errorJson("\u6b63\u5728\u66f4\u65b0")
        if (!updating.compareAndSet(false, true)) return errorJson("\u6b63\u5728\u66f4\u65b0")
        val stagingFile = stagingFile(kind, library)
        if (stagingFile == null) {
            updating.set(false)
            return errorJson("\u6ca1\u6709\u53ef\u66f4\u65b0\u7684\u5305")
        }
        val state = synchronized(stateHolder.lock) { stateHolder.stateJson }
        // Reads packs.<kind>.download_bytes from the plan. For example,
        // {"packs":{"media":{"download_bytes":1200}}} gives 1200, while an empty plan, a missing
        // key or unparsable JSON gives 0.
        val declaredBytes = if (state.isNotEmpty()) {
            try {
                JSONObject(state)
                    .optJSONObject("packs")
                    ?.optJSONObject(kind)
                    ?.optLong("download_bytes") ?: 0L
            } catch (e: Exception) {
                0L
            }
        } else {
            0L
        }
        val status = synchronized(stateLock) {
            // The plan is parsed again under stateLock, nesting stateHolder.lock inside it, to
            // read data_version for the task label. Kind media with data_version 7 gives "media
            // 7"; a missing pack gives "media 0".
            val downloadBytes = runCatching {
                val pointer = JSONObject(synchronized(stateHolder.lock) { stateHolder.stateJson })
                pointer.getJSONObject("packs").getJSONObject(kind)
            }.getOrNull()
            val version = downloadBytes?.optInt("data_version") ?: 0
            val next = TransferTask(
                declaredBytes,
                kind,
                "$kind $version",
            )
            currentTask = next
            tasksByKind[kind] = next
            currentKind = kind
            currentState = "downloading"
            currentReason = ""
            receivedBytes = 0L
            // With no declared size, totalBytes keeps its previous value, which is 0 after reset,
            // until the first progress report sets it.
            if (declaredBytes > 0) totalBytes = declaredBytes
            startNanos = System.nanoTime()
            progressJson().toString()
        }
        statusCallback.invoke(status)
        // The job runs on a plain thread, and this call returns at once. The final outcome arrives
        // through statusCallback and notifier, not through this return value.
        Thread(JobRunnable(3, this, stagingFile, kind)).start()
        return "{\"started\":true}"
    }

    // 没有更新在进行时清空当前任务状态
    fun reset() {
        // Does nothing while an update runs, so refreshStatus cannot wipe a live download's
        // progress. tasksByKind is left untouched here.
        synchronized(stateLock) {
            if (updating.get()) return
            currentTask = null
            currentKind = ""
            currentState = ""
            currentReason = ""
            receivedBytes = 0L
            totalBytes = 0L
            startNanos = 0L
        }
    }

    /**
     * Called by applyUpdate with the downloaded staging file, and installs it according to kind.
     * The result is a DownloadResult; the error reasons are the same StringError strings used
     * elsewhere.
     */
    internal fun validateStaged(
        library: LibrarySession,
        kind: String,
        staging: File,
        expected: ExpectedPack,
    ): DownloadResult = when (kind) {
        "catalog" -> synchronized(library) {
            // The catalog is installed while holding the library's monitor, so code that also
            // synchronizes on the library waits for the install.
            library.installPackage(staging, expected, ::noteApplying)
        }

        "media" -> {
            val mediaDir = mediaDirProvider.invoke() as File?
                ?: return StringError("\u6e38\u620f\u5e93\u8fd8\u6ca1\u51c6\u5907\u597d")
            val pack = MediaPack(mediaDir, "media")
            val verify = (EmptySetCache.cache as Set<*>).contains("media")
            // The verify flag is true only when "media" is in the EmptySetCache set; the same
            // check for "cheats" feeds installPack below.
            pack.runLocked(PackVerifyTask(staging, pack, expected, verify, ::noteApplying)) as DownloadResult
        }

        "cheats" -> {
            val cheatsFile = library.tempDir
                ?: return StringError("\u6ca1\u6709\u53ef\u66f4\u65b0\u7684\u5305")
            val storage = library.storage
            // The cheats database is detached before its file is replaced. It is reattached
            // afterward whenever the file exists, whether the install succeeded or not, and a
            // failed reattach is ignored.
            storage.detachCheats()
            val result = try {
                PackUtils.installPack(
                    staging,
                    cheatsFile,
                    expected,
                    (EmptySetCache.cache as Set<*>).contains("cheats"),
                    CheatSchema.recognizedSchemaVersions,
                    true,
                    ::noteApplying,
                )
            } catch (e: Exception) {
                // An exception during install becomes an error result instead of propagating, so
                // the reattach step still runs.
                StringError("\u6821\u9a8c\u5931\u8d25")
            }
            if (cheatsFile.isFile) {
                try {
                    storage.attachDatabase("cheats", cheatsFile, CheatSchema.recognizedSchemaVersions, false)
                } catch (e: Exception) {
                }
            }
            result
        }

        else -> StringError("\u6ca1\u6709\u53ef\u66f4\u65b0\u7684\u5305")
    }

    /**
     * Returns null until both kind and state are set, which means from construction or reset until
     * the next download starts.
     */
    fun progressJson(): JSONObject? = synchronized(stateLock) {
        if (currentKind.isEmpty() || currentState.isEmpty()) {
            null
        } else {
            JSONObject()
                .put("task", currentTask?.toJson() ?: JSONObject.NULL)
                .put("kind", currentKind)
                .put("state", currentState)
                .put("reason", currentReason)
                .put("received", receivedBytes)
                .put("size_bytes", totalBytes)
        }
    }

    fun onDownloadFinished(kind: String, result: DownloadResult) {
        // Any result that is not a StringError gets the same default reason that downloadPack uses
        // for exceptions. That reason maps to interrupted, "cancelled" maps to cancelled, and any
        // other message maps to failed.
        val reason = (result as? StringError)?.message ?: "\u4e0b\u8f7d\u4e2d\u65ad"
        synchronized(stateLock) {
            currentKind = kind
            val terminalState = when (reason) {
                "\u4e0b\u8f7d\u4e2d\u65ad" -> "interrupted"
                "cancelled" -> "cancelled"
                else -> "failed"
            }
            currentState = terminalState
            currentTask?.setState(terminalState)
            currentReason = reason
        }
    }

    fun statusJson(): String {
        val lastJson = synchronized(stateHolder.lock) { stateHolder.stateJson }
        // The last plan and the live progress are merged by planJson, then parsed again so the
        // full task list can be added under "tasks".
        val merged = planJson(lastJson, progressJson())
        return JSONObject(merged)
            .put("tasks", tasksJson())
            .toString()
    }

    /**
     * While an update runs, this only reports the current status. Otherwise it clears progress,
     * gathers the installed states and the metered flag, and claims the refreshing flag; if
     * another refresh already holds that flag, the plan is returned unchanged and no task starts.
     */
    fun refreshStatus(): String {
        if (updating.get()) return statusJson()
        val library = gameSource.plugin.library ?: return errorJson("\u6e38\u620f\u5e93\u8fd8\u6ca1\u51c6\u5907\u597d")
        reset()
        val installed = collectStates()
        val metered = synchronized(lock) { isMetered() }
        val holder = stateHolder
        val notify = { response: String -> statusCallback.invoke(response) }
        val generation = synchronized(holder.lock) {
            if (holder.refreshing) return planJson(holder.stateJson, null)
            holder.refreshing = true
            // The generation is read at claim time and handed to the refresh task. clearAll
            // increments it, so a task started before a clear carries an older number.
            holder.generation
        }
        val snapshot = synchronized(holder.lock) { holder.stateJson }
        // The caller receives the plan as it stood before this refresh. The refreshed plan arrives
        // later through notify.
        val response = planJson(snapshot, null)
        holder.executor.value.execute(
            PackRefreshTask(holder, installed, metered, generation, UpdateSources.source, notify),
        )
        return response
    }

    fun clearAll() {
        // Throws IllegalStateException if an update is running.
        check(!updating.get())
        val library = gameSource.plugin.library
        val holder = stateHolder
        synchronized(holder.lock) {
            holder.generation += 1L
            for (kind in SyncCategories.reducedCategories) {
                // Without an open library, stagingFile is skipped and null is passed for every
                // kind.
                PackageHelpers.deleteStaleFiles(library?.let { stagingFile(kind, it) }, null)
            }
            holder.refreshing = false
            holder.completed = false
            holder.installed = emptyMap()
            holder.manifest = null
            holder.available = emptyMap()
            holder.stateJson = ""
        }
        reset()
        synchronized(stateLock) {
            tasksByKind.clear()
        }
    }

    /**
     * Returns a map with exactly the keys catalog, media and cheats. A missing media directory, or
     * a MissingPack status, leaves media as EmptyTransfer; an unrecognized schema keeps only its
     * schema version, and a ready pack is labelled with the sha256 cached for its release file.
     */
    fun collectStates(): Map<String, PackStatus> {
        val library = gameSource.plugin.library
        val mediaDir = mediaDirProvider.invoke() as File?
        val catalog = SyncUtils.statusOf(library?.catalogFile, CatalogSchema.recognizedSchemaVersions)
        var media: PackStatus = EmptyTransfer
        if (mediaDir != null) {
            val pack = MediaPack(mediaDir, "media")
            val status = pack.currentStatus()
            if (status != MissingPack) {
                media = when (status) {
                    is UnrecognizedSchema -> SchemaMismatch(status.schemaVersion, null)
                    is Ready -> {
                        val version = status.schemaVersion
                        val dataVersion = status.dataVersion
                        IndexedLabel(
                            PackageHelpers.readCachedSha256(
                                pack.releaseFile(),
                                version,
                                dataVersion,
                            ),
                            version,
                            dataVersion,
                        )
                    }

                    else -> throw NoWhenBranchMatchedException()
                }
            }
        }
        val cheats = SyncUtils.statusOf(library?.tempDir, CheatSchema.recognizedSchemaVersions)
        return mapOf(
            "catalog" to catalog,
            "media" to media,
            "cheats" to cheats,
        )
    }

    /**
     * The staging file sits beside its target: next to the catalog file, inside the media
     * directory, or beside the cheats file kept in tempDir. It is null when that location is
     * absent or the kind is unknown, and startDownload treats null as nothing to update.
     */
    fun stagingFile(kind: String, library: LibrarySession): File? = when (kind) {
        "catalog" -> File(library.catalogFile.parentFile, "catalog.download")
        "media" -> (mediaDirProvider.invoke() as File?)?.let { File(it, "media.download") }
        "cheats" -> library.tempDir?.let { File(it.parentFile, "cheats.download") }
        else -> null
    }

    /** Whether the active network is metered; false without an activity. */
    private fun isMetered(): Boolean {
        val activity = gameSource.plugin.getActivity() ?: return false
        val connectivity = activity.getSystemService(ConnectivityManager::class.java) ?: return false
        return connectivity.isActiveNetworkMetered
    }

    /**
     * A snapshot of every recorded task, in map order, taken under stateLock.
     */
    fun tasksJson(): JSONArray = synchronized(stateLock) {
        val array = JSONArray()
        tasksByKind.values.forEach { array.put(it.toJson()) }
        return@synchronized array
    }

    companion object {
        /**
         * For example, reason r gives {"ok":false,"reason":"r"}.
         */
        fun errorJson(reason: String): String = JSONObject()
            .put("ok", false)
            .put("reason", reason)
            .toString()
    }
}

/**
 * The installed state of a pack database: Absent without a file, IndexedLabel when its pack_info
 * schema is one of [versions] (with the sha256 its release file records), else OptionalRange.
 */
internal fun SyncUtils.Companion.statusOf(file: File?, versions: Set<Int>): PackStatus {
    // With versions {1,2}, a pack_info of schema 3 and data 40 gives SchemaMismatch(3, 40).
    // Unreadable pack info, meaning anything that is not a ScanRange, gives SchemaMismatch with
    // both values null.
    if (file == null || !file.isFile) return EmptyTransfer
    val info = PackDatabaseUtils.readPackInfo(file) as? ScanRange ?: return SchemaMismatch(null, null)
    val schema = info.startIndex
    val data = info.endIndex
    if (schema !in versions) return SchemaMismatch(schema, data)
    return IndexedLabel(PackageHelpers.readCachedSha256(PackageHelpers.releaseMetaFile(file), schema, data), schema, data)
}

/**
 * A background job; [kind] picks it. Kind 3 downloads the pack of one kind for a PackDownloader,
 * installs it and reports the result.
 */
class JobRunnable(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val kind: Int,
) : Runnable {
    /** PackDownloader's order: kind, then downloader, staging file and pack kind. */
    constructor(kind: Int, owner: Any?, file: Any?, name: Any?) : this(owner, file, name, kind)

    override fun run() {
        // Kinds other than 3, 4 and 8 throw IllegalStateException from the thread that runs the
        // job.
        when (kind) {
            3 -> downloadPack(first as PackDownloader, second as File, third as String)
            // The folder session's rematch: the library's user data is matched again against the
            // catalog, then the session may start another one.
            4 -> {
                val folder = second as FolderSession
                try {
                    (first as WebDavClient).normalizeLibrary()
                    folder.dbIssue = null
                } catch (e: Exception) {
                    // The library's problem (problemJson, boot_snapshot) until database_retry rematches.
                    folder.dbIssue = e.toString()
                } finally {
                    // The flag is cleared under the folder lock before "rematch_done" is sent, so
                    // a listener reacting to it can start the next rematch.
                    synchronized(folder.lock) { folder.rematching = false }
                    folder.notifier.invoke("rematch_done")
                }
            }
            8 -> uploadSaved(first as AtomicBoolean, second as JobParameters, third as SyncSavedUploadJob)
            else -> throw IllegalStateException("no job of kind $kind")
        }
    }

    /** Uploads the save the job names, then tells the system the job is done. */
    private fun uploadSaved(cancelled: AtomicBoolean, parameters: JobParameters, job: SyncSavedUploadJob) {
        // jobFinished runs in finally and asks for no reschedule, so the system sees the job as
        // done even when the upload fails; the failure is only logged.
        try {
            job.uploadIfNeeded(
                parameters.extras.getString("sha1"),
                OperationFunction0(0, cancelled, AtomicBoolean::class.java, "get", "get()Z", 0, 14),
            )
        } catch (e: Exception) {
            Log.w("GBA-Sync", "saved upload pending", e)
        } finally {
            job.jobFinished(parameters, false)
        }
    }

    private fun downloadPack(downloader: PackDownloader, staging: File, kind: String) {
        // Reads the task once; it is the one startDownload stored before starting this thread.
        val task = synchronized(downloader.stateLock) { downloader.currentTask }
        val result = try {
            val library = downloader.gameSource.plugin.library ?: throw IllegalStateException("library closed")
            // Every progress report updates the byte counters under the lock, then the task, and
            // then pushes a full status.
            downloader.stateHolder.applyUpdate(
                kind,
                staging,
                { received, total ->
                    synchronized(downloader.stateLock) {
                        downloader.receivedBytes = received
                        downloader.totalBytes = total
                    }
                    task?.setProgress(received, total)
                    downloader.statusCallback.invoke(downloader.statusJson())
                },
                { file, expected, delta ->
                    @Suppress("UNCHECKED_CAST")
                    DispatchFunction(downloader, 1, kind).invoke(file, expected, delta) as DownloadResult?
                },
                task,
                {
                    synchronized(downloader.stateLock) { downloader.currentState = "verifying" }
                    downloader.statusCallback.invoke(downloader.statusJson())
                },
                { file, expected -> downloader.validateStaged(library, kind, file, expected) },
            )
        } catch (error: Exception) {
            // Any exception, including a closed library, becomes the same reason that
            // onDownloadFinished maps to interrupted.
            StringError("\u4e0b\u8f7d\u4e2d\u65ad")
        }
        val installed = result is ProgressPair
        if (result is ProgressPair) {
            // Only a ProgressPair counts as success, and its offset and length are recorded as the
            // installed pack's version.
            downloader.stateHolder.recordPackVersion(kind, result.offset, result.length)
            synchronized(downloader.stateLock) {
                downloader.currentState = "installed"
                downloader.currentReason = ""
            }
            task?.setState("installed")
        } else {
            downloader.onDownloadFinished(kind, result)
        }
        // The slot is released before the final status goes out, so a listener reacting to that
        // status can start another download at once.
        downloader.updating.set(false)
        val status = downloader.statusJson()
        downloader.statusCallback.invoke(status)
        downloader.notifier.invoke(status, installed)
    }
}
