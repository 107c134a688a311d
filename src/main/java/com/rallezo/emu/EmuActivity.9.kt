package com.rallezo.emu

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.SurfaceHolder
import android.view.View
import app.bridge.BackgroundTask2
import app.bridge.CheatUtils
import app.bridge.LazyInitializer
import app.bridge.ShelfListFunction
import app.bridge.TaskRunner2
import app.lorbetix.ActivityTargetThunk
import app.lorbetix.ActivityThunk
import app.lorbetix.CheatStore
import app.lorbetix.ConfigLayer
import app.lorbetix.CustomCheat
import app.lorbetix.EmuActionTask
import app.lorbetix.EmuDispatch
import app.lorbetix.EmuHolder
import app.lorbetix.EmuTask
import app.lorbetix.FadeOverlayView
import app.lorbetix.GroupSummary
import app.lorbetix.IoSkipped
import app.lorbetix.JournalStore
import app.lorbetix.LoadHandle
import app.lorbetix.PendingSave
import app.lorbetix.RequestQueue
import app.lorbetix.RosterParser
import app.lorbetix.SaveSlot
import app.lorbetix.SaveSlotManager
import app.lorbetix.SaveWriter
import app.lorbetix.SensorModes
import app.lorbetix.SessionChanges
import app.lorbetix.StopWatch
import app.lorbetix.WriteSuccess
import app.cheats.FpsOverlayView
import app.cheats.GameHost
import app.cheats.HintPosition
import app.cheats.LoadResult
import app.cheats.RewindView
import app.cheats.SoundEffects
import app.cheats.TouchState
import app.capture.SessionBackupStore
import app.lambda.FunctionDispatch
import app.parse.ImportedCheat
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicInteger

class EmuActivity : Activity(), SurfaceHolder.Callback, Native.Callback, GameHost {
    private var epoch = 0L
    private var destroyed = false
    private var exiting = false
    @Volatile var emuRunning = false
    @Volatile var done = false
    private var backupRecorder: RequestQueue? = null
    private var life = 0
    private var describedOpen = false
    private var historyBusy = false
    private lateinit var shadeWait: Runnable
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var customBook: RosterParser
    private lateinit var layer: ConfigLayer
    override fun layer(): ConfigLayer = layer
    private lateinit var changes: SessionChanges
    private var frozenCoreKey: String? = null
    private var motionSource: String? = null

    /**
     * Without an accelerometer, only auto and gyroscope are offered.
     */
    override fun motionSourceChoices(): List<String> =
        if (getWarioSensors().accelerometer != null) SensorModes.SENSOR_MODES
        else listOf("auto", "gyroscope")

    private lateinit var hints: FpsOverlayView
    private var shade: FadeOverlayView? = null
    val clock = StopWatch()
    private val batteryWatch = EmuHolder(ActivityThunk(this, 6))
    private var waitingCapture: LoadHandle? = null
    private val waitLock = Any()
    private var transaction: SaveSlotManager? = null
    @Volatile private var pendingSave: PendingSave? = null
    @Volatile private var pendingLoad: GroupSummary? = null
    private lateinit var loadRequest: (ByteArray) -> Unit
    private var writer: SaveWriter? = null
    private lateinit var exitTasks: ExecutorService
    private var saves: JournalStore? = null

    var resumedActivity = false
    lateinit var rewind: RewindView
    lateinit var previewAxis: TouchState
    private val rejectedSlots = HashSet<SaveSlot>()
    private lateinit var cheats: CheatStore
    private lateinit var sessionPulse: Runnable
    private lateinit var fpsPulse: Runnable
    var menuSound: SoundEffects? = null
    private lateinit var shadeDone: Runnable

    companion object {
        private val nextLife = AtomicInteger()
        @Volatile private var latestLife = 0
    }

    fun loadRuntimeBytes(state: ByteArray): Boolean {
        // Returns false without queueing when the core is not running or the state is empty.
        if (!done && epoch != 0L && emuRunning && state.isNotEmpty()) {
            loadRequest(state)
            return true
        }
        return false
    }

    fun loadRuntimeState(kind: SaveSlot) {
        // A slot load starts only while no other load, save or history action is in flight.
        if (!done && epoch != 0L && emuRunning && pendingLoad == null && pendingSave == null && !historyBusy) {
            loadSlot(kind, EmuTask(this, 0))
        }
    }

    override fun loadSlot(kind: SaveSlot, done: (LoadResult) -> Unit) {
        val manager = transaction
        // finishUnfinishedLoad is checked last, so it runs only when no load, save or history
        // action is pending.
        if (epoch == 0L || manager == null || pendingLoad != null || pendingSave != null || historyBusy ||
            !finishUnfinishedLoad()) {
            done(LoadResult.FAILED); return
        }
        // Refuse while the manager still holds an active save or a pending load id.
        if (manager.activeSave?.id != null || manager.getPendingLoadId() != null) {
            done(LoadResult.FAILED); return
        }
        // Each failure path calls done exactly once and returns before historyAction.
        val result = try {
            var value: app.lorbetix.LoadResult? = null
            val currentWriter = writer
            // Without a writer the load runs on the calling thread; otherwise it runs on the
            // writer thread and waits, so it cannot interleave with queued writes.
            if (currentWriter == null) value = manager.loadSlot(kind)
            else currentWriter.runAndWait { value = manager.loadSlot(kind) }
            // A load that never set a value counts as a failure.
            value ?: app.lorbetix.LoadResult.Failed
        } catch (e: IOException) { Log.e("EMU", "load", e); done(LoadResult.FAILED); return }
        catch (e: OutOfMemoryError) { Log.e("EMU", "load", e); done(LoadResult.FAILED); return }
        val state = when (result) {
            is app.lorbetix.LoadResult.Failed -> { done(LoadResult.FAILED); return }
            is app.lorbetix.LoadResult.Rejected -> {
                done(LoadResult.REJECTED)
                return
            }
            is app.lorbetix.LoadResult.Ready -> result.state
        }
        // An empty state is treated as a failed load.
        if (state.isEmpty()) { done(LoadResult.FAILED); return }
        historyAction(
            FunctionDispatch(6, result),
            LazyInitializer(4),
            retain = ShelfListFunction(manager, kind, done, this, state, 1),
        )
    }

    override fun markRejected(kind: SaveSlot) {
        rejectedSlots.add(kind)
    }

    override fun motionCalibrateAvailable(): Boolean {
        if (!motionSensitivityAvailable()) return false
        // Tilt-only games read the accelerometer, so calibration needs one.
        if (Native.isTiltMotionGame() && !Native.isWarioMotionGame()) {
            return getWarioSensors().accelerometer != null
        }
        val source = motionSource
        // An accelerometer choice falls back to the gyroscope when the device has no
        // accelerometer.
        val usesGyroscope = if (source == "accelerometer") {
            getWarioSensors().accelerometer == null
        } else {
            // Any other choice uses the gyroscope if it was asked for, if one exists, or if there
            // is no accelerometer.
            source == "gyroscope" || getWarioSensors().gyroscope != null ||
                getWarioSensors().accelerometer == null
        }
        if (usesGyroscope) {
            val calibration = getWarioSensors().gyroCalibration
            return calibration.supported && calibration.enabled
        }
        return true
    }

    override fun motionSensitivityAvailable(): Boolean =
        Native.isWarioMotionGame() || Native.isTiltMotionGame()

    override fun motionSource(): String? = motionSource

    override fun motionSourceAvailable(): Boolean =
        Native.isWarioMotionGame() && getWarioSensors().gyroscope != null

    override fun importCustomCheats(entries: List<ImportedCheat>): Boolean {
        val roster = customBook
        var next = changes; var changed = false
        for (imported in entries) {
            if (imported.rejected) continue
            val originalText = imported.originalText.trim()
            val normalized = CheatUtils.toEditForm(originalText)
            if (!normalized.canSave && !normalized.hasUsableLine()) continue
            val id = UUID.randomUUID().toString()
            // A blank description gets a fixed placeholder name.
            val name = imported.description.trim().ifEmpty { "未命名" }
            roster.entries.add(CustomCheat(id, name, imported.groupName, originalText, enabled = false))
            // Each import gets a fresh UUID key, so re-importing the same text never overwrites an
            // entry.
            next = next.withCustomEntry('A', "u/$id", false, name, imported.groupName, originalText)
            changed = true
        }
        // If every entry was skipped, nothing is written or pushed.
        if (!changed) return false
        changes = next
        val store = cheats
        RosterParser.applyChanges(store, next)
        writeSessionQuiet()
        pushCheats()
        return true
    }

    override fun hint(text: String, spot: HintPosition, durationMs: Long) {
        // Hints are ignored after shutdown or before the overlay exists.
        if (done || !::hints.isInitialized) return
        hints.hintText = text
        hints.hintShownAt = SystemClock.uptimeMillis()
        hints.hintDurationMs = durationMs
        hints.refreshHint()
    }

    override fun onCoreFatal() {
        getCartridgeRumble().stop()
        runOnUiThread(ActivityTargetThunk(this, 10))
    }

    override fun onCoreReject() {
        // The volatile field is read once, because it is cleared below and the UI task needs the
        // same value.
        val pendingLoad = this.pendingLoad
        val loadId = if (pendingLoad != null) pendingLoad.loadId else transaction?.getPendingLoadId()
        // With no load id nothing is written, so the result does not count as a successful write.
        val result = if (loadId != null) finishLoadRequest(loadId, false) else IoSkipped
        // This is cleared before the UI callback is posted, so a new load is not refused by the
        // guards.
        this.pendingLoad = null
        val wrote = result is WriteSuccess
        runOnUiThread(EmuActionTask(pendingLoad, wrote, this, 2))
    }

    override fun onLoadOk(index: Int) {
        val pendingLoad = this.pendingLoad
        val loadId = if (pendingLoad != null) pendingLoad.loadId else transaction?.getPendingLoadId()
        val result = if (loadId != null) finishLoadRequest(loadId, true) else IoSkipped
        this.pendingLoad = null
        val wrote = result is WriteSuccess
        runOnUiThread { onLoadOkLater(this, pendingLoad, wrote, index) }
    }

    override fun onEmuBytes(
        opcode: Int,
        data: ByteArray?,
        index: Int,
        label: String?,
        first: ByteArray?,
        second: ByteArray?,
    ): ByteArray? {
        // Only opcode 1 takes the waiting capture, and it reads it under waitLock.
        val capture = if (opcode == 1) synchronized(waitLock) { waitingCapture } else null
        var reply: ByteArray? = null
        // Once opcode 1 is queued, the writer task receives the waiter; every other exit releases it here.
        var queued = false
        try {
            when (opcode) {
                1 -> {
                    val writer = this.writer ?: throw IllegalStateException("没有写盘线程")
                    // The task runs later on the writer thread, so it gets its own copies of the
                    // arrays rather than the caller's.
                    val dataCopy = data?.copyOf()
                    val firstCopy = first?.copyOf()
                    val secondCopy = second?.copyOf()
                    writer.post { handleEmuBytesTask(this, dataCopy, index, label, firstCopy, secondCopy, capture) }
                    queued = true
                }
                2 -> reply = handleQuickSave(data, index, label, first, second)
                3 -> reply = loadCaptured(SaveSlot.QUICK, data, index, label, first, second)
                4 -> if (first != null) {
                    val copy = first.copyOf()
                    writer?.post(BackgroundTask2(this, 7, copy))
                }
                5 -> {
                    // An out-of-range pendingKind returns null without loading.
                    val kind = SaveSlot.entries.getOrNull(Native.pendingKind) ?: return null
                    reply = loadCaptured(kind, data, index, label, first, second)
                }
                6 -> reply = acknowledgeLoadBytes(data, index, label, first, second)
                7 -> {
                    val copy = second?.copyOf()
                    runOnUiThread(TaskRunner2(this, 8, copy))
                }
            }
        } catch (e: Exception) {
            Log.e("EMU", "save", e)
            runOnUiThread(ActivityTargetThunk(this, 7))
            // After any failure, the pending request for this opcode is dropped so later saves and
            // loads are not blocked.
            abandonPending(opcode)
        } finally {
            if (opcode == 1 && !queued) signalWait(capture, false)
        }
        return reply
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.i("EMU", "launch_create at_ns=${System.nanoTime()}")
        super.onCreate(savedInstanceState)
        // Volume keys adjust the music stream here.
        volumeControlStream = android.media.AudioManager.STREAM_MUSIC
        overridePendingTransition(0, 0)
        applyMenuLanguage()
        menuSound = SoundEffects(this, intent.getBooleanExtra("ui_sound", true))
        // Every instance gets a new life number, and latestLife records the newest one.
        life = nextLife.incrementAndGet()
        latestLife = life

        keepScreenOn()
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)

        buildUi()
        val launchError = readLaunch()
        Log.i("EMU", "frozen_core=$frozenCoreKey")
        if (launchError != null) { finishLoadFailed(launchError); return }
        // Without a journal no writer is created and the cheat lists are not loaded.
        val journal = saves ?: return
        writer = SaveWriter(this)
        // A backup source is used only when it is non-blank and the journal base name is exactly
        // 40 lowercase hex characters.
        val backupId = intent.getStringExtra("backup_source")
            ?.takeIf(String::isNotBlank)
            ?.takeIf { Regex("[0-9a-f]{40}").matches(journal.baseName) }
        if (backupId != null) {
            backupRecorder = RequestQueue(
                SessionBackupStore(journal.directory, journal.baseName, backupId),
                intent.getLongExtra("backup_after_sequence", 0L),
            )
        }
        loadCheats(intent.getStringExtra("cheats_path"))
        loadRoster(intent.getStringExtra("custom_cheats_path"))
        writer?.post(EmuDispatch(this, journal, 1))
    }

    override fun onDestroy() {
        getCartridgeRumble().stop()
        getWarioSensors().stop()
        destroyed = true
        dropNameField()
        exitTasks.shutdownNow()
        handler.removeCallbacks(sessionPulse)
        handler.removeCallbacks(fpsPulse)
        handler.removeCallbacks(shadeWait)
        handler.removeCallbacks(shadeDone)
        shade?.animator?.cancel()
        menuSound?.let { sound ->
            sound.handler.removeCallbacksAndMessages(null)
            sound.soundPool?.release()
        }
        menuSound = null
        if (epoch != 0L) Native.stop(epoch)
        if (describedOpen) { Native.closeDescribed(); describedOpen = false }
        // The writer is detached first and closed on a daemon thread, so onDestroy does not wait
        // for pending writes.
        val pending = writer; writer = null
        Thread(TaskRunner2(pending, 9, this), "save-writer-close")
            .apply { isDaemon = true }.start()
        // The shared callback is cleared only if it still points at this instance.
        if (Native.callback === this) Native.callback = null
        super.onDestroy()
        // Only the newest instance runs end-of-life handling, so an older instance destroyed late
        // does not act for a newer one.
        if (isFinishing && life == latestLife) {
            val endedLife = life
            handler.post { onDestroyLifeEnded(endedLife) }
        }
    }

    override fun onPause() {
        resumedActivity = false
        getCartridgeRumble().stop()
        pollFps()

        getWarioSensors().stop()
        // The context is cleared after unregistering, so the receiver is not unregistered twice.
        batteryWatch.context?.unregisterReceiver(batteryWatch.receiver)
        batteryWatch.context = null
        clock.pause(SystemClock.elapsedRealtime())
        menuSound?.let { sound ->
            sound.soundPool?.let { pool ->
                for (streamId in sound.streams.values) pool.stop(streamId)
                sound.streams.clear()
            }
        }
        if (::rewind.isInitialized) {
            // The preview flag is cleared only while the axis has a value.
            if (previewAxis.value != 0) previewAxis.flag = false
            rewind.holdState.value = 0
            rewind.touch.flag = false
            Native.rewindPersist()
        }
        clearInput()
        if (!done && epoch != 0L) pausePlay()
        Log.i("EMU", "lifecycle pause running=$emuRunning play_time_ms=${clock.snapshot(SystemClock.elapsedRealtime())}")
        // The session is saved on pause only while the core is running and the activity is not
        // exiting.
        if (!done && !exiting && emuRunning) {
            requestAndWait(1)
            writeSessionQuiet()
        }
        super.onPause()
    }
}
