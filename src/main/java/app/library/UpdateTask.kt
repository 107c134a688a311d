/*
 * Runs the app self-update as a string-state machine: read the manifest, download the APK, verify
 * it, then hand it to the installer. All mutable fields are guarded by lock, and background steps
 * run one at a time on a lazily created single-thread executor. The active flag makes a second
 * command return the current snapshot instead of starting more work. A generation counter, bumped
 * by reset, makes a check that finishes afterwards discard its result. UpdateChecker does the
 * manifest read and download against the UpdateEndpoints source, and most transitions end by
 * passing a JSON snapshot to listener.
 */
package app.library

import app.library.UpdateEndpoints as UpdateSources
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import app.bridge.ActionDispatcher
import java.io.File
import java.io.IOException
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import org.json.JSONObject

/** App update lifecycle. */
class UpdateTask(
    val cacheDirSupplier: () -> File?,
    private val apkParser: (File) -> ArchiveFacts?,
    val currentVersionSupplier: () -> Long,
    val sdkLevelSupplier: () -> Int,
    val expectedSignatureSupplier: () -> String?,
    private val canInstallPackages: () -> Boolean,
    val packageNameSupplier: () -> String,
    private val startActivity: (Intent) -> Unit,
    val sink: ActionDispatcher,
    val listener: (String) -> Unit,
    private val installerSupplier: () -> Any?,
) {
    /**
     * The monitor for every mutable field below; snapshot, both update methods and the progress
     * callback all take it.
     */
    val lock = Any()
    val tickSource: () -> Long = { System.currentTimeMillis() }
    /**
     * Single thread, so check, download, verification and installer hand-off run strictly in
     * order.
     */
    private val executor: Lazy<Executor> = lazy { Executors.newSingleThreadExecutor() }
    /**
     * Progress record for the current download, created by startDownload and cleared by reset.
     */
    var task: TransferTask? = null
    var state = "idle"
    /**
     * Short code qualifying state, such as check, download or permission_denied; empty when there
     * is none.
     */
    var reason = ""
    /**
     * Release from the latest successful check; startDownload does nothing without it.
     */
    var candidate: ReleaseApk? = null
    /**
     * The verified APK; only update sets it, and it becomes null whenever update is passed no
     * file.
     */
    var file: File? = null
    /**
     * These display fields are written only by loadCandidate.
     */
    var versionName = ""
    private var versionCode = 0L
    var sizeBytes = 0L
    var received = 0L
    private var notesZh = ""
    private var notesEn = ""
    var active = false
    /**
     * Captured by startCheck and compared by the private update, so a check begun before reset
     * cannot write its result.
     */
    var generation = 0L
    /**
     * Set when a check fails; snapshot then reports previousState under held.
     */
    var stale = false
    var previousState = ""
    var checkedAt = 0L
    /**
     * Once the settings screen has been opened, a later install still lacking permission is
     * rejected instead of asking again; only reset clears it.
     */
    private var permissionRequested = false
    private var lastProgressAt = 0L
    // The time of the last progress report, under the name the download progress callback uses.
    var downloadedBytes: Long
        get() = lastProgressAt
        set(value) { lastProgressAt = value }

    /** Hands a ready APK to the platform installer ([sink]); false when it cannot be started. */
    private val UpdateInstaller = object {
        // Any exception from sink is caught and turned into false.
        fun install(file: File, onResult: (InstallResult) -> Unit): Boolean =
            runCatching { sink.invoke(file, onResult) }.isSuccess
    }

    /** Checks the archive against the release and the running app before offering it for install. */
    fun verify(release: ReleaseApk, archive: File) {
        // A null parse result is rejected with reason package.
        val facts = apkParser(archive)
        val rejectReason: String? = if (facts == null) {
            "package"
        } else {
            val currentVersion = currentVersionSupplier()
            val deviceSdkLevel = sdkLevelSupplier()
            val expectedSignature = expectedSignatureSupplier()
            // Both the parsed archive and the release must name the fixed application id.
            if (facts.packageName != "com.rallezo.app" || release.packageName != "com.rallezo.app" ||
                facts.packageName != release.packageName
            ) {
                "package"
            } else if (expectedSignature == null || !Regex("[0-9a-fA-F]{64}").matches(expectedSignature) ||
                !facts.certificateSha256.equals(expectedSignature, ignoreCase = true)
            ) {
                "signature"
            } else if (!Regex("[0-9a-fA-F]{64}").matches(expectedSignature) ||
                !release.certificateSha256.equals(expectedSignature, ignoreCase = true)
            ) {
                "signature"
            } else if (facts.versionCode != release.versionCode) {
                "version"
            } else if (facts.versionCode <= currentVersion) {
                "current"
            } else if (release.minSdk > deviceSdkLevel) {
                "min_sdk"
            } else {
                null
            }
        }
        // No reason yields ready; current reloads the candidate; min_sdk yields incompatible;
        // every other reason yields rejected carrying that reason.
        when (rejectReason) {
            null -> {
                val size = release.artifact.sizeBytes
                // Received and total are both the release size, so progress reads full, and the
                // archive becomes file.
                update("ready", "", size, size, archive)
            }
            "current" -> {
                // loadCandidate writes shared fields, so it runs under lock here.
                synchronized(lock) { loadCandidate(release) }
                completeWith("current", "")
            }
            "min_sdk" -> completeWith("incompatible", "min_sdk")
            else -> completeWith("rejected", rejectReason)
        }
    }

    fun startCheck(): String {
        val taskGeneration: Long
        synchronized(lock) {
            // Any running check, download or install makes this a no-op that returns the current
            // snapshot.
            if (active) return snapshot()
            // Kept so a failed check can still report the state held before it.
            previousState = state
            stale = false
            active = true
            state = "checking"
            reason = ""
            taskGeneration = generation
        }
        // Endpoint settings are read on the caller's thread before the work is scheduled.
        val manifestUrl = UpdateSources.manifestUrl
        val source = UpdateSources.source
        val requireSignature = UpdateSources.requireSignature
        executor.value.execute {
            // Taken before the network call, so checkedAt records when the check started.
            val startedAt = tickSource()
            runCatching {
                UpdateChecker.check(currentVersionSupplier(), source, requireSignature)
            }.onSuccess { release ->
                update(taskGeneration) {
                    checkedAt = startedAt
                    candidate = release
                    loadCandidate(release)
                    previousState = ""
                    // A null release means nothing newer is listed, so the state is current.
                    state = if (release == null) "current" else "available"
                    reason = ""
                    active = false
                }
            }.onFailure {
                update(taskGeneration) {
                    // state becomes failed, but previousState is left as saved, so snapshot
                    // reports it as held.
                    stale = true
                    state = "failed"
                    reason = "check"
                    active = false
                }
            }
            // The listener is called even when a reset made the result be discarded.
            listener(snapshot())
        }
        return snapshot()
    }

    fun startDownload(): String {
        val release: ReleaseApk
        synchronized(lock) {
            if (active) return snapshot()
            release = candidate ?: return snapshot()
            // Only these states allow a fresh download; ready, handed_off, current and the rest
            // are ignored.
            if (state != "available" && state != "interrupted" && state != "failed" && state != "rejected" && state != "cancelled") return snapshot()
            active = true
            stale = false
            previousState = ""
            state = "downloading"
            // A fresh progress record sized from the release's declared artifact size.
            task = TransferTask(release.artifact.sizeBytes, "apk", release.versionName)
            reason = ""
            lastProgressAt = 0L
        }
        executor.value.execute {
            // parent is null when no cache dir is available; the result of mkdirs is ignored.
            val parent = cacheDirSupplier()?.let { File(it, "updates").apply { mkdirs() } }
            runCatching {
                // Both a missing cache dir and an unfinished download throw here, so either ends
                // as failed with reason download.
                checkNotNull(parent) { "UPDATE_CACHE_UNAVAILABLE" }
                checkNotNull(UpdateChecker.download(release, parent) { transferred, total ->
                    synchronized(lock) {
                        // The progress callback runs on the executor thread, so it takes the lock
                        // before touching shared fields.
                        task?.setProgress(transferred, total)
                        received = transferred
                        lastProgressAt = tickSource()
                    }
                })
            }.onSuccess { localFile ->
                verify(release, localFile)
            }.onFailure {
                completeWith("failed", "download")
            }
        }
        return snapshot()
    }

    /**
     * True while a download or installer hand-off runs, but not during a check.
     */
    val isBusy: Boolean
        get() = synchronized(lock) { active && state != "checking" }

    /**
     * Reuses the recorded size and received counts, so progress shown before the failure stays
     * unchanged.
     */
    fun completeWith(stateName: String, rejectReason: String) {
        val size = synchronized(lock) { sizeBytes }
        val receivedBytes = synchronized(lock) { received }
        update(stateName, rejectReason, receivedBytes, size, null)
    }

    /**
     * The general state writer: it updates the task, stores the counts and file, clears active and
     * notifies listener.
     */
    fun update(stateName: String, reasonName: String, receivedBytes: Long, sizeBytes: Long, readyFile: File?) {
        synchronized(lock) {
            state = stateName
            task?.setProgress(receivedBytes, sizeBytes)
            task?.setState(stateName)
            // A ready state moves the task to its awaiting_install stage.
            if (stateName == "ready") task?.setStage("awaiting_install")
            reason = reasonName
            this.received = receivedBytes
            this.sizeBytes = sizeBytes
            file = readyFile
            if (readyFile == null && stateName != "interrupted") file = null
            active = false
        }
        listener(snapshot())
    }

    fun install(): String {
        val installFile: File?
        synchronized(lock) {
            if (active) return snapshot()
            // Install is allowed from ready, from permission, or from failed with
            // permission_denied, so a user can retry after granting access.
            if (state != "ready" && state != "permission" && !(state == "failed" && reason == "permission_denied")) return snapshot()
            installFile = file
        }
        if (installFile == null) return snapshot()
        val permitted = canInstallPackages()
        // Example: a first tap without permission opens settings and sets permission; a second tap
        // still without it gives failed with permission_denied; a tap after granting starts the
        // installer.
        val accept = if (permitted) {
            InstallAccept.START_INSTALLER
        } else if (permissionRequested) {
            InstallAccept.REJECT
        } else {
            InstallAccept.REQUEST_PERMISSION
        }
        when (accept) {
            InstallAccept.REQUEST_PERMISSION -> {
                // Opens the per-package settings screen for installing from unknown sources.
                startActivity(Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${packageNameSupplier()}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                permissionRequested = true
                synchronized(lock) {
                    state = "permission"
                    reason = ""
                }
            }
            InstallAccept.REJECT -> synchronized(lock) {
                state = "failed"
                reason = "permission_denied"
            }
            InstallAccept.START_INSTALLER -> {
                synchronized(lock) {
                    // active is set before the hand-off, so other commands return snapshots until
                    // a result arrives.
                    active = true
                    state = "handed_off"
                    task?.setState("handed_off")
                    task?.setStage("installer")
                    reason = ""
                }
                executor.value.execute {
                    // If sink throws, the state returns to ready with reason install, keeping the
                    // file for another attempt.
                    if (!UpdateInstaller.install(installFile, ::onInstallResult)) update("ready", "install", received, sizeBytes, installFile)
                }
            }
        }
        // The snapshot is passed to listener and also returned.
        return snapshot().also(listener)
    }

    fun onInstallResult(result: InstallResult) {
        synchronized(lock) {
            // Results are ignored unless a hand-off is running, so a late result after reset or a
            // final result does nothing.
            if (state != "handed_off") return
            when (result) {
                InstallResult.PENDING_USER_ACTION -> Unit
                InstallResult.SUCCESS -> {
                    // A successful install clears file and reports current.
                    state = "current"
                    task?.setState("installed")
                    file = null
                }
                InstallResult.CANCELLED -> {
                    // Cancelling returns to ready with the file kept, so install can be called
                    // again.
                    state = "ready"
                    task?.setState("ready")
                    task?.setStage("awaiting_install")
                }
                InstallResult.FAILED -> {
                    state = "failed"
                    reason = "install"
                    task?.setState("failed")
                }
            }
            // Only a pending user confirmation keeps the installer hand-off running.
            active = result == InstallResult.PENDING_USER_ACTION
        }
        listener(snapshot())
    }

    fun snapshot(): String = synchronized(lock) {
        // held carries previousState only while stale is set; otherwise it is empty.
        JSONObject().put("task", task?.toJson() ?: JSONObject.NULL).put("state", state).put("reason", reason).put("version_name", versionName)
            .put("version_code", versionCode).put("size_bytes", sizeBytes).put("received", received).put("notes_zh", notesZh)
            .put("notes_en", notesEn).put("stale", stale).put("held", if (stale) previousState else "")
            .put("checked_at", checkedAt).toString()
    }

    fun reset() = synchronized(lock) {
        // check throws IllegalStateException during a download or install; during a check, the
        // generation bump discards that check's result.
        check(!isBusy)
        generation += 1L
        PackageHelpers.deleteStaleFiles(cacheDirSupplier(), null)
        active = false
        permissionRequested = false
        state = "idle"
        reason = ""
        candidate = null
        file = null
        task = null
        stale = false
        previousState = ""
        checkedAt = 0L
        // Zeroes the version fields and received along with them.
        loadCandidate(null)
    }

    /**
     * Copies the release's display fields, or empties them for null; callers hold the lock, and
     * received is kept unless the release is null.
     */
    fun loadCandidate(passed: ReleaseApk?) {
        versionName = passed?.versionName.orEmpty()
        versionCode = passed?.versionCode ?: 0L
        sizeBytes = passed?.artifact?.sizeBytes ?: 0L
        notesZh = passed?.notesZh.orEmpty()
        notesEn = passed?.notesEn.orEmpty()
        if (passed == null) received = 0L
    }

    /**
     * Runs action under the lock only when no reset happened since the generation was captured,
     * and returns whether it ran.
     */
    private inline fun update(expectedGeneration: Long, action: () -> Unit): Boolean =
        synchronized(lock) {
            if (generation != expectedGeneration) return false
            action()
            true
        }
}

/** The app-update check and download over an update source. */
internal object UpdateChecker {
    private val certificatePattern = Regex("[0-9a-fA-F]{64}")

    /**
     * The listed APK when it is newer than [currentVersion], null when nothing newer is listed;
     * throws when the manifest cannot be read.
     */
    fun check(currentVersion: Long, source: ScanSource, requireSignature: Boolean): ReleaseApk? {
        // A failed summary throws IOException; a missing one means no update is offered.
        val manifest = when (val loaded = source.summary()) {
            is Ready2 -> loaded.manifest
            is Failed -> throw IOException("update manifest: ${loaded.reason}")
            MissingLoad -> return null
        }
        val apk = manifest.apk ?: return null
        // When signatures are required, a listed APK without a 64-hex certificate counts as no
        // update rather than an error.
        if (requireSignature && !certificatePattern.matches(apk.certificateSha256)) return null
        // The version must be strictly newer; an equal version returns null.
        return apk.takeIf { it.versionCode > currentVersion }
    }

    /** Downloads [release]'s APK into [parentDir]; the verified file, or null when the download did not finish. */
    fun download(release: ReleaseApk, parentDir: File, onProgress: (Long, Long) -> Unit): File? {
        val artifact = release.artifact
        val result = UpdateSources.source.load(artifact, File(parentDir, artifact.assetName), null, onProgress)
        // Any result other than ReadyState2 gives null, which startDownload treats as a failed
        // download.
        return (result as? ReadyState2)?.file
    }
}
