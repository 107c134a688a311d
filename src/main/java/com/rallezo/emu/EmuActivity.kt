/*
 * Hosts one emulator session in an Android activity: it validates the launch intent, opens a
 * journaled save directory, starts a native core, and drives play, the overlay menu, rewind,
 * cheats and save slots around it. onCreate validates the launch and queues save-directory setup
 * on the writer thread. Once the saves are open, a new session first answers the startup backup
 * question, then startNative runs, a status poll waits for the core, and onRunning restores the
 * session before play begins. Key and motion events pass through the chord mapper into
 * Native.input. Core callbacks arrive off the main thread and hand UI work to runOnUiThread and
 * file work to the SaveWriter; pendingSave, pendingLoad and the SaveSlotManager reservations keep
 * to one save or load at a time.
 */
package com.rallezo.emu

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.bridge.AppHelpers
import app.bridge.CheatUtils
import app.bridge.toEditForm
import app.bridge.LazyInitializer
import app.bridge.SessionTask
import app.bridge.TaskRunner2
import app.bridge.TaskRunner3
import app.capture.ClosableGroup
import app.capture.DecodeEmpty
import app.capture.DecodeResult
import app.capture.ForeignCore
import app.capture.HistoryConfirmationException
import app.capture.HistoryRetention
import app.capture.OkStateImage
import app.capture.OkStateImage2
import app.capture.SaveOk
import app.capture.SaveUnsupported
import app.capture.SessionBackupStore
import app.capture.SramFingerprint
import app.capture.StateImage
import app.capture.SyncActivityLocks
import app.cheats.BatteryLevel
import app.cheats.Binding
import app.cheats.Cue
import app.cheats.CustomCheatFace
import app.cheats.FpsOverlayView
import app.cheats.FpsReading
import app.cheats.FrameBuffers
import app.cheats.GameHost
import app.cheats.GamepadOverlay
import app.cheats.HintPosition
import app.cheats.LoadResult
import app.cheats.PlateMetrics
import app.cheats.RewindView
import app.cheats.SlotFace
import app.cheats.SlotStatus
import app.cheats.SoundEffects
import app.cheats.TouchState
import app.lambda.FunctionDispatch
import app.lorbetix.ActivityTargetThunk
import app.lorbetix.ActivityThunk
import app.lorbetix.CaptureResult
import app.lorbetix.CheatEntry
import app.lorbetix.CheatStore
import app.lorbetix.ChordEdge
import app.lorbetix.ChordSample
import app.lorbetix.ConfigLayer
import app.lorbetix.CustomCheat
import app.lorbetix.EmuActionTask
import app.lorbetix.EmuDispatch
import app.lorbetix.EmuHelpers
import app.lorbetix.EmuHolder
import app.lorbetix.EmulatorSettings
import app.lorbetix.FadeOverlayView
import app.lorbetix.FailedState
import app.lorbetix.GroupSummary
import app.lorbetix.HeldKeys
import app.lorbetix.InputMapper
import app.lorbetix.IoFailed
import app.lorbetix.IoNothing
import app.lorbetix.IoResult
import app.lorbetix.IoSkipped
import app.lorbetix.JournalStore
import app.lorbetix.KeyAwareEditText
import app.lorbetix.KeyMap
import app.lorbetix.LoadHandle
import app.lorbetix.LorbeTixView
import app.lorbetix.EmuHelpers.fromIntArray
import app.lorbetix.EmuHelpers.getMenuFont
import app.lorbetix.MenuSoundRouter
import app.lorbetix.MotionSensorListener
import app.lorbetix.OffsetText
import app.lorbetix.PendingSave
import app.lorbetix.ReadyBytes
import app.lorbetix.ReadyState
import app.lorbetix.RequestQueue
import app.lorbetix.ResumeState
import app.lorbetix.RosterParser
import app.lorbetix.SaveBuffers
import app.lorbetix.SaveSlot
import app.lorbetix.SaveSlotManager
import app.lorbetix.SaveWriter
import app.lorbetix.SensorModes
import app.lorbetix.SessionChanges
import app.lorbetix.SessionNote
import app.lorbetix.SettingOptions
import app.lorbetix.SettingValues
import app.lorbetix.StopWatch
import app.lorbetix.VibrationController
import app.lorbetix.WriteSuccess
import app.parse.ImportedCheat
import bridge.FrameDecoder
import app.bridge.AppHelpers.clampNonNegative
import app.bridge.codeError
import app.lorbetix.EmuHelpers.parseCheatCode
import app.bridge.CheatUtils.readLimited
import bridge.toFrameBitmap
import app.cheats.BitmapUtils.computeCropRect
import com.rallezo.app.R
import com.rallezo.state.StateContainer
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.HashSet
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import app.lorbetix.CaptureEmpty
import app.lorbetix.CaptureIdle
import app.lorbetix.CaptureMissing
import app.cheats.RewindHud
import app.lorbetix.EmuHelpers.roundFloat as roundPx
import org.json.JSONException
import app.bridge.AppHelpers.parseFilterMode as parsePicture
import app.cheats.ChoiceRequest

/**
 * SurfaceHolder.Callback passes the drawing surface to Native.setSurface, Native.Callback receives
 * core events (state bytes, load verdicts, previews, rumble, fatal errors), and GameHost is what
 * the overlay menu calls for settings, cheats and slots. Core events often arrive on another
 * thread, so views are only touched through runOnUiThread.
 */
class EmuActivity : Activity(), SurfaceHolder.Callback, Native.Callback, GameHost {

    /**
     * Main-looper handler for the delayed runnables (sessionPulse, fpsPulse, shadeWait, shadeDone,
     * endPulse and the status poll); onDestroy removes the named ones so none of them fires after
     * teardown.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Play-time stopwatch. It is paused whenever play stops (menu, pause, exit, load failures),
     * started by resumePlay, seeded from the session note in onRunning, and read by sessionNote
     * and resultIntent.
     */
    @JvmField val clock = StopWatch()

    /**
     * Set only in completeRunning once the core reports running; volatile because sessionPulse,
     * the exit thread and core callbacks read it.
     */
    @Volatile @JvmField var emuRunning = false

    /**
     * Bumped by requestOutput. A preview whose serial no longer matches is dropped in onPreview or
     * recycled in deliverOutput, so only the newest request is answered. Example: two requests
     * give serials 1 and 2, and a late frame for serial 1 is discarded.
     */
    @Volatile private var outputSerial = 0

    /**
     * Comes from the "start_fresh" extra and is forced false in readLaunch when the save
     * directory's session note already has this session id. startNative then reports
     * ResumeState.FRESH and hands the core no resume state.
     */
    private var startFresh = false

    /**
     * True while the overlay menu owns input; play is paused and publishInput sends zeroed
     * buttons.
     */
    @JvmField var menuOpen = false

    private lateinit var menu: GamepadOverlay

    /**
     * The power-off fade overlay, present from showPowerOff until cancelPowerOff. shadeDark turns
     * true once the fade has run or been skipped, and finishWhenDark needs it together with
     * exitSaved.
     */
    private var shade: FadeOverlayView? = null

    private var shadeDark: Boolean = false

    @JvmField var menuSound: SoundEffects? = null

    /**
     * The capture currently awaited, guarded by waitLock. requestAndWait installs it and
     * signalWait clears it once it has been answered.
     */
    private var waitingCapture: LoadHandle? = null

    /**
     * Per-instance number taken from nextLife. It tags Native.setSurface calls and lets onDestroy
     * end the process only for the newest instance.
     */
    private var life = 0

    /**
     * Holds the battery receiver, which onResume registers and onPause unregisters; its level
     * feeds battery().
     */
    private val batteryWatch = EmuHolder(ActivityThunk(this, 6))

    /**
     * Real-time clock offset in hours, from the session changes or the launch extra; it is sent to
     * the core only for games that report an RTC.
     */
    private var rtcOffsetHours = 0

    /**
     * Save-directory lock, taken in openSaves and closed at the end of closeWriter; volatile
     * because it is set on the writer thread and closed on the closing thread.
     */
    @Volatile private var saveActivityLease: ClosableGroup? = null

    /**
     * Set by confirmExit2 after a successful exit save; finishWhenDark needs both this and
     * shadeDark before it calls finish.
     */
    private var exitSaved = false

    /**
     * True from confirmExit until confirmExit2. While it is set, keys, motion and touches are
     * swallowed, closeMenu does nothing and the session pulse is not re-armed.
     */
    private var exiting = false

    /**
     * The single slot save in flight. saveSlotCapture sets it before asking the core for a
     * capture, and handleQuickSave or abandonPending(2) takes it back; save and load entry points
     * refuse to start while it is set.
     */
    @Volatile private var pendingSave: PendingSave? = null

    /**
     * One-shot receiver for the next preview buffers, paired with outputSerial.
     */
    private var pendingOutput: ((FrameBuffers) -> Unit)? = null

    /**
     * The single slot load in flight. loadSlotWithBytes sets it before the state goes to the core;
     * onLoadOk, onCoreReject, abandonPending, a failed acknowledgeLoadBytes or the end of
     * applyCapturedLoad's epoch clears it.
     */
    @Volatile private var pendingLoad: GroupSummary? = null

    /**
     * Save writer thread, created in onCreate and set to null in onDestroy before it is closed.
     * Save-file reads and writes go through submit, post, enqueue, runAndWait or locked on it, so
     * they never run side by side.
     */
    private var writer: SaveWriter? = null

    /**
     * Slot reservation book. beginSave and beginLoad hand out ids, pendingSave and pendingLoad
     * hold the current reservation, and lastResult and busy mark a load whose undo copy is written
     * but not yet settled.
     */
    private var transaction: SaveSlotManager? = null

    private lateinit var hints: FpsOverlayView

    /**
     * Journaled save files for the launch's save directory and base name. It is null until
     * readLaunch succeeds, and most save paths return early without it.
     */
    private var saves: JournalStore? = null

    /**
     * Handle returned by Native.start. 0 means the core was never started, which disables input,
     * captures, loads, saves and previews.
     */
    private var epoch = 0L

    private lateinit var keymap: KeyMap

    /**
     * Chord and hotkey state for the select layer: select held (fastForwarding), pause and pulse
     * flags, extra keys held with select, the rewind chord edge and the active key map.
     */
    private val chord = InputMapper()

    /**
     * Key codes held from key events only. Stick and hat directions live in axisMask, and
     * chord.buildState combines the two.
     */
    private val held = HashSet<Int>()

    private var menuChinese = false

    /**
     * True from Native.rewindPress until Native.rewindRelease, so a release is sent once for each
     * press even if rewind went inactive in between.
     */
    private var rewindLatched: Boolean = false

    /**
     * True while a history question is on screen; loadSlot, saveSlot and the quick hotkeys refuse
     * to start until it is answered.
     */
    private var historyBusy: Boolean = false

    /**
     * Packed RGB accent colour, passed to Native.configure and to the fps overlay.
     */
    private var accent = 0x6C5CE7

    /**
     * Effective settings. They start as the validated launch extras, are replaced by
     * layer.settings after each session change, and the apply* methods replace single fields.
     */
    private var settings: EmulatorSettings = EmulatorSettings.DEFAULT

    /**
     * Layers global settings, game settings and the set of overridden keys; applySetting and
     * onRunning feed session changes through withChanges.
     */
    private lateinit var layer: ConfigLayer

    /**
     * Built-in cheat table read from the "cheats_path" file, with enable states overlaid from
     * session changes; pushCheats sends its enabled codes to the core.
     */
    private var cheats = CheatStore()

    /**
     * Setting, cheat and custom-cheat edits made in this session. They go into every session note,
     * onRunning restores them for the same session id, and resultIntent returns them under
     * "changes".
     */
    private var changes: SessionChanges =
        SessionChanges(emptyList(), emptyList(), emptyList())

    /**
     * Custom cheats read from the "custom_cheats_path" file; session change keys refer to them as
     * "u/" plus the id.
     */
    private val customBook = RosterParser()

    private var sessionId: String = ""

    /**
     * applySetting calls its onLive path for settings that reach the core, and openMenu calls
     * release, which reaches releasePlayInput.
     */
    private val coreEffects = Binding(::applyLive, ::releasePlayInput)

    /**
     * One-shot receiver for requestFrame. deliverFrame clears it before invoking it, so a second
     * frame without a new request is ignored.
     */
    private var pendingFrame: ((Bitmap?) -> Unit)? = null

    /**
     * Once true, the activity is on its way out. finishLoadFailed and the exit paths set it, and
     * nearly every action checks it first.
     */
    @Volatile @JvmField var done = false

    /**
     * Set at the start of onDestroy; late callbacks from background threads check it before
     * touching views.
     */
    private var destroyed = false

    /**
     * Core chosen by the launch description, or "mgba-gba" when there is none; startDescribed maps
     * it to a native library and refuses any other key.
     */
    private var frozenCoreKey: String? = null

    /**
     * Sensor mode for motion games, one of SensorModes.SENSOR_MODES. completeRunning restores it,
     * with "auto" as the last fallback.
     */
    private var motionSource: String? = null

    /**
     * Created on first use. Its lambdas read motionSource and the "motion_sensitivity" layer value
     * each time they run, so later setting changes apply without rebuilding the listener.
     */
    val warioSensors by lazy {
        MotionSensorListener(this, { motionSource }, { layer.read("motion_sensitivity") })
    }

    /**
     * Vibration checks the layer's current "rumble" value each time; the pause, menu and lifecycle
     * paths call stop.
     */
    private val cartridgeRumble by lazy { VibrationController(this) { layer.value("rumble") == "on" } }

    /**
     * Only logged by logSolar; the solar level itself is set by hand through applySetting.
     */
    private val hasLightSensor: Boolean by lazy {
        val sensors = getSystemService(SensorManager::class.java)
        (if (sensors != null) sensors.getDefaultSensor(Sensor.TYPE_LIGHT) else null) != null
    }

    /**
     * Solar sensor level sent to the core with Native.setSolarLevel. It is restored from the
     * session or the "setting_solar_level" extra, else 0.
     */
    private var solarLevel: Int = 0

    /**
     * True between onResume and onPause. Play only resumes on paths that see it set, so a
     * backgrounded activity stays paused.
     */
    @JvmField var resumedActivity = false

    /**
     * Outcome of the resume choice made in startNative; pollStatus may lower it to UNREADABLE.
     * showResumeHint shows it and resultIntent reports its name.
     */
    private var skip: ResumeState = ResumeState.NONE

    lateinit var rewind: RewindView

    // Horizontal stick and hat deflection turned into D-pad edges for the rewind preview.
    @JvmField val previewAxis = TouchState().apply { flag = true }

    /**
     * Stick and hat directions as bits: 0x10 for y below -0.5, 0x20 for y above 0.5, 0x40 for x
     * below -0.5, 0x80 for x above 0.5. Example: x 0.7 with y -0.6 gives 0x90.
     */
    private var axisMask = 0

    /**
     * Incremented under waitLock on every resumePlay. requestAndWait waits out a capture handle
     * from an older generation and then asks again.
     */
    private var playGeneration: Long = 0

    /**
     * L2 and R2 state. _held is fed by digital trigger keys and _toggledOn by analog trigger axes,
     * so the two sources do not cancel each other.
     */
    private val triggerInput = HeldKeys()

    /**
     * True from beginPowerOff until cancelPowerOff; keys then only skip the fade, and touches are
     * swallowed.
     */
    private var poweringOff = false

    private val rewindHost = MenuSoundRouter(this)

    /**
     * The name editor open over the menu. With namePad and nameDone, it is set together by
     * editCustomName and cleared together by dropNameField.
     */
    private var nameField: EditText? = null

    private var namePad: LorbeTixView? = null

    private var nameDone: ((String?) -> Unit)? = null

    /**
     * Slots whose state the core rejected. readSlot shows them as UNREADABLE until clearRejected
     * or deleteSlot removes the mark.
     */
    private val rejectedSlots = HashSet<SaveSlot>()

    /**
     * Periodic session write. writeSessionQuiet re-arms it 60 seconds out on every call, so it
     * fires only after a minute without other session writes.
     */
    val sessionPulse = Runnable {
        if (!done && !exiting && emuRunning) {
            writeSessionQuiet()
        }
    }

    private lateinit var contentRoot: FrameLayout

    /**
     * ROM location from the launch intent's data; openRom opens it read-only for the core.
     */
    private var romUri: Uri? = null

    private var splash: ImageView? = null

    // Watches SRAM samples and writes them to the journal once they settle.
    private var watcher: SaveBuffers? = null

    /**
     * Polls the fps reading through pollFps, which re-posts it every 250 ms while the overlay is
     * active.
     */
    val fpsPulse = Runnable { pollFps() }

    private var gameTitle: String? = null

    private var fileName: String? = null

    /**
     * Exists only when the launch names a non-blank "backup_source" and the save base is 40
     * lowercase hex digits. It snapshots the main save and queues backups of it.
     */
    private var backupRecorder: RequestQueue? = null

    /**
     * Raw launch description text. When it is set, startNative hands off to startDescribed instead
     * of the built-in start path.
     */
    private var describedText: String? = null

    /**
     * True once Native.openDescribed has succeeded, so onDestroy knows to close the described
     * session.
     */
    private var describedOpen = false

    /**
     * Text the name field held when it opened; a cancel hands it back unchanged to the callback.
     */
    private var nameOriginal: String? = null

    /**
     * Posted 300 ms after the menu is dismissed for power-off, so the fade starts only after the
     * menu has gone.
     */
    val shadeWait = Runnable { showPowerOff() }

    /**
     * Posted 260 ms after the fade starts, to mark the screen dark.
     */
    val shadeDone = Runnable { darkened() }

    /**
     * Guards waitingCapture, the LoadHandle results and playGeneration across the main thread, the
     * exit thread and core callbacks.
     */
    private val waitLock = Any()

    /**
     * Single thread for the exit save, so confirmExit's capture wait of up to 3 seconds never
     * blocks the main thread; onDestroy interrupts it with shutdownNow.
     */
    private val exitTasks = Executors.newSingleThreadExecutor { runnable -> Thread(runnable) }

    /**
     * Ends the select pulse 83 ms after publishInput starts it.
     */
    val endPulse = Runnable { releasePulse() }

    // A capture request goes to the core (Dispatcher kind 23); a state to load likewise (kind 24).
    private var captureRequest: (Int) -> Unit = { onCaptureRequest(it) }

    /**
     * Hands a state to Native.loadState; only loadRuntimeBytes calls it, and only while the core
     * runs.
     */
    private var loadRequest: (ByteArray) -> Unit = { loadRequestedState(it) }

    // Kind 2 drops a pending save, kinds 3, 5 and 6 drop a pending load; either is reported as failed.
    private fun abandonPending(kind: Int) {
        when (kind) {
            2 -> {
                // With no save in flight there is nothing to abandon.
                val save = pendingSave ?: return
                pendingSave = null
                // The manager's reservation is cleared only when it carries this save's id, so a
                // newer reservation is left alone.
                val transaction = transaction
                if (transaction != null) {
                    val id = save.id
                    val reservation = transaction.pendingSave
                    if (reservation != null && reservation.id == id) {
                        transaction.pendingSave = null
                    }
                }
                // The hint and the save callback go to the main thread because abandonPending is
                // reached from the core's callback thread.
                runOnUiThread {
                    hint(getString(R.string.hint_save_failed), HintPosition.BOTTOM_START, HINT_SAVE_MS)
                    save.callback(false)
                }
            }
            3, 5, 6 -> {
                val load = pendingLoad
                // A load started by applyCapturedLoad has no pendingLoad, so its id comes from the
                // manager's reservation instead.
                val id = load?.epoch ?: transaction?.getPendingLoadId()
                if (id != null) {
                    val transaction = transaction
                    val outcome = if (transaction != null) {
                        val reservation = transaction.pendingLoad
                        var result: IoResult = IoNothing
                        // Acts only when the reservation belongs to this load, or when there is no
                        // reservation but an undo copy from an earlier load is still unsettled.
                        if ((reservation == null || reservation.id == id) &&
                            (reservation != null || transaction.lastResult != null)
                        ) {
                            // If nothing has been written and nothing is busy, releasing the
                            // reservation is enough; otherwise applyWrite finishes the write with
                            // commit false.
                            if (transaction.lastResult == null && !transaction.busy) {
                                if (reservation != null) {
                                    transaction.completeLoad(id)
                                    result = WriteSuccess(false)
                                }
                            } else {
                                result = transaction.applyWrite(id, false)
                            }
                        }
                        result
                    } else {
                        null
                    }
                    // Only a IoFailed outcome pauses; IoNothing and WriteSuccess need no extra
                    // handling.
                    if (outcome is IoFailed) pauseAfterLoadIoFailure(outcome.error)
                }
                // Cleared whatever the outcome, so a later load can start.
                pendingLoad = null
                if (load != null) {
                    runOnUiThread {
                        hint(getString(R.string.hint_save_failed), HintPosition.BOTTOM_START, HINT_SAVE_MS)
                        load.callback(LoadResult.FAILED)
                    }
                }
            }
        }
    }

    // Writes the running state into the reserved load slot; null tells the core the load failed.
    private fun acknowledgeLoadBytes(
        state: ByteArray?,
        format: Int,
        coreKey: String,
        sram: ByteArray?,
        screenshot: ByteArray?
    ): ByteArray? {
        // Read before the writer runs, so the failure callback reaches the load that was in flight
        // at the time.
        val pending = pendingLoad
        // Starts true, so a missing writer or an early return inside applyPendingLoad counts as a
        // failure.
        val failed = Ref.BooleanRef().apply { element = true }
        writer?.locked { applyPendingLoad(state, this, pending, sram, failed, format, coreKey, screenshot) }
        if (failed.element) {
            pendingLoad = null
            if (pending != null) {
                runOnUiThread {
                    hint(getString(R.string.hint_save_failed), HintPosition.BOTTOM_START, HINT_SAVE_MS)
                    pending.callback(LoadResult.FAILED)
                }
            }
            return null
        }
        // Any non-null reply lets the core go on with the load; onLoadOk or onCoreReject later
        // commits or rolls back the undo copy.
        return byteArrayOf(1)
    }

    private fun addSplash(layout: FrameLayout) {
        // Without a "splash_path" extra the game starts with no splash.
        val path = intent.getStringExtra("splash_path")
        if (path.isNullOrEmpty()) return
        val bitmap: Bitmap = try {
            // A path outside the app's storage, or a bitmap that fails to decode, leaves the game
            // without a splash instead of failing the launch.
            ownPath(path)?.let { BitmapFactory.decodeFile(it.path) }
        } catch (_: Exception) {
            null
        } ?: return
        val drawable = BitmapDrawable(resources, bitmap)
        // Filtering and anti-aliasing are off, so the scaled splash keeps hard pixel edges.
        drawable.isFilterBitmap = false
        drawable.setAntiAlias(false)
        val view = ImageView(this)
        view.setBackgroundColor(Color.WHITE)
        view.scaleType = ImageView.ScaleType.MATRIX
        // Keep the splash scaled to an integer-fitted rect whenever the view is laid out.
        view.addOnLayoutChangeListener { content, l, t, r, b, ol, ot, or, ob ->
            placeSplash(view, bitmap, content, l, t, r, b, ol, ot, or, ob)
        }
        view.setImageDrawable(drawable)
        layout.addView(
            view,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        )
        splash = view
    }

    private fun adoptSettings() {
        // Turning select_release on or off resets all chord progress, so a select press begun
        // under the old mode cannot finish under the new one.
        val on = settings.selectRelease == "on"
        if (chord.enabled != on) {
            chord.enabled = on
            chord.selectDown = false
            chord.chordDown = false
            chord.chordFired = false
            chord.releasePending = false
            chord.pressed.clear()
        }
        // A keymap that does not parse leaves the current one in place.
        val parsed = CheatUtils.parseKeymap(settings.keymap)
        if (parsed != null) {
            keymap = parsed
            chord.map = parsed
        }
        // Sends all the remaining settings to the core in one configure call.
        pushSettings()
    }

    private fun allowScreenSleep() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Live half of a setting change. Each branch checks the token again and ignores anything
     * unknown, and refreshMarkers runs after every key so the fast-forward marker matches the new
     * state.
     */
    fun applyLive(key: String, value: String) {
        when (key) {
            "keymap" -> applyKeymap(value)
            "overlay" -> applyOverlay(value)
            "rewind" -> applyRewind(value)
            "rumble" -> if (value != "on") cartridgeRumble.stop()
            "fast_forward" -> applyFastForward(value)
            "picture" -> applyPicture(value)
            "run_ahead" -> applyRunAhead(value)
            "fps" -> applyFps(value)
            "select_release" -> {
                // Same chord reset as in adoptSettings.
                val on = value == "on"
                if (chord.enabled != on) {
                    chord.enabled = on
                    chord.selectDown = false
                    chord.chordDown = false
                    chord.chordFired = false
                    chord.releasePending = false
                    chord.pressed.clear()
                }
            }
            "color" -> applyColor(value)
            "scale" -> applyScale(value)
            "turbo" -> applyTurbo(value)
            "frame_blend" -> applyFrameBlend(value)
            "fps_position" -> {
                // Only positions listed by SettingOptions are taken; pollFps then redraws the
                // reading at the new spot.
                val allowed = SettingOptions.tokensFor("fps_position") ?: emptyList()
                if (allowed.contains(value)) {
                    settings = settings.copy(fpsPosition = value)
                    pollFps()
                }
            }
            "motion_sensitivity" -> Unit
        }
        // Runs for every key, including ones that changed nothing.
        refreshMarkers()
    }

    // The intent's language wins; otherwise the system locale decides between Chinese and English.
    private fun applyMenuLanguage() {
        // Reads the system locale rather than the app's, so a locale the app forced earlier does
        // not feed back into the choice.
        val locales = Resources.getSystem().configuration.locales
        val system = if (locales.isEmpty) "" else locales.get(0).language
        var tag = intent.getStringExtra("language")?.trim()?.lowercase(Locale.ROOT) ?: ""
        if (tag.isEmpty()) {
            tag = system.trim().lowercase(Locale.ROOT)
        }
        // Examples: "zh-TW" and "zh_CN" give Chinese; "zhx" and "en-US" give English; no extra
        // together with a Chinese system locale gives Chinese.
        val language = if (tag == "zh" || tag.startsWith("zh-") || tag.startsWith("zh_")) "zh" else "en"
        menuChinese = language == "zh"
        val configuration = Configuration(resources.configuration)
        configuration.setLocale(if (language == "zh") Locale.SIMPLIFIED_CHINESE else Locale.ENGLISH)
        // The configuration is updated before the UI is built, so every getString in the session
        // uses the chosen language.
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }

    /**
     * Starts the power-off. A visible menu is dismissed first, and the fade waits 300 ms for it
     * through shadeWait; otherwise the fade starts at once.
     */
    fun beginPowerOff() {
        poweringOff = true; shadeDark = false
        if (menuOpen && ::menu.isInitialized && menu.visibility == View.VISIBLE) {
            menu.dismiss(); handler.postDelayed(shadeWait, 300L); return
        }
        showPowerOff()
    }

    /**
     * Views stack in the order they are added: game surface at the bottom, then the splash, the
     * fps and hint overlay, the rewind view, and the menu on top. The lateinit menu, hints and
     * rewind exist before readLaunch runs.
     */
    private fun buildUi() {
        val layout = FrameLayout(this)
        contentRoot = layout
        val view = SurfaceView(this)
        view.holder.addCallback(this)
        layout.addView(view, FrameLayout.LayoutParams(-1, -1))
        addSplash(layout)
        hints = FpsOverlayView(this)
        menu = GamepadOverlay(this, this)
        rewind = RewindView(this, rewindHost).also { it.visibility = View.GONE }
        layout.addView(hints, FrameLayout.LayoutParams(-1, -1))
        layout.addView(rewind, FrameLayout.LayoutParams(-1, -1))
        layout.addView(menu, FrameLayout.LayoutParams(-1, -1))
        setContentView(layout)
    }

    /**
     * Undoes a power-off after a failed exit save, removing the fade and its pending steps.
     */
    private fun cancelPowerOff() {
        handler.removeCallbacks(shadeWait); handler.removeCallbacks(shadeDone)
        shade?.let { it.animator.cancel(); contentRoot.removeView(it) }
        shade = null; shadeDark = false
        poweringOff = false
        // menuOpen is cleared first because openMenu returns at once while it is set; the menu is
        // reset and opened again.
        if (menuOpen && ::menu.isInitialized) { menuOpen = false; menu.reset(); openMenu() }
    }

    /**
     * Drops every held key, axis, trigger, rewind latch and select state, then publishes an empty
     * edge so the core sees every button up. Used when the menu opens, on pause and on exit.
     */
    fun clearInput() {
        held.clear(); triggerInput._held.clear(); triggerInput._toggledOn.clear(); axisMask = 0; rewindLatched = false
        chord.fastForwarding = false; chord.upHeld = false; chord.paused = false; chord.latched = false
        chord.extraHeld.clear(); handler.removeCallbacks(endPulse); publishInput(ChordEdge(false, false, false, false))
    }

    /**
     * Last start step once the core runs. It restores per-game values from the session changes or
     * launch extras, pushes cheats and settings, marks the session running and writes a note, then
     * either starts play or stays paused.
     */
    private fun completeRunning() {
        // The last recorded change wins over the launch extra, which wins over 0.
        val solarChange = changes.settings.lastOrNull { it.name == "solar_level" }
        solarLevel = SettingValues.parseLevel(solarChange?.value)
            ?: SettingValues.parseLevel(intent.getStringExtra("setting_solar_level")) ?: 0
        Native.setSolarLevel(solarLevel)
        logSolar()
        val motionChange = changes.settings.lastOrNull { it.name == "motion_source" }
        // A value not in SensorModes.SENSOR_MODES is skipped at each step.
        motionSource = motionChange?.value?.takeIf { it in SensorModes.SENSOR_MODES }
            ?: intent.getStringExtra("setting_motion_source")?.takeIf { it in SensorModes.SENSOR_MODES }
            ?: "auto"
        val rtcChange = changes.settings.lastOrNull { it.name == "rtc_offset" }
        // Same order of precedence for the RTC offset; an invalid text gives 0.
        val offset = OffsetText.validateOffset(rtcChange?.value ?: intent.getStringExtra("setting_rtc_offset"))
        rtcOffsetHours = offset?.toInt() ?: 0
        // Only RTC games receive the offset.
        if (Native.isRtcGame()) Native.setRtcOffsetHours(rtcOffsetHours)
        pushCheats()
        adoptSettings()
        emuRunning = true
        writeSessionQuiet()
        Log.i("EMU", "running resume=${EmuHelpers.skipReasonName(skip)} session=$sessionId picture=${settings.picture} " +
                "color=${settings.color} scale=${settings.scale} turbo=${settings.turbo} ff=${settings.fastForward} " +
                "rewind=${settings.rewind} cheats=${cheats.entries.size}")
        showResumeHint()
        releaseSplash()
        // Play starts only when the activity is in front with no menu. Otherwise it stays paused,
        // and a resume capture is taken at once so the save directory holds a current state.
        if (resumedActivity && !menuOpen) {
            resumePlay()
        } else {
            pausePlay(); requestAndWait(1); writeSessionQuiet()
        }
    }

    private fun powerOffIfAlive() {
        if (!destroyed) beginPowerOff()
    }

    /** Runs off the main thread: captures the running state, writes the note on the writer thread and reports back. */
    private fun saveBeforeExit(saves: JournalStore?, writer: SaveWriter?, note: SessionNote) {
        val ok = try {
            if (saves == null || writer == null) error("没有存档目录或写盘线程")
            // A resume capture is needed only while the core runs, and anything but SUCCESS aborts
            // the exit.
            if (emuRunning && requestAndWait(1) != CaptureResult.SUCCESS) error("续玩存档失败或超时")
            val future = CompletableFuture<Unit>()
            // The note is written on the writer thread so it cannot interleave with other
            // save-file writes.
            writer.handler.post {
                try {
                    saves.writeSession(note)
                    future.complete(Unit)
                } catch (e: Throwable) {
                    future.completeExceptionally(e)
                }
            }
            // Waits at most 3 seconds; a timeout or a write error counts as a failed exit save.
            future.get(3000L, TimeUnit.MILLISECONDS)
            true
        } catch (e1: Exception) { Log.e("EMU", "exit save", e1); false }
        // The outcome goes to the main thread, where confirmExit2 either finishes or restores
        // play.
        runOnUiThread { confirmExit2(this, ok) }
    }

    /**
     * Called when the fade completes or is skipped; finishing still waits for the exit save.
     */
    private fun darkened() {
        shadeDark = true
        Log.i("EMU", "exit_dark at_ns=${System.nanoTime()}")
        finishWhenDark()
    }

    private fun decodeContainer(bytes: ByteArray) = StateContainer.readSafely(bytes)

    private fun deleteSlotFiles(slot: SaveSlot) {
        val saves = saves ?: return
        // Does nothing without a journal store. The slot's pending journal is settled before its
        // file is deleted, so a later recovery cannot bring the file back.
        saves.recoverBeforeRead(slot)
        saves.fileFor(slot.fileName).delete()
    }

    /**
     * Folds the core's failure reason into the set of exit details. Example: "description_version"
     * becomes "description_invalid", "slots_need_special" becomes "not_in_scope", and null or any
     * unknown reason becomes "core".
     */
    private fun describedDetail(reason: String?): String = when (reason) {
        "description_incomplete", "description_invalid", "description_version", "description_fields" -> "description_invalid"
        "unknown_platform" -> "unknown_platform"
        "not_in_scope", "slots_need_special" -> "not_in_scope"
        "rom_unreadable" -> "rom_unreadable"
        "core_not_candidate" -> "core_not_candidate"
        "internal_platform" -> "internal_platform"
        else -> "core"
    }

    /**
     * The callback is read before dropNameField clears it. Commit hands back the edited text and
     * cancel hands back nameOriginal, after the cue for the choice plays.
     */
    private fun dismissNameField(commit: Boolean) {
        val field = nameField ?: return
        val callback = nameDone
        val text = if (commit) field.text.toString() else nameOriginal
        dropNameField()
        cue(if (commit) Cue.CONFIRM else Cue.BACK)
        callback?.invoke(text)
    }

    /**
     * Routes each key in a fixed order: power-off, exit, name field, system keys, mode button,
     * back, menu, then play. Keys that reach play are consumed even when the core ignores them.
     */
    private fun dispatchPlayKey(event: KeyEvent): Boolean {
        if (poweringOff) {
            // During power-off, any fresh press skips the fade, and every key is consumed.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) skipPowerOff()
            return true
        }
        if (exiting) return true
        // While a name is being edited, every key except the mode button goes to nameKey.
        if (nameField != null && event.keyCode != KeyEvent.KEYCODE_BUTTON_MODE) return nameKey(event)
        val kc = event.keyCode
        // Keys that are neither back nor play keys go to the platform, volume keys among them.
        if (kc != KeyEvent.KEYCODE_BACK && !isPlayKey(kc)) return passSystemKey(event)
        val down = event.action == KeyEvent.ACTION_DOWN
        val fresh = down && event.repeatCount == 0
        // Fallback events are consumed without acting, so a key the system re-sent in another form
        // does not act twice.
        val system = (event.flags and KeyEvent.FLAG_FALLBACK) != 0
        if (kc == KeyEvent.KEYCODE_BUTTON_MODE) {
            if (fresh && !system && emuRunning && !done) {
                if (menuOpen) {
                    if (nameField != null) dismissNameField(true)
                    menu.cancelTick()
                    // A back press is skipped only when an earlier one was consumed while a
                    // question is asked. Otherwise the panels get back from the top down, and the
                    // menu closes if none of them handles it.
                    if (!menu.backConsumed || !menu.asking) {
                        if (menu.asking) menu.playCue(Cue.BACK)
                        // the topmost panel gets the first chance to handle back
                        menu.backConsumed = menu.items.reversed().any { it.onBack() }
                        if (!menu.backConsumed) menu.dismiss()
                    }
                } else { Native.rewindMenu(); openMenu() }
            }
            return true
        }
        // Back works as B inside the menu; during play it goes to onRcWhilePlaying.
        if (kc == KeyEvent.KEYCODE_BACK) {
            if (fresh && !system) if (menuOpen) menu.handleKeyInput(KeyEvent.KEYCODE_BUTTON_B, false)
                else onRcWhilePlaying()
            return true
        }
        if (menuOpen) {
            // Only key-downs reach the menu, with repeats flagged so lists can scroll.
            if (event.action == KeyEvent.ACTION_DOWN) menu.handleKeyInput(event.keyCode, event.repeatCount > 0)
            return true
        }
        if (emuRunning && !done) {
            // The rewind view gets every key while previewing, and key-ups at all times, so it
            // always sees the release of a press it saw.
            if (::rewind.isInitialized && (rewind.previewing || !down)) {
                rewind.onKey(kc, down, fresh, event.eventTime)
            }
            if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                Log.i("EMU", "[run-ahead-input-54] key=$kc action=${event.action} repeat=${event.repeatCount} " +
                        "event_uptime_ms=${event.eventTime} read_ns=${System.nanoTime()}")
            if (kc == KeyEvent.KEYCODE_BUTTON_SELECT) {
                if (fresh) {
                    // Asks whether rewind would hold input, counting select as held.
                    val rew = rewindBlocksInput(true)
                    chord.fastForwarding = true; chord.paused = false
                    val label = chord.map.labelFor(KeyEvent.KEYCODE_BUTTON_SELECT, false)
                    // Three outcomes. A blocking rewind chord sends nothing unless select is
                    // mapped to rewind. Select pressed while quickSaveHeld only records a pause,
                    // when no other key or direction is held. Otherwise the hotkey for select's
                    // label fires, and upHeld follows whether that label is "select".
                    val edges = if (rew && label != "rewind") {
                        chord.upHeld = false; ChordEdge(false, false, false, false)
                    } else if (label == "select" && chord.quickSaveHeld) {
                        chord.paused = chord.extraHeld.isEmpty() && axisMask == 0; ChordEdge(false, false, false, false)
                    } else {
                        chord.upHeld = label == "select"
                        val e = chord.hotkeyFor(label, rew)
                        ChordEdge(e.quickSave, e.quickLoad, e.fastForwardToggled, chord.upHeld)
                    }
                    noteRewindChord(event.eventTime); publishInput(edges)
                } else if (!down) {
                    val rew = rewindBlocksInput()
                    val resume = chord.fastForwarding && chord.paused && !rew
                    chord.fastForwarding = false; chord.paused = false
                    if (resume) chord.upHeld = true
                    val edges = ChordEdge(false, false, false, resume)
                    noteRewindChord(event.eventTime); publishInput(edges)
                }
                return true
            }
            if (kc == KeyEvent.KEYCODE_BUTTON_L2 || kc == KeyEvent.KEYCODE_BUTTON_R2) {
                // updateKey returns null when nothing changed, so repeats of a held trigger key
                // are ignored.
                triggerInput.updateKey(kc, down, triggerInput._held)?.let {
                    mappedKey(kc, it, it, event.eventTime)
                }
                return true
            }
            mappedKey(kc, down, fresh, event.eventTime)
            return true
        }
        // Before the core runs, or after done, gamepad keys are swallowed and other keys go to the
        // platform.
        return eatGamepad(event)
    }

    /**
     * Returns at once without a field. Otherwise it removes field and pad, hides the soft keyboard
     * and gives focus back to the menu, so the menu's key handling resumes.
     */
    private fun dropNameField() {
        val field = nameField ?: return
        nameField = null; nameDone = null
        namePad?.let { contentRoot.removeView(it) }; namePad = null
        if (::menu.isInitialized) menu.cancelTick()
        (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(field.windowToken, 0)
        if (::contentRoot.isInitialized) contentRoot.removeView(field)
        if (::menu.isInitialized) menu.apply { isFocusableInTouchMode = true; requestFocus() }
    }

    private fun eatGamepad(event: KeyEvent): Boolean = if (isPlayKey(event.keyCode)) true else passSystemKey(event)

    // Name field key handling: the mode button goes to the activity, play keys keep driving the game.
    private fun onNameFieldKey(event: KeyEvent): Boolean =
        if (event.keyCode == KeyEvent.KEYCODE_BUTTON_MODE) dispatchKeyEvent(event)
        else if (isPlayKey(event.keyCode)) nameKey(event) else false

    private fun cancelNameField() {
        dismissNameField(false)
    }

    /**
     * Only the Done action closes the field, and it commits the text.
     */
    private fun onNameFieldAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId != EditorInfo.IME_ACTION_DONE) {
            return false
        }
        dismissNameField(true)
        return true
    }

    /**
     * The name pad borrows the menu's focus colour.
     */
    private fun nameFieldAccent(): Int = menu.focusAccent

    private fun hideNameKeyboard(field: KeyAwareEditText) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(field.windowToken, 0)
    }

    private fun closeNameField(save: Boolean) {
        dismissNameField(save)
    }

    // Only raises the keyboard if the field is still the active one.
    private fun showNameKeyboard(field: KeyAwareEditText) {
        if (nameField !== field) {
            return
        }
        field.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * endPulse ends the select pulse and publishes an empty edge, so the next input sample is
     * built with the pulse off.
     */
    private fun releasePulse() {
        chord.pulseActive = false
        publishInput(ChordEdge(false, false, false, false))
    }

    private fun fpsTick() {
        pollFps()
    }

    /**
     * Ends the session once; later calls return because done is already set. The caller gets
     * RESULT_OK with exit_reason "load_failed" and the reason as exit_detail.
     */
    fun finishLoadFailed(reason: String) {
        if (done) {
            return
        }
        done = true
        Log.i("EMU", "load_failed $reason")
        setResult(Activity.RESULT_OK, resultIntent("load_failed", reason))
        finish()
    }

    /**
     * Commits (true) or rolls back (false) the load reservation with this id. Without a manager it
     * reports IoSkipped; an I/O failure also pauses play and opens the menu.
     */
    private fun finishLoadRequest(id: Long, commit: Boolean): IoResult {
        val transaction = this.transaction ?: return IoSkipped
        val result = transaction.applyWrite(id, commit)
        if (result is IoFailed) {
            pauseAfterLoadIoFailure(result.error)
        }
        return result
    }

    /**
     * Commits a load whose undo copy was left unsettled. Returns false when that commit fails, and
     * resumePlay, closeMenu, loadSlot, saveSlot and restartGame then stop instead of running on
     * top of an unsettled slot.
     */
    private fun finishUnfinishedLoad(): Boolean {
        val transaction = this.transaction ?: return true
        var finished = true
        val keep = transaction.lastResult
        if (keep != null) {
            val result: IoResult = try {
                transaction.directory.commitLoad(keep)
                transaction.lastResult = null
                transaction.busy = false
                WriteSuccess(keep)
            } catch (e: Exception) {
                IoFailed(keep, e)
            }
            // Only a failed commit reaches this branch, since the result here is either
            // WriteSuccess or IoFailed.
            if (result !is WriteSuccess && result != IoNothing) {
                if (result is IoFailed) {
                    pauseAfterLoadIoFailure(result.error)
                }
                finished = false
            }
        }
        return finished
    }

    /**
     * Finishes once both the exit save and the fade are done, whichever ends last; isFinishing
     * limits it to one finish call.
     */
    private fun finishWhenDark() {
        if (exitSaved && shadeDark && !isFinishing) {
            Log.i("EMU", "exit_finish at_ns=${System.nanoTime()}")
            finish()
        }
    }

    // Writes SRAM only when it differs from the last written copy; a blank (all 0xFF) buffer
    // or a copy that only grew by blank bytes does not count as a change.
    private fun flushSram(sample: ByteArray) {
        val watcher = this.watcher ?: return
        val saves = this.saves ?: return
        val last = watcher.valueBytes
        val blank = 0xFF.toByte()
        // Example: with last [1, 2], the sample [1, 2, FF, FF] is no change but [1, 2, FF, 00] is
        // a change; with no last copy, an all-FF sample is no change.
        val changed = if (last == null) {
            sample.any { it != blank }
        } else if (!sample.contentEquals(last)) {
            !(sample.size > last.size &&
                sample.copyOfRange(0, last.size).contentEquals(last) &&
                sample.copyOfRange(last.size, sample.size).all { it == blank })
        } else {
            false
        }
        val snapshot = if (changed) sample.copyOf() else null
        if (snapshot == null) {
            return
        }
        // Written through the journal's atomic write; the watcher keeps its own copy, so later
        // edits to the sample array do not change it.
        saves.writeAtomic(saves.fileFor("srm"), snapshot, null)
        watcher.valueBytes = snapshot.copyOf()
    }

    /**
     * Core reply for a save capture (opcode 2). The write runs on the writer thread through
     * applyPendingSave, wrote is read after submit returns, and the save callback or quick-save
     * hint then runs on the main thread.
     */
    private fun handleQuickSave(state: ByteArray?, version: Int, tag: String, sram: ByteArray?, extra: ByteArray?): ByteArray? {
        val pending = pendingSave
        val wrote = Ref.BooleanRef()
        writer?.submit { applyPendingSave(this, state, sram, pending, wrote, version, tag, extra) }
        // Cleared whether or not the write worked, so the next save can start.
        if (pending != null) {
            pendingSave = null
        }
        val saved = wrote.element
        runOnUiThread { quickSave(pending, saved, this) }
        // The core expects no bytes back for a save.
        return null
    }

    /**
     * Takes a history preview on the writer thread. If the operation would overwrite entries the
     * history keeps, the menu asks, listing them, and onProceed or onCancel runs from the answer;
     * with no losses, onProceed runs at once.
     */
    private fun historyAction(
        preview: () -> HistoryRetention?,
        onCancel: () -> Unit,
        onFailed: () -> Unit = {
            hint(getString(R.string.hint_save_failed), HintPosition.BOTTOM_START, 1500L)
        },
        onProceed: (HistoryRetention?) -> Unit,
    ) {
        var found: HistoryRetention? = null
        try {
            writer?.submit { found = preview() }
        } catch (e: Exception) {
            // Only an exception thrown out of submit itself reaches this catch; no question is
            // shown.
            Log.e("EMU", "history preview", e)
            onFailed()
            return
        }
        val current = found
        if (current != null && current.losses.isNotEmpty()) {
            // The question needs the menu on screen. A running game opens it normally; otherwise,
            // as for the startup backup, the menu is revealed without a running core and the
            // splash is dropped.
            if (!menuOpen) {
                if (emuRunning) {
                    openMenu()
                } else {
                    menuOpen = true
                    if (epoch != 0L) {
                        pausePlay()
                    }
                    menu.reveal()
                    releaseSplash()
                }
            }
            historyBusy = true
            val title = getString(R.string.history_title)
            val source = current.operation
            // Labels each loss by the operation: "quick", an operation starting with "load:", or
            // anything else as a backup.
            val kind = if (source == "quick") {
                getString(R.string.history_quick)
            } else if (source.startsWith("load:")) {
                getString(R.string.history_undo)
            } else {
                getString(R.string.history_backup)
            }
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
                .withZone(ZoneId.systemDefault())
            // The first option is a heading. Each loss follows as kind, local time as "yyyy-MM-dd
            // HH:mm" when known, and name, joined by a middle dot.
            val options = listOf(getString(R.string.history_lost)) + current.losses.map { entry ->
                val time = entry.writtenAt
                listOfNotNull(
                    kind,
                    if (time != null) formatter.format(Instant.ofEpochMilli(time.toLong())) else null,
                    entry.name
                ).joinToString(" \u00b7 ")
            }
            val replace = getString(R.string.history_replace)
            val cancel = {
                historyBusy = false
                onCancel()
            }
            val proceed = {
                historyBusy = false
                onProceed(current)
            }
            // pendingChoice keeps both paths, so the menu can cancel the question as well as
            // proceed with it.
            menu.showChoice(title, options, replace, false, proceed)
            menu.pendingChoice = ChoiceRequest(title, options, replace, proceed, cancel)
            return
        }
        onProceed(current)
    }

    /**
     * A key belongs to play if it is a gamepad button, lies in the D-pad range, or is mapped on
     * either key map layer; only such keys are kept from the platform.
     */
    private fun isPlayKey(keyCode: Int): Boolean =
        KeyEvent.isGamepadButton(keyCode) ||
            keyCode in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_CENTER ||
            keymap.labelFor(keyCode, false) != null ||
            keymap.labelFor(keyCode, true) != null

    private fun isVolumeKey(keyCode: Int): Boolean =
        keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
            keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
            keyCode == KeyEvent.KEYCODE_VOLUME_MUTE

    private fun keepScreenOn() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Core reply for a load capture (opcodes 3 and 5). applyCapturedLoad, run on the writer
     * thread, keeps the captured running state as the undo copy, and the returned bytes are the
     * slot state for the core, or null.
     */
    private fun loadCaptured(kind: SaveSlot, state: ByteArray?, version: Int, tag: String, sram: ByteArray?, extra: ByteArray?): ByteArray? {
        val loaded = Ref.BooleanRef()
        val failed = Ref.BooleanRef()
        val result = Ref.ObjectRef<ByteArray?>()
        // The refs land as missing, empty and ready, so failed means the slot had no file and
        // loaded means it was empty or not usable.
        writer?.submit {
            applyCapturedLoad(state, sram, kind, version, tag, extra, failed, loaded, result)
        }
        // Only the quick slot gets a hint here: no file gives "quick empty", and an empty or
        // unusable file gives "quick unreadable".
        if (kind == SaveSlot.QUICK) {
            if (failed.element) {
                runOnUiThread { hintQuickEmpty() }
            } else if (loaded.element) {
                runOnUiThread { hintQuickUnreadable() }
            }
        }
        return result.element
    }

    /** Applies a captured running state to the pending slot load and reports how it went. */
    private fun applyCapturedLoad(
        state: ByteArray?,
        sram: ByteArray?,
        slot: SaveSlot,
        frame: Int,
        title: String?,
        thumbnail: ByteArray?,
        missing: Ref.BooleanRef,
        empty: Ref.BooleanRef,
        ready: Ref.ObjectRef<ByteArray?>,
    ) {
        val transaction = transaction ?: return
        // Without a running state there is nothing to keep as undo, so the load does not go ahead.
        if (state == null || state.isEmpty()) return
        // SRAM is flushed before the undo copy, so both describe the same moment.
        if (sram != null) flushSram(sram)
        // Takes the menu's load epoch, then the manager's reservation, and for a quick load the
        // core started on its own, a fresh reservation.
        val epoch = pendingLoad?.epoch ?: transaction.getPendingLoadId() ?: try {
            transaction.beginLoad(slot, null)
        } catch (e: IllegalArgumentException) {
            return
        }
        val image = stateImage(state, frame, title, thumbnail)
        val container = StateContainer.encode(image)
        val store = transaction.directory
        val capture = transaction.pendingLoad
        val outcome = run resolve@{
            // A reservation that is gone or belongs to another load leaves everything as it is.
            if (capture == null || capture.id != epoch) return@resolve CaptureIdle
            val target = capture.kind
            val current = try {
                store.readKind(target)
            } catch (e: Exception) {
                transaction.completeLoad(epoch)
                return@resolve FailedState(e)
            }
            if (current == null) {
                transaction.completeLoad(epoch)
                return@resolve CaptureMissing
            }
            if (current.isEmpty()) {
                transaction.completeLoad(epoch)
                return@resolve CaptureEmpty
            }
            try {
                // The running state is written as the undo copy before the slot is decoded, so the
                // load can still be rolled back if the core refuses it.
                store.writeUndoPending(target, container, capture.approved)
                when (val decoded = transaction.decoder(current)) {
                    is DecodeEmpty, is OkStateImage2 -> {
                        // An empty decode or the other image form releases the undo copy with
                        // commitLoad(false) and reports empty.
                        store.commitLoad(false)
                        transaction.completeLoad(epoch)
                        CaptureEmpty
                    }
                    is OkStateImage -> {
                        // States that the manager's verifier refuses for their core id and version
                        // are treated as empty.
                        if (!transaction.verifier(decoded.image.coreId, decoded.image.stateVersion)) {
                            store.commitLoad(false)
                            transaction.completeLoad(epoch)
                            return@resolve CaptureEmpty
                        }
                        // busy marks the undo copy as waiting for the core's verdict in onLoadOk
                        // or onCoreReject.
                        transaction.busy = true
                        ReadyBytes(decoded.image.state.copyOf())
                    }
                }
            } catch (e: Exception) {
                // The rollback is best effort; the first error is the one reported.
                try {
                    store.commitLoad(false)
                } catch (ignored: Exception) {
                }
                transaction.completeLoad(epoch)
                FailedState(e)
            }
        }
        // Every outcome except ready clears pendingLoad while it still belongs to this epoch, so a
        // newer load is left alone.
        when (outcome) {
            is CaptureMissing -> {
                missing.element = true
                val pending = pendingLoad
                if (pending != null && pending.epoch == epoch) pendingLoad = null
            }
            is CaptureEmpty -> {
                empty.element = true
                val pending = pendingLoad
                if (pending != null && pending.epoch == epoch) pendingLoad = null
            }
            is ReadyBytes -> ready.element = outcome.state
            is FailedState, CaptureIdle -> {
                val pending = pendingLoad
                if (pending != null && pending.epoch == epoch) pendingLoad = null
            }
        }
    }

    fun hintQuickEmpty() {
        hint(getString(R.string.hint_quick_empty), HintPosition.BOTTOM_START, 1500L)
    }

    fun hintQuickUnreadable() {
        hint(getString(R.string.hint_quick_unreadable), HintPosition.BOTTOM_START, 1500L)
    }

    /** Replaces the cheat list with the one read from [path]; an unreadable file leaves it empty. */
    private fun loadCheats(path: String?) {
        cheats = CheatStore()
        if (path == null || path.isEmpty()) return
        try {
            // Reads at most 1 MiB (1048576 bytes); oversize, I/O, memory and parse-depth failures
            // all leave the table empty.
            val bytes = FileInputStream(File(path)).use { readLimited(it, 1048576) }
            val text = String(bytes, Charsets.UTF_8)
            val store = cheats
            // A table that does not parse also leaves the store empty.
            val list = EmuHelpers.parseTable(text) ?: return
            store.entries = list
        } catch (e: Exception) {
        } catch (e: OutOfMemoryError) {
        } catch (e: StackOverflowError) {
        }
    }

    private fun loadRequestedState(bytes: ByteArray) {
        Native.loadState(bytes)
    }

    /** Loads the custom roster from [path]; any failure leaves the book cleared. */
    private fun loadRoster(path: String?) {
        // Cleared first, so a failed read never leaves an older roster behind.
        customBook.parseRoster(null)
        if (path == null || path.isEmpty()) return
        try {
            val bytes = FileInputStream(File(path)).use { readLimited(it, 1048576) }
            customBook.parseRoster(String(bytes, Charsets.UTF_8))
            return
        } catch (e: Exception) {
        } catch (e: OutOfMemoryError) {
        } catch (e: StackOverflowError) {
        }
        customBook.parseRoster(null)
    }

    /** Apply a result-mapped state-load message. */
    private fun loadRuntimeStateResult(res: LoadResult) {
        // A successful load also closes the menu.
        if (res == LoadResult.LOADED) closeMenu()
        val msg = getString(
            when (res.ordinal) {
                0 -> R.string.hint_loaded_quick
                1 -> R.string.hint_quick_unreadable
                else -> R.string.hint_quick_empty
            },
        )
        hint(msg, HintPosition.BOTTOM_START, 1500L)
    }

    /**
     * Sends the shader names and their sources in the same order. Two names read files with other
     * names; the rest read "<name>.glsl", so "dot" reads "shaders/dot.glsl". A missing asset sends
     * an empty source for that name.
     */
    private fun loadShaders() {
        val names = arrayOf("lcd3x", "retro-v2", "lcd-grid-v2", "dot", "pixellate", "gba-color")
        val sources = arrayOfNulls<String>(names.size)
        names.forEachIndexed { i, n ->
            val file = when (n) {
                "retro-v2" -> "pm-retro-lcd.glsl"
                "lcd-grid-v2" -> "pm-lcd-grid.glsl"
                else -> "$n.glsl"
            }
            sources[i] = try {
                assets.open("shaders/$file").use { it.readBytes().toString(Charsets.UTF_8) }
            } catch (e: Exception) {
                Log.e("EMU", "shader $n", e)
                ""
            }
        }
        Native.setShaders(names, sources)
    }

    /** Read one slot into a holder. */
    private fun readSlotInto(
        holder: Ref.ObjectRef<app.lorbetix.LoadResult?>,
        preserve: SaveSlotManager,
        target: SaveSlot,
    ) {
        holder.element = preserve.loadSlot(target)
    }

    /** The saved state of a slot that is ready. */
    private fun slotState(status: app.lorbetix.LoadResult): HistoryRetention =
        (status as ReadyState).retention

    // Completion that does nothing.
    private fun unitResult() {}

    /** Begin the slot load, then hand the state bytes to the runtime. */
    private fun loadSlotWithBytes(
        preserve: SaveSlotManager,
        target: SaveSlot,
        completion: (LoadResult) -> Unit,
        runtimeBytes: ByteArray,
        stateKey: HistoryRetention?,
    ) {
        val epoch = try {
            // A refused reservation throws IllegalArgumentException, and the load fails at once.
            preserve.beginLoad(target, stateKey)
        } catch (e: IllegalArgumentException) {
            completion(LoadResult.FAILED)
            return
        }
        // pendingLoad is set before the bytes reach the core, so the core's callbacks and replies
        // find this load.
        pendingLoad = GroupSummary(epoch, target, completion)
        // When the core is not running the bytes are not sent, and both the reservation and
        // pendingLoad are released.
        if (!loadRuntimeBytes(runtimeBytes)) {
            preserve.completeLoad(epoch)
            pendingLoad = null
            completion(LoadResult.FAILED)
        }
    }

    private fun logSolar() {
        Log.i("EMU", "solar_cartridge identified=${solarAvailable()} light_sensor=$hasLightSensor source=manual level=$solarLevel")
    }

    /**
     * Records one play key and publishes its edge. Only a fresh press can fire a hotkey; its label
     * comes from the select layer of the key map while select is held, and from the normal layer
     * otherwise.
     */
    private fun mappedKey(keyCode: Int, down: Boolean, ff: Boolean, eventTime: Long = SystemClock.uptimeMillis()) {
        val hk = if (down && ff) {
            val swallowedByFf = rewindBlocksInput(axis = keyCode)
            // Pressing another key while select is held clears fastForwardTap.
            if (chord.fastForwarding) chord.fastForwardTap = false
            chord.extraHeld.add(keyCode)
            chord.hotkeyFor(chord.map.labelFor(keyCode, chord.fastForwarding), swallowedByFf)
        } else ChordEdge(false, false, false, false)
        // Key-ups leave the select chord's key set even when they had no matching press.
        if (!down) chord.extraHeld.remove(keyCode)

        if (down) held.add(keyCode) else held.remove(keyCode)
        noteRewindChord(eventTime)
        publishInput(hk)
    }

    private fun nameKey(event: KeyEvent): Boolean {
        val kc = event.keyCode
        val down = event.action == KeyEvent.ACTION_DOWN
        val first = down && event.repeatCount == 0
        val fallback = event.flags and KeyEvent.FLAG_FALLBACK != 0
        // First presses and D-pad keys (repeats included) go to the name pad first.
        if (down && !fallback && (first || kc in 19..22)) {
            namePad?.let { if (it.handleKey(kc)) return true }
        }
        // Keys that close the name field, on the first press only.
        if (first && !fallback) {
            when (kc) {
                KeyEvent.KEYCODE_BACK -> { dismissNameField(false); return true }
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_NUMPAD_ENTER,
                KeyEvent.KEYCODE_BUTTON_A -> { dismissNameField(true); return true }
                KeyEvent.KEYCODE_BUTTON_B -> { dismissNameField(false); return true }
            }
        }
        // Remaining back and play keys are swallowed, so they never reach the game behind the
        // editor.
        if (kc == KeyEvent.KEYCODE_BACK || isPlayKey(kc)) return true
        return passSystemKey(event)
    }

    /** Turns horizontal stick and hat motion into D-pad edges for the rewind preview. */
    private fun notePreviewAxis(e: MotionEvent) {
        if (!::rewind.isInitialized) return
        val rx = e.getAxisValue(MotionEvent.AXIS_HAT_X) + e.getAxisValue(MotionEvent.AXIS_X)
        val want = when {
            rx < -0.5f -> KeyEvent.KEYCODE_DPAD_LEFT
            rx > 0.5f -> KeyEvent.KEYCODE_DPAD_RIGHT
            else -> 0
        }
        val previewing = rewind.previewing
        // Example: previewing with flag true, the stick moves to -0.8, so LEFT is pressed and
        // stored; back at centre, LEFT is released and flag is set again. A direction first seen
        // outside the preview clears flag, so it presses nothing until the stick has centred.
        val last = previewAxis.value
        // A new direction only presses while previewing and after the stick went back to centre.
        val (dpadUp, dpadDown) = if (want == last) {
            Pair(0, 0)
        } else {
            val press = if (want != 0 && previewing && previewAxis.flag) want else 0
            previewAxis.value = want
            if (want == 0) {
                previewAxis.flag = true
            } else if (!previewing || !previewAxis.flag) {
                previewAxis.flag = false
            }
            Pair(last, press)
        }
        if (dpadUp != 0) rewind.onKey(dpadUp, false, false, e.eventTime)
        if (dpadDown != 0) rewind.onKey(dpadDown, true, true, e.eventTime)
    }

    /** Presses the core's rewind when the chord goes down in play, and releases it when it goes up. */
    private fun noteRewindChord(eventTime: Long) {
        if (!::rewind.isInitialized) return
        // Rewind only presses while enabled, running, outside the menu and not done.
        val active = settings.rewind == "on" && emuRunning && !menuOpen && !done
        val gestureFree = active && !rewind.gestureOpen
        val chordHeld = chord.isRewindHeld(held, axisMask)
        // pressed and released are edges against chord.chordDown, so holding the chord presses the
        // core only once.
        val pressed = chordHeld && !chord.chordDown
        val released = !chordHeld && chord.chordDown
        chord.chordDown = chordHeld
        if (pressed && gestureFree) chord.rewindTap = false
        if (pressed && active && !rewind.gestureOpen) {
            Native.rewindPress(eventTime)
            rewind.jitter.reversed = false
            // Shows the rewind view for at least 500 ms and asks it to draw.
            val deadline = SystemClock.uptimeMillis() + 500L
            rewind.gestureEndTime = deadline
            rewind.hideDeadline = deadline
            if (rewind.visibility != View.VISIBLE) rewind.visibility = View.VISIBLE
            rewind.requestFrame()
            rewindLatched = true
            val hints = hints
            // Any on-screen hint is cleared so it does not overlap the rewind view.
            if (hints != null && hints.showing.isNotEmpty()) {
                hints.showing = ""
                hints.requestFrame()
            }
            return
        }
        // The release is sent whenever a press was latched, even if rewind has become inactive
        // since.
        if (released && rewindLatched) {
            Native.rewindRelease(eventTime)
            rewindLatched = false
        }
    }

    /**
     * Writes an SRAM sample to the journal once it is unchanged across two observations and
     * differs from the last saved copy; growth that only appends 0xFF bytes is not a change.
     */
    private fun observeSram(sample: ByteArray) {
        val watcher = watcher ?: return
        val saves = saves ?: return
        val previous = watcher.keyBytes
        watcher.keyBytes = sample.copyOf()
        // The first sample only primes keyBytes; a write needs the same bytes twice in a row.
        // Example: samples A, A write A once; then A, B, B write B after the second B.
        val pending = if (previous != null && previous.contentEquals(sample)) {
            val saved = watcher.valueBytes
            val changed = if (saved == null) {
                sample.any { it != (-1).toByte() }
            } else if (sample.contentEquals(saved)) {
                false
            } else if (sample.size > saved.size && sample.copyOfRange(0, saved.size).contentEquals(saved)) {
                sample.copyOfRange(saved.size, sample.size).any { it != (-1).toByte() }
            } else {
                true
            }
            if (changed) sample.copyOf() else null
        } else {
            null
        }
        if (pending == null) return
        saves.writeAtomic(saves.fileFor("srm"), pending, null)
        watcher.valueBytes = pending.copyOf()
    }

    /**
     * Freezes play time before ending the session with exit detail "core".
     */
    fun stopOnCoreFatal() {
        clock.pause(SystemClock.elapsedRealtime())
        finishLoadFailed("core")
    }

    // Completes onCoreReject for a load request or, without one, for the quick slot.
    private fun reportRejected(load: GroupSummary?, rejected: Boolean) {
        if (load != null) {
            load.callback(if (rejected) LoadResult.REJECTED else LoadResult.FAILED)
        } else if (rejected) {
            rejectedSlots.add(SaveSlot.QUICK)
            hint(getString(R.string.hint_quick_unreadable), HintPosition.BOTTOM_START, 1500L)
        }
    }

    // Background part of onCreate: locks and repairs the save directory, then starts the core.
    private fun openSaves(saves: JournalStore) {
        try {
            // The lock is held until closeWriter. Failing to take it, or to recover leftover temp
            // files, ends the launch as "save_dir_unwritable".
            saveActivityLease = SyncActivityLocks.acquireSaveLock(saves.directory, saves.base)
            // readLaunch normally made the manager already; it is created here only if missing.
            var saveSlots = transaction
            if (saveSlots == null) {
                saveSlots = SaveSlotManager(saves)
                transaction = saveSlots
            }
            saveSlots.recoverTempFiles()
        } catch (e: Exception) {
            Log.e("EMU", "save dir", e)
            runOnUiThread {
                if (!destroyed) finishLoadFailed("save_dir_unwritable")
            }
            return
        }
        // A note with the same session id makes onSavesReady skip the startup backup; an
        // unreadable note counts as a different session.
        val sameSession = try {
            saves.readSession()?.sessionId == sessionId
        } catch (ignored: Exception) {
            false
        }
        runOnUiThread { onSavesReady(this, sameSession, saves) }
    }

    // Stops the save writer thread, then releases the backup recorder and the save lock.
    private fun closeWriter(writer: SaveWriter?) {
        try {
            if (writer != null) {
                val thread = writer.thread
                // quitSafely lets writes already queued run before the thread ends, and join waits
                // for them.
                thread.quitSafely()
                thread.join()
            }
        } finally {
            // The nested finally blocks close the backup recorder and then the save lock even when
            // an earlier step throws.
            try {
                backupRecorder?.close()
            } finally {
                saveActivityLease?.close()
                saveActivityLease = null
            }
        }
    }

    /**
     * Writer-thread half of a resume capture (opcode 1). The state goes to the resume slot, and
     * the waiting capture is signalled with the outcome; an empty SRAM buffer is passed as null,
     * so flushSram is skipped.
     */
    private fun storeResume(payload: ByteArray, size: Int, label: String, meta: ByteArray, thumbnail: ByteArray, wait: LoadHandle?) {
        try {
            storeNow(SaveSlot.RESUME, payload, size, label, meta.takeIf { it.isNotEmpty() }, thumbnail)
        } catch (e: Throwable) {
            // The waiter is released as failed before the error travels on, so requestAndWait does
            // not sit out its deadline.
            signalWait(wait, false)
            throw e
        }
        signalWait(wait, true)
        // With WebDAV sync on, a saved notice is written for this session; failing that only logs.
        if (AppHelpers.isWebdavSyncEnabled(this)) {
            try {
                val saves = saves ?: return
                val gameName = saves.base
                val state = AppHelpers.loadSaveState(saves.directory, gameName)
                AppHelpers.writeSavedNotice(this, sessionId, gameName, state)
            } catch (e: Exception) {
                Log.w("EMU", "saved sync notice pending")
            }
        }
    }

    private fun deliverFrame(bytes: ByteArray?) {
        val callback = pendingFrame
        pendingFrame = null
        callback?.invoke(if (bytes != null) FrameDecoder.decode(bytes) else null)
    }

    fun hintSaveFailed() {
        hint(getString(R.string.hint_save_failed), HintPosition.BOTTOM_START, 1500L)
    }

    /**
     * Any load outcome drops the stored rewind history. Without a menu request, only a successful
     * load reported with slot index 1 shows the quick-loaded hint.
     */
    private fun reportLoaded(load: GroupSummary?, loaded: Boolean, slot: Int) {
        RewindStore.invalidate()
        if (load != null) {
            load.callback(if (loaded) LoadResult.LOADED else LoadResult.FAILED)
        } else if (loaded) {
            if (slot == 1) {
                hint(getString(R.string.hint_loaded_quick), HintPosition.BOTTOM_START, 1500L)
            }
        }
    }

    // Hands the buffers to the waiting preview callback, or releases them when it is stale.
    private fun deliverOutput(serial: Int, buffers: FrameBuffers) {
        val callback = pendingOutput
        if (serial == outputSerial && callback != null) {
            pendingOutput = null
            callback.invoke(buffers)
            return
        }
        buffers.recycle()
    }

    /**
     * Back during play. Before the core runs, it ends the session as a user exit. With rewind set
     * up, HUD mode 1 calls Native.rewindMenu before the menu opens, and mode 2 cancels the rewind
     * with a back cue and keeps playing.
     */
    private fun onRcWhilePlaying() {
        if (done) return
        if (!emuRunning) {
            done = true
            setResult(RESULT_OK, resultIntent("user", null))
            finish()
            return
        }
        if (::rewind.isInitialized) {
            when (fromIntArray(Native.rewindHud()).mode) {
                1 -> Native.rewindMenu()
                2 -> {
                    menuSound?.play(Cue.BACK)
                    Native.rewindCancel()
                    return
                }
            }
        }
        openMenu()
    }

    /**
     * Runs once, when the core reports running. A session note with the same session id restores
     * play time, changes, layered settings and cheat states before completeRunning.
     */
    private fun onRunning() {
        if (done || emuRunning) return
        val saves = saves ?: return
        val note = try {
            saves.readSession()
        } catch (e: Exception) {
            Log.e("EMU", "session", e)
            null
        }
        if (note != null && note.sessionId == sessionId) {
            clock.accumulated = note.playTimeMs
            changes = note.changes
            layer = layer.withChanges(changes)
            settings = layer.settings
            // Enable states apply to the built-in table and, for "u/" keys, also to the matching
            // custom cheat.
            for (change in changes.cheats) {
                cheats.setEntryEnabled(change.key, change.enabled)
                // Keys of custom cheats carry a "u/" prefix.
                if (!change.key.startsWith("u/")) continue
                val custom = customBook.entries.firstOrNull { it.id == change.key.substring(2) }
                if (custom != null) custom.enabled = change.enabled
            }
            // Custom changes replay in order: 'D' removes the cheat, and any other op adds it or
            // overwrites its name, code, group and enabled state. Keys without the prefix, or with
            // an invalid id, are skipped.
            for (change in changes.custom) {
                val id = change.key.removePrefix("u/")
                if (change.key.startsWith("u/") && RosterParser.isValidField(id)) {
                    val list = customBook.entries
                    if (change.op == 'D') {
                        list.removeAll { it.id == id }
                        continue
                    }
                    val existing = list.firstOrNull { it.id == id }
                    if (existing == null) {
                        list.add(CustomCheat(id, change.name, change.group, change.original.orEmpty(), change.enabled))
                    } else {
                        existing.name = change.name
                        existing.code = change.original.orEmpty()
                        existing.group = change.group
                        existing.enabled = change.enabled
                    }
                }
            }
            // Applied to the built-in table once more after the roster is rebuilt.
            RosterParser.applyChanges(cheats, changes)
        }
        completeRunning()
    }

    /**
     * Opens the menu once, and only while running: play and the play clock stop, held input is
     * released and the screen may sleep.
     */
    private fun openMenu() {
        if (done || !emuRunning || menuOpen) return
        menuOpen = true
        allowScreenSleep()
        clock.pause(SystemClock.elapsedRealtime())
        pausePlay()
        coreEffects.release()
        hints.hide()
        menu.show()
    }

    // Detaches the raw descriptor; the caller owns it afterwards.
    private fun openRom(uri: Uri?): Int? {
        if (uri == null) return null
        val descriptor = try {
            contentResolver.openFileDescriptor(uri, "r")
        } catch (e: Exception) {
            null
        } ?: return null
        return try {
            // After detachFd, closing the wrapper no longer closes the descriptor, so the returned
            // number stays open for the core.
            descriptor.detachFd()
        } catch (e: Exception) {
            null
        } finally {
            try {
                descriptor.close()
            } catch (e: Exception) {
            }
        }
    }

    // Accepts the path only when it lies inside this app's own storage.
    private fun ownPath(path: String): File? {
        return try {
            // The canonical file is resolved first, so a path that climbs out with ".." or through
            // a link is judged by where it really lands. Example: the data dir plus
            // "/files/../../x" resolves above the data dir and is refused.
            val file = File(path).canonicalFile
            val roots = listOf(dataDir) + getExternalFilesDirs(null).filterNotNull() + externalCacheDirs.filterNotNull()
            if (roots.any { file.toPath().startsWith(it.canonicalFile.toPath()) }) file else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Volume keys return unhandled without the activity's default dispatch; other keys take the
     * normal route.
     */
    private fun passSystemKey(event: KeyEvent): Boolean {
        if (isVolumeKey(event.keyCode)) return false
        return super.dispatchKeyEvent(event)
    }

    /**
     * Can be called from the core or the writer thread. pausePlay works from any thread, and the
     * menu and hint are handled on the main thread.
     */
    private fun pauseAfterLoadIoFailure(e: Exception) {
        Log.e("EMU", "load completion", e)
        if (epoch != 0L && !menuOpen) pausePlay()
        runOnUiThread { pauseAfterLoadFailure() }
    }

    /**
     * Opens the menu so play does not carry on over a half-finished load; the save-failed hint
     * shows either way.
     */
    fun pauseAfterLoadFailure() {
        clock.pause(SystemClock.elapsedRealtime())
        if (!menuOpen && emuRunning && !done && !destroyed) openMenu()
        hint(getString(R.string.hint_save_failed), HintPosition.BOTTOM_START, 1500L)
    }

    /**
     * Stops rumble and halts the core; callable from any thread.
     */
    fun pausePlay() {
        cartridgeRumble.stop()
        Native.pause(true)
        // warioSensors.unregister always runs on the main thread, whichever thread calls pausePlay.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            warioSensors.unregister()
        } else {
            runOnUiThread { warioSensors.unregister() }
        }
    }

    private fun pollFps() {
        // Removing a pending pulse first keeps a single polling chain.
        handler.removeCallbacks(fpsPulse)
        if (!::hints.isInitialized) return
        val active = settings.fps == "on" && emuRunning && resumedActivity && !menuOpen && !done && !exiting
        val gestureOpen = ::rewind.isInitialized && rewind.gestureOpen
        hints.setFpsPosition(settings.fpsPosition)
        var reading: FpsReading? = null
        if (active && !gestureOpen) {
            val simFps = Native.simFps()
            if (simFps >= 0L) {
                // The low three bits hold a tag (1..4 are valid), the rest the fps times 1000.
                val tag = (simFps % 8).toInt()
                // Example: 477841 gives tag 1, and 477841 / 8 = 59730, so 59.73 fps is shown.
                if (tag in 1..4) {
                    reading = FpsReading(simFps / 8 / 1000.0f, tag)
                }
            }
        }
        // Called even when inactive, so the overlay clears its reading.
        hints.show(reading, accent)
        if (active) handler.postDelayed(fpsPulse, 250L)
    }

    /**
     * Polls Native.status every 50 ms until it leaves 0. A negative status ends the launch; a
     * positive one moves on to onRunning.
     */
    fun pollStatus() {
        if (done) return
        val status = Native.status()
        if (status == 0) {
            handler.postDelayed({ pollStatus() }, 50L)
            return
        }
        if (status < 0) {
            finishLoadFailed("core")
            return
        }
        // A resume state the core could not apply turns USED into UNREADABLE, so the hint and the
        // result report it.
        if (Native.resumeApplied() < 0 && skip == ResumeState.USED) {
            skip = ResumeState.UNREADABLE
        }
        onRunning()
    }

    /**
     * Asks about history losses before the first start of a new session. Cancelling ends as a user
     * exit, a failed preview ends as "backup_failed", and proceeding writes the backup on the
     * writer and then calls onReady.
     */
    private fun prepareStartBackup(onReady: () -> Unit) {
        historyAction(
            ::startBackupRetention,
            {
                done = true
                setResult(RESULT_OK, resultIntent("user", null))
                finish()
            },
            { finishLoadFailed("backup_failed") },
            { retention -> prepareStartBackup(this, onReady, retention) },
        )
    }

    private fun publishInput(edge: ChordEdge) {
        // The pulse timer restarts on every pulse start, even before the core runs.
        if (edge.selectPulseStarted) {
            handler.removeCallbacks(endPulse)
            handler.postDelayed(endPulse, 83L)
        }
        // Without a core there is nowhere to send input.
        if (epoch == 0L) return
        val sample = chord.buildState(held, axisMask, rewindBlocksInput())
        val previewing = ::rewind.isInitialized && rewind.previewing
        val live = emuRunning && !menuOpen && !done && !previewing
        // Outside live play, buttons and turbo go as 0, while fast-forward still follows the
        // sample unless the menu is open.
        Native.input(
            if (live) sample.mask else 0,
            if (live) sample.turbo else 0,
            if (menuOpen || !sample.fastForward) 0 else 1,
        )
        refreshMarkers(sample)
        // The quick save and load hotkeys act only in live play.
        if (!live) return
        if (edge.quickSave) saveRuntimeState()
        if (edge.quickLoad) loadRuntimeState(SaveSlot.QUICK)
    }

    /**
     * Flattens the codes of the enabled cheats and drops empty lines; disabling every cheat sends
     * an empty array.
     */
    private fun pushCheats() {
        val cheatCodes = cheats.entries
                .filter { it.enabled }
                .flatMap { it.codes }
                .filter { it.isNotEmpty() }
        Native.setCheats(cheatCodes.toTypedArray())
    }

    /**
     * Turns the setting tokens into numbers for the core, with a fallback when a token does not
     * parse. Example: turbo "fast" gives 2, and an unknown turbo gives 3; a fast-forward that does
     * not parse gives 3.
     */
    private fun pushSettings() {
        val filter = AppHelpers.parseFilterMode(settings.picture) ?: 0
        val color = if (settings.color == "on") 1 else 0
        val scale = AppHelpers.parseScaleMode(settings.scale) ?: 1
        val turbo = when (settings.turbo) {
            "mid" -> 3
            "fast" -> 2
            "slow" -> 5
            else -> null
        } ?: 3
        val fastForward = AppHelpers.parseScaleFactor(settings.fastForward) ?: 3
        val rewind = if (settings.rewind == "on") 1 else 0
        val frame = if (settings.frameBlend == "on") 1 else 0
        val runAhead = AppHelpers.parseStateMode(settings.runAhead) ?: 0
        val overlay = if (settings.overlay == "on") 1 else 0
        Native.configure(filter, color, scale, turbo, fastForward, rewind, frame, runAhead,
                overlay, accent)
        // The rewind store follows the same switch.
        RewindStore.setEnabled(settings.rewind == "on")
    }

    /**
     * Validates the launch and fills the session fields. It returns an exit-detail code on the
     * first problem, or null on success. Checks run in order: ROM, save dir, base name, session
     * id, storage paths, directory, then the optional description.
     */
    private fun readLaunch(): String? {
        val data = intent.data ?: return "missing_rom"
        val saveDirPath = intent.getStringExtra("save_dir")
        if (saveDirPath.isNullOrEmpty()) return "missing_save_dir"
        val saveSessionBase = intent.getStringExtra("save_base")
        if (saveSessionBase.isNullOrEmpty()) return "missing_save_base"
        // The save base must be a bare file name inside the save directory.
        if (saveSessionBase == "." || saveSessionBase == ".." || saveSessionBase.contains('/')
                || saveSessionBase.contains('\\')) {
            return "bad_save_base"
        }
        val sessionExtraRaw = intent.getStringExtra("session_id")
        if (sessionExtraRaw.isNullOrEmpty()) return "missing_session"
        sessionId = sessionExtraRaw
        val saveDir = ownPath(saveDirPath) ?: return "bad_launch_path"
        // Every optional path must lie in the app's own storage, or the launch fails.
        for (key in listOf("cheats_path", "custom_cheats_path", "splash_path")) {
            val path = intent.getStringExtra(key)
            if (!path.isNullOrEmpty() && ownPath(path) == null) {
                return "bad_launch_path"
            }
        }
        if (!saveDir.isDirectory && !saveDir.mkdirs()) return "save_dir_unwritable"
        if (!saveDir.isDirectory) return "save_dir_unwritable"
        startFresh = intent.getBooleanExtra("start_fresh", false)
        gameTitle = intent.getStringExtra("display_name") ?: ""
        fileName = intent.getStringExtra("file_name") ?: ""
        val launchExtra: (String) -> String? = { intent.getStringExtra(it) }
        val defaults = EmulatorSettings.DEFAULT
        val initial = EmulatorSettings(
                picture = AppHelpers.readExtra(launchExtra, "setting_picture", defaults.picture),
                frameBlend = AppHelpers.readExtra(launchExtra, "setting_frame_blend", defaults.frameBlend),
                runAhead = AppHelpers.readExtra(launchExtra, "setting_run_ahead", defaults.runAhead),
                color = AppHelpers.readExtra(launchExtra, "setting_color", defaults.color),
                scale = AppHelpers.readExtra(launchExtra, "setting_scale", defaults.scale),
                overlay = AppHelpers.readExtra(launchExtra, "setting_overlay", defaults.overlay),
                selectRelease = AppHelpers.readExtra(launchExtra, "setting_select_release", defaults.selectRelease),
                turbo = AppHelpers.readExtra(launchExtra, "setting_turbo", defaults.turbo),
                fastForward = AppHelpers.readExtra(launchExtra, "setting_fast_forward", defaults.fastForward),
                rewind = AppHelpers.readExtra(launchExtra, "setting_rewind", defaults.rewind),
                fps = AppHelpers.readExtra(launchExtra, "setting_fps", defaults.fps),
                fpsPosition = AppHelpers.readExtra(launchExtra, "setting_fps_position", defaults.fpsPosition),
                keymap = AppHelpers.readExtra(launchExtra, "setting_keymap", defaults.keymap),
                rumble = AppHelpers.readExtra(launchExtra, "setting_rumble", defaults.rumble),
                motionSensitivity = AppHelpers.readExtra(launchExtra, "setting_motion_sensitivity",
                        defaults.motionSensitivity))
        // Each launch value is checked with the same parser the core path uses, and an invalid one
        // falls back to the default. Example: setting_turbo "medium" is replaced by the default
        // turbo.
        val picture = initial.picture.takeIf { AppHelpers.parseFilterMode(it) != null }
                ?: defaults.picture
        val frameBlend = initial.frameBlend.takeIf { AppHelpers.parseOnOff(it) != null }
                ?: defaults.frameBlend
        val runAhead = initial.runAhead.takeIf { AppHelpers.parseStateMode(it) != null }
                ?: defaults.runAhead
        val color = initial.color.takeIf { AppHelpers.parseOnOff(it) != null }
                ?: defaults.color
        val scale = initial.scale.takeIf { AppHelpers.parseScaleMode(it) != null }
                ?: defaults.scale
        val overlay = initial.overlay.takeIf { it == "on" || it == "off" }
                ?: defaults.overlay
        val selectRelease = initial.selectRelease.takeIf { AppHelpers.parseOnOff(it) != null }
                ?: defaults.selectRelease
        val turbo = initial.turbo.takeIf { it == "mid" || it == "fast" || it == "slow" }
                ?: defaults.turbo
        val fastForward = initial.fastForward.takeIf { AppHelpers.parseScaleFactor(it) != null }
                ?: defaults.fastForward
        val rewind = initial.rewind.takeIf { it == "on" || it == "off" }
                ?: defaults.rewind
        val fps = initial.fps.takeIf { it == "on" || it == "off" }
                ?: defaults.fps
        val fpsPosition = initial.fpsPosition.takeIf {
            SettingOptions.listFor("fps_position").orEmpty().contains(it)
        } ?: defaults.fpsPosition
        val keymap = initial.keymap.takeIf { CheatUtils.parseKeymap(it) != null }
                ?: defaults.keymap
        val rumbleOpt = initial.rumble.takeIf { it == "on" || it == "off" }
                ?: defaults.rumble
        val motion = initial.motionSensitivity.takeIf { it in SettingOptions.motionValues }
                ?: defaults.motionSensitivity
        settings = EmulatorSettings(
                picture = picture,
                color = color,
                scale = scale,
                turbo = turbo,
                fastForward = fastForward,
                rewind = rewind,
                keymap = keymap,
                frameBlend = frameBlend,
                runAhead = runAhead,
                overlay = overlay,
                fps = fps,
                fpsPosition = fpsPosition,
                selectRelease = selectRelease,
                rumble = rumbleOpt,
                motionSensitivity = motion)
        // Six hex digits, else the default accent colour.
        accent = intent.getStringExtra("accent")?.takeIf { it.length == 6 && it.all {char -> char in '0'..'9' || char in 'a'..'f' || char in 'A'..'F' } }?.toInt(16) ?: 0x6C5CE7
        val effective = settings
        val globalExtra: (String) -> String? = { intent.getStringExtra(it) }
        // Global values default to the effective ones, so a missing global extra makes the game
        // value count as global too.
        val globals = EmulatorSettings(
                picture = AppHelpers.readExtra(globalExtra, "global_picture", effective.picture),
                frameBlend = AppHelpers.readExtra(globalExtra, "global_frame_blend", effective.frameBlend),
                runAhead = AppHelpers.readExtra(globalExtra, "global_run_ahead", effective.runAhead),
                color = AppHelpers.readExtra(globalExtra, "global_color", effective.color),
                scale = AppHelpers.readExtra(globalExtra, "global_scale", effective.scale),
                overlay = AppHelpers.readExtra(globalExtra, "global_overlay", effective.overlay),
                selectRelease = AppHelpers.readExtra(globalExtra, "global_select_release", effective.selectRelease),
                turbo = AppHelpers.readExtra(globalExtra, "global_turbo", effective.turbo),
                fastForward = AppHelpers.readExtra(globalExtra, "global_fast_forward", effective.fastForward),
                rewind = AppHelpers.readExtra(globalExtra, "global_rewind", effective.rewind),
                fps = AppHelpers.readExtra(globalExtra, "global_fps", effective.fps),
                fpsPosition = AppHelpers.readExtra(globalExtra, "global_fps_position", effective.fpsPosition),
                keymap = AppHelpers.readExtra(globalExtra, "global_keymap", effective.keymap),
                rumble = AppHelpers.readExtra(globalExtra, "global_rumble", effective.rumble),
                motionSensitivity = AppHelpers.readExtra(globalExtra, "global_motion_sensitivity",
                        effective.motionSensitivity))
        // The "overrides" extra is a comma list of keys; for example " picture, fps,," becomes
        // {"picture", "fps"}.
        layer = ConfigLayer(globals, effective, globalExtra("overrides").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet())
        settings = effective
        val savePaths = JournalStore(saveDir, saveSessionBase)
        transaction = SaveSlotManager(savePaths)
        saves = savePaths
        val existing = try {
            savePaths.readSession()
        } catch (exception: Exception) {
            Log.e("EMU", "session", exception)
            null
        }
        // A note from the same session wins over "start_fresh", so a relaunch of the same session
        // resumes.
        if (existing?.sessionId == sessionId) startFresh = false
        val descriptionPath = intent.getStringExtra("launch_description")
        // A description file must be readable and must parse and classify without a rejection
        // reason; any reason string is returned as the exit detail.
        if (!descriptionPath.isNullOrEmpty()) {
            val descriptionFile = ownPath(descriptionPath) ?: return "bad_launch_path"
            val (text, description) = try {
                val raw = descriptionFile.readText(Charsets.UTF_8)
                raw to EmuHelpers.classifyDescription(EmuHelpers.parseDescription(raw))
            } catch (exception: Exception) {
                return "description_invalid"
            }
            val rejection = description.reason
            if (rejection.isNotEmpty()) return rejection
            frozenCoreKey = description.coreKey
            describedText = text
        } else {
            // Without a description, the built-in start path runs with this core key.
            frozenCoreKey = "mgba-gba"
        }
        romUri = data
        return null
    }

    // Waits for a capture of the given request; a capture already in flight is waited out first,
    // and a new one is asked for if that one belonged to another request or play generation.
    private fun requestAndWait(req: Int): CaptureResult {
        // One deadline covers all rounds. Example: a capture for request 2 is in flight when
        // request 1 arrives; this waits for it, loops, then asks for its own capture and waits
        // within what is left of the 3 seconds.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(3L)
        var handle: LoadHandle
        do {
            var requestNow = false
            var again = false
            handle = synchronized(waitLock) {
                // A handle whose latch already reached 0 has been answered and counts as absent.
                val current = waitingCapture?.takeIf { it.ready.count > 0L }
                if (current != null) {
                    again = current.id != req || current.generation != playGeneration
                    current
                } else {
                    requestNow = true
                    LoadHandle(req, playGeneration).also { waitingCapture = it }
                }
            }
            if (requestNow) {
                try { captureRequest.invoke(req) } catch (exception: Exception) {
                    Log.e("EMU", "capture request", exception)
                    // A request that throws marks the handle failed, so the wait below ends at
                    // once.
                    signalWait(handle, false)
                }
            }
            val remaining = deadline - System.nanoTime()
            if (remaining <= 0L || !handle.ready.await(remaining, TimeUnit.NANOSECONDS)) {
                Log.e("EMU", "save wait timeout req=$req")
                return CaptureResult.TIMEOUT
            }
        } while (again)
        // The result signalWait recorded: SUCCESS or FAILED.
        return handle.state
    }

    /**
     * After a failed exit save, play resumes only if it would otherwise be running; a session note
     * is written either way.
     */
    private fun restoreAfterExitFailure() {
        if (done || !emuRunning || !resumedActivity || menuOpen) {
            clock.pause(SystemClock.elapsedRealtime())
            if (epoch != 0L) pausePlay()
        } else {
            resumePlay()
        }
        writeSessionQuiet()
    }

    /**
     * The result every exit path returns: session id, play time, exit reason with optional detail,
     * the resume outcome's name and the serialized changes.
     */
    private fun resultIntent(exitReason: String, exitDetail: String?): Intent =
            Intent().apply {
                putExtra("session_id", sessionId)
                putExtra("play_time_ms", clock.elapsedAt(SystemClock.elapsedRealtime()))
                putExtra("exit_reason", exitReason)
                if (exitDetail != null) {
                    putExtra("exit_detail", exitDetail)
                }
                putExtra("resume", EmuHelpers.skipReasonName(skip))
                putExtra("changes", changes.serialize())
            }

    /**
     * Starts or continues play. It first settles any uncommitted load and stays paused if that
     * fails.
     */
    fun resumePlay() {
        if (!finishUnfinishedLoad()) {
            return
        }
        // Makes any capture asked for before this point stale for requestAndWait.
        synchronized(waitLock) { playGeneration += 1L }
        val rumble = cartridgeRumble
        synchronized(rumble) { rumble.enabled = true }
        Native.pause(false)
        warioSensors.register()
        val now = SystemClock.elapsedRealtime()
        // The clock start is only set when it is missing, so a running count is not reset.
        if (clock.startedAt == null) {
            clock.startedAt = now
        }
        keepScreenOn()
        pollFps()
    }

    /**
     * True while a rewind gesture is open. Otherwise the chord decides from the select state
     * (given or current), held keys, axis bits and an optional extra key. Always false when rewind
     * is off or play is not live.
     */
    private fun rewindBlocksInput(rewinding: Boolean? = null, axis: Int? = null): Boolean {
        if (settings.rewind == "on" && emuRunning && !menuOpen && !done && ::rewind.isInitialized) {
            if (rewind.gestureOpen) return true
            return if (rewinding == null) {
                chord.withFastForward(chord.fastForwarding, held, axisMask, axis)
            } else {
                chord.withFastForward(rewinding, held, axisMask, axis)
            }
        }
        return false
    }

    /**
     * Shows the fast-forward marker with the configured speed while the sample says fast-forward,
     * and clears it otherwise; markers stay untouched while the menu is open.
     */
    private fun refreshMarkers(sample: ChordSample =
            chord.buildState(held, axisMask, false)) {
        if (::hints.isInitialized && !menuOpen) {
            if (sample.fastForward) hints.showFastForward(settings.fastForward)
            else hints.clearMarker()
        }
    }

    /**
     * Also cancels a fast-forward toggle, so leaving the menu does not bring it back.
     */
    fun releasePlayInput() {
        chord.fastForwardToggled = false
        clearInput()
    }

    /**
     * Fades the splash over 160 ms after a 90 ms delay and removes it at the end; splash is
     * cleared first, so a second call does nothing.
     */
    private fun releaseSplash() {
        val view = splash ?: return
        splash = null
        view.animate()
                .alpha(0f)
                .setStartDelay(90L)
                .setDuration(160L)
                .withEndAction { (view.parent as? FrameLayout)?.removeView(view) }
                .start()
    }

    // Only a quick save carries the history retention along.
    private fun saveSlotRetention(manager: SaveSlotManager, kind: SaveSlot): HistoryRetention? {
        return if (kind == SaveSlot.QUICK) manager.directory.loadQuick() else null
    }

    private fun saveSlotSkipped() = Unit

    /**
     * Reserves the slot, records pendingSave, then asks the core for a capture (request 2); the
     * core's reply reaches handleQuickSave, which writes the slot. A refused reservation reports
     * false at once.
     */
    private fun saveSlotCapture(
        manager: SaveSlotManager,
        kind: SaveSlot,
        onResult: (Boolean) -> Unit,
        retention: HistoryRetention?,
    ) {
        val token =
            try {
                manager.beginSave(kind, retention)
            } catch (e: IllegalArgumentException) {
                onResult(false)
                return
            }
        pendingSave = PendingSave(token, kind, onResult)
        captureRequest(2)
    }

    /**
     * Snapshot of session id, play time, wall-clock time and changes.
     */
    private fun sessionNote(): SessionNote {
        return SessionNote(sessionId, clock.elapsedAt(SystemClock.elapsedRealtime()), System.currentTimeMillis(), changes)
    }

    /**
     * Runs once per power-off: it is skipped when not powering off, or when the shade is already
     * up or the screen already dark.
     */
    private fun showPowerOff() {
        if (!poweringOff || shade != null || shadeDark) {
            return
        }
        handler.removeCallbacks(shadeWait)
        // Before the UI exists there is nothing to fade, so the screen counts as dark at once.
        if (!::contentRoot.isInitialized) {
            darkened()
            return
        }
        menu?.hide()
        val overlay = FadeOverlayView(this)
        contentRoot.addView(overlay, FrameLayout.LayoutParams(-1, -1))
        shade = overlay
        overlay.animator.start()
        // The fade counts as dark 260 ms after it starts.
        handler.postDelayed(shadeDone, 260L)
    }

    /**
     * Says nothing when there was no resume state or it was used; otherwise the hint shows at the
     * top for 4 seconds.
     */
    fun showResumeHint() {
        val message =
            when (skip) {
                ResumeState.NONE, ResumeState.USED -> return
                ResumeState.FRESH -> R.string.hint_resume_fresh
                ResumeState.FINGERPRINT -> R.string.hint_resume_fingerprint
                ResumeState.UNREADABLE -> R.string.hint_resume_unreadable
            }
        hint(getString(message), HintPosition.TOP, 4000L)
    }

    /**
     * Records the result and releases the latch under waitLock. waitingCapture is cleared only
     * when it is this handle, so a newer capture stays in place; a null handle does nothing.
     */
    private fun signalWait(wait: LoadHandle?, success: Boolean): Unit? {
        return synchronized(waitLock) {
            wait?.let {
                it.state = if (success) CaptureResult.SUCCESS else CaptureResult.FAILED
                it.ready.countDown()
                if (waitingCapture === it) {
                    waitingCapture = null
                }
            }
        }
    }

    /**
     * Jumps the fade to its end and marks the screen dark at once; does nothing once it is already
     * dark.
     */
    private fun skipPowerOff() {
        showPowerOff()
        if (shadeDark) {
            return
        }
        val shade = shade ?: return
        shade.animator.cancel()
        shade.progress = 1.0f
        shade.invalidate()
        handler.removeCallbacks(shadeDone)
        darkened()
    }

    /**
     * Joins the session-start recovery with a snapshot of the current main save from the backup
     * store, when both a main save and a recorder exist, into one retention named "session-start".
     * It runs as historyAction's preview on the writer thread.
     */
    @Throws(JSONException::class)
    fun startBackupRetention(): HistoryRetention? {
        val saves = saves ?: return null
        val current = saves.recoverSessionStart()
        val bytes = saves.readMainOrCached()
        val recorder = backupRecorder
        val backup =
            if (bytes != null && recorder != null) {
                recorder.store.buildSnapshot(bytes)
            } else {
                null
            }
        return HistoryRetention(
            "session-start",
            current.watched + (backup?.watched ?: emptyList()),
            current.losses + (backup?.losses ?: emptyList()),
        )
    }

    /**
     * Starts the core from the launch description. Each failing step ends the launch with its own
     * detail: no text, an unknown core key, no session directory, an unreadable ROM, or the reason
     * the native side reports.
     */
    private fun startDescribed(v: JournalStore) {
        val describedText = describedText ?: run {
            finishLoadFailed("description_invalid")
            return
        }
        val library =
            when (frozenCoreKey) {
                "sameboy-gb" -> "libsameboy_libretro.so"
                "mgba-gba" -> "libmgba_libretro.so"
                "mgba-gb" -> "libmgba_gb_libretro.so"
                else -> null
            } ?: run {
                finishLoadFailed("core_not_candidate")
                return
            }
        // Only the three listed core keys map to a library in the app's native library directory.
        val corePath = File(applicationInfo.nativeLibraryDir, library).absolutePath
        val sessionDir = File(v.directory, "core-session")
        if (!sessionDir.isDirectory && !sessionDir.mkdirs()) {
            finishLoadFailed("save_dir_unwritable")
            return
        }
        val fd: Int =
            openRom(romUri)
                ?: run {
                    finishLoadFailed("rom_unreadable")
                    return
                }
        // The session directory is passed for both directory arguments.
        if (!Native.openDescribed(
                describedText, corePath, fd, romUri?.toString() ?: "",
                sessionDir.absolutePath, sessionDir.absolutePath
            )
        ) {
            finishLoadFailed(describedDetail(Native.describedFailure()))
            return
        }
        describedOpen = true
        Native.describedRun()
        Log.i("EMU", "described_session core=$frozenCoreKey")
    }

    /**
     * Picks the resume state, seeds the SRAM watcher, opens the ROM, starts the core, then posts
     * the status poll.
     */
    private fun startNative(v: JournalStore) {
        if (describedText != null) {
            startDescribed(v)
            return
        }
        val resumeBytes: ByteArray? =
            try {
                v.readKind(SaveSlot.RESUME)
            } catch (e: IOException) {
                Log.e("EMU", "resume", e)
                ByteArray(0)
            } catch (e: OutOfMemoryError) {
                Log.e("EMU", "resume", e)
                ByteArray(0)
            }
        val decoded: DecodeResult? = if (resumeBytes == null) null else decodeContainer(resumeBytes)
        val fingerprint =
            try {
                v.describeMain()
            } catch (e: Exception) {
                Log.e("EMU", "sram", e)
                SramFingerprint.ABSENT
            }
        // start_fresh gives FRESH; no file gives NONE; an undecodable file or a state from another
        // core or format gives UNREADABLE; an SRAM fingerprint mismatch gives FINGERPRINT;
        // anything else gives USED.
        val resume: ResumeState =
            if (startFresh) {
                ResumeState.FRESH
            } else if (decoded == null) {
                ResumeState.NONE
            } else if (decoded is DecodeEmpty) {
                ResumeState.UNREADABLE
            } else {
                val image = (decoded as OkStateImage).image
                // Only mGBA states with a known state format version can be resumed.
                if (image.coreId == "mgba" && image.stateVersion <= 16777223L && image.stateVersion >= 16777216L) {
                    if (!image.fingerprint.matches(fingerprint)) {
                        ResumeState.FINGERPRINT
                    } else {
                        ResumeState.USED
                    }
                } else {
                    ResumeState.UNREADABLE
                }
            }
        skip = resume
        // Only a USED state is handed to the core.
        val state = if (resume == ResumeState.USED && decoded is OkStateImage) decoded.image.state else null
        val sram: ByteArray? =
            try {
                v.readMain()
            } catch (e: Exception) {
                Log.e("EMU", "sram", e)
                null
            }
        val sramWatcher = SaveBuffers()
        // Seeding the watcher with the SRAM on disk keeps the first identical sample from being
        // written again.
        sramWatcher.valueBytes = sram?.copyOf()
        watcher = sramWatcher
        val fd: Int =
            openRom(romUri)
                ?: run {
                    finishLoadFailed("rom_unreadable")
                    return
                }
        val refreshRate = windowManager.defaultDisplay.refreshRate
        // The callback is set before Native.start, so early core events are not lost.
        Native.callback = this
        loadShaders()
        adoptSettings()
        // A non-zero epoch enables input, saves and previews.
        epoch = Native.start(fd, sram, state, refreshRate)
        Log.i("EMU", "launch_native_start at_ns=${System.nanoTime()}")
        // The status poll (EmuActionTask kind 5) sees the core running and starts play.
        handler.post(EmuActionTask(this, 5))
        handler.post { showResumeHint() }
    }

    /**
     * Wraps a captured state with core id, version, format, capture time and the current SRAM
     * fingerprint; throws when there is no save directory.
     */
    private fun stateImage(
        state: ByteArray,
        stateFormat: Int,
        coreVersion: String?,
        thumbnail: ByteArray?,
    ): StateImage {
        val saves = saves ?: throw IllegalStateException("\u6ca1\u6709\u5b58\u6863\u76ee\u5f55")
        val version = if (coreVersion.isNullOrEmpty()) "0.10.5" else coreVersion
        // The format is kept as an unsigned 32-bit value; for example -1 becomes 4294967295.
        val format = stateFormat.toLong() and 0xffffffffL
        val now = System.currentTimeMillis()
        val fingerprint = saves.describeMain()
        // A thumbnail is kept only at its full expected size.
        val image = if (thumbnail != null && thumbnail.size == 76800) thumbnail else null
        return StateImage("mgba", version, format, now, fingerprint, state, image)
    }

    /**
     * Flushes SRAM, then writes the encoded state to the slot. It throws without saves or with an
     * empty state, so callers report a failure.
     */
    private fun storeNow(
        slot: SaveSlot,
        state: ByteArray?,
        stateFormat: Int,
        coreVersion: String?,
        sram: ByteArray?,
        thumbnail: ByteArray?,
    ) {
        if (sram != null) flushSram(sram)
        val saves = saves ?: throw IllegalStateException("\u6ca1\u6709\u5b58\u6863\u76ee\u5f55")
        if (state == null || state.isEmpty()) {
            throw IllegalStateException("\u6ca1\u6709\u6355\u83b7\u5230\u7eed\u73a9\u72b6\u6001")
        }
        JournalStore.writeKind(saves, slot, StateContainer.encode(stateImage(state, stateFormat, coreVersion, thumbnail)))
    }

    // Stages the previous quick save as current (and the current one as previous), then commits via the journal.
    private fun swapQuickWithPreviousFiles(swapped: Ref.BooleanRef) {
        val saves = saves
        var result = false
        if (saves != null) {
            // Settles any earlier swap journal before staging a new one.
            saves.recoverQuick()
            val previous = saves.fileFor("quick.prev")
            if (previous.isFile) {
                val quick = saves.fileFor("quick")
                // The current quick save may be missing; then only the previous copy is staged,
                // and the marker records that.
                val current = if (quick.isFile) JournalStore.readFileLimited(quick, 8531028) else null
                saves.writeAtomic(
                    saves.fileFor("emu-quick.0.snapshot.hold"),
                    JournalStore.readFileLimited(previous, 8531028),
                    previous.lastModified()
                )
                val journal = saves.progress
                journal.invoke("snapshot-current")
                if (current != null) {
                    saves.writeAtomic(saves.fileFor("emu-quick.1.snapshot.hold"), current, quick.lastModified())
                }
                journal.invoke("snapshot-previous")
                val syncDir = saves.syncDirectory
                val directory = saves.directory
                // The directory is synced before and after the marker, so the hold files are on
                // disk before the marker says to apply them.
                syncDir.invoke(directory)
                val marker = saves.fileFor("emu-quick.journal.hold")
                val bytes = ("PMQE1\n1\n" + (if (current != null) 1 else 0) + "\n").toByteArray(Charsets.UTF_8)
                saves.writeAtomic(marker, bytes, null)
                syncDir.invoke(directory)
                journal.invoke("committed")
                // Applies the staged swap now.
                saves.recoverQuick()
                result = true
            }
        }
        // Stays false when there is no save directory or no previous quick save.
        swapped.element = result
    }

    /**
     * Hit-tests raw screen coordinates against the field and the pad; zero-sized views never
     * match.
     */
    private fun touchOnNameField(event: MotionEvent): Boolean {
        for (view in listOfNotNull<View>(nameField, namePad)) {
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            if (view.width > 0 && view.height > 0 &&
                event.rawX >= location[0] && event.rawX < view.width + location[0] &&
                event.rawY >= location[1] && event.rawY < view.height + location[1]
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Queues a session note write without waiting for it, and re-arms the 60-second pulse while
     * playing.
     */
    private fun writeSessionQuiet() {
        val saves = saves ?: return
        val note = sessionNote()
        writer?.enqueue { saves.writeSession(note) }
        handler.removeCallbacks(sessionPulse)
        if (!done && !exiting && emuRunning) {
            handler.postDelayed(sessionPulse, 60000L)
        }
    }

    /**
     * Takes only "on" or "off" and leaves the setting alone otherwise; applyFps, applyFrameBlend,
     * applyOverlay and applyRewind check the same way.
     */
    fun applyColor(token: String) {
        if ((if (token == "on") true else if (token == "off") false else null) == null) {
            return
        }
        settings = settings.copy(color = token)
        pushSettings()
    }

    /**
     * Only the speeds "2", "3" and "4" are taken.
     */
    fun applyFastForward(token: String) {
        val speed =
            when (token) {
                "2" -> 2
                "3" -> 3
                "4" -> 4
                else -> null
            }
        if (speed == null) {
            return
        }
        settings = settings.copy(fastForward = token)
        pushSettings()
    }

    /**
     * Only redraws the overlay; the core is not reconfigured.
     */
    fun applyFps(token: String) {
        if ((if (token == "on") true else if (token == "off") false else null) == null) {
            return
        }
        settings = settings.copy(fps = token)
        pollFps()
    }

    fun applyFrameBlend(token: String) {
        if ((if (token == "on") true else if (token == "off") false else null) == null) {
            return
        }
        settings = settings.copy(frameBlend = token)
        pushSettings()
    }

    /**
     * Keymap text that does not parse is ignored. It changes input mapping only, so nothing is
     * pushed to the core.
     */
    fun applyKeymap(text: String) {
        val parsed = CheatUtils.parseKeymap(text) ?: return
        settings = settings.copy(keymap = text)
        keymap = parsed
        chord.map = parsed
    }

    fun applyOverlay(token: String) {
        if ((if (token == "on") true else if (token == "off") false else null) == null) {
            return
        }
        settings = settings.copy(overlay = token)
        pushSettings()
    }

    fun applyPicture(token: String) {
        if (parsePicture(token) == null) {
            return
        }
        settings = settings.copy(picture = token)
        pushSettings()
    }

    fun applyRewind(token: String) {
        if ((if (token == "on") true else if (token == "off") false else null) == null) {
            return
        }
        settings = settings.copy(rewind = token)
        pushSettings()
    }

    /**
     * Only "off", "1" and "2" are taken.
     */
    fun applyRunAhead(token: String) {
        val frames =
            when (token) {
                "off" -> 0
                "1" -> 1
                "2" -> 2
                else -> null
            }
        if (frames == null) {
            return
        }
        settings = settings.copy(runAhead = token)
        pushSettings()
    }

    fun applyScale(token: String) {
        // Only known scale tokens are accepted.
        when (token) {
            "fit" -> 0
            "integer" -> 1
            "fullscreen" -> 2
            else -> null
        } ?: return
        settings = settings.copy(scale = token); pushSettings()
    }

    /**
     * Menu entry point for one setting. Four keys are session-only and checked against the game's
     * features. All others go through the layer, are recorded, written to the session and applied
     * live with the layer's resolved value.
     */
    override fun applySetting(key: String, value: String) {
        when (key) {
            "solar_level" -> {
                // The solar level is taken only for solar games.
                val level = SettingValues.parseLevel(value) ?: return
                if (!solarAvailable()) return
                solarLevel = level
                changes = changes.withSetting(key, value)
                writeSessionQuiet(); Native.setSolarLevel(level); logSolar(); return
            }
            "motion_source" -> {
                // A source must be a known mode, the game must offer motion sources, and the
                // device must offer this one.
                val source = (if (value in SensorModes.SENSOR_MODES) value else null) ?: return
                if (!motionSourceAvailable()) return
                if (source !in motionSourceChoices()) return
                motionSource = source
                changes = changes.withSetting(key, value)
                writeSessionQuiet()
                // Restart the sensor listener only if it was running before.
                val sensors = warioSensors; val active = sensors.state.active; sensors.unregister(); if (active) sensors.register(); return
            }
            "rtc_offset" -> {
                if (!rtcAvailable()) return
                // The recorded value is the parsed hour count as text, not the raw input.
                val text = OffsetText.validateOffset(value) ?: return
                val hours = OffsetText.validateOffset(text)?.toInt() ?: 0
                rtcOffsetHours = hours
                changes = changes.withSetting(key, hours.toString())
                writeSessionQuiet(); Native.setRtcOffsetHours(hours); return
            }
            "motion_calibrate" -> return
        }
        val next = changes.withSetting(key, value)
        changes = next
        // The live value comes from layer.lookup, so it is the layer's resolved value for the key
        // rather than the raw input.
        layer = layer.withChanges(next); settings = layer.settings; writeSessionQuiet(); coreEffects.onLive(key, layer.lookup(key))
    }

    fun applyTurbo(token: String) {
        // Only known turbo tokens are accepted.
        when (token) {
            "mid" -> 3
            "fast" -> 2
            "slow" -> 5
            else -> null
        } ?: return
        settings = settings.copy(turbo = token); pushSettings()
    }

    override fun battery(): BatteryLevel = batteryWatch.level

    /**
     * Works only in accelerometer mode with active sensors. With a tilt callback, the current
     * filtered reading becomes the origin and a zero tilt is sent, but only once an origin exists;
     * without one, angle tracking restarts and 0 is sent. Returns whether calibration happened.
     */
    override fun calibrateMotion(): Boolean {
        val state = warioSensors.state
        var calibrated = false
        if (state.active && state.accelerometerMode) {
            val onTilt = state.tilt
            if (onTilt != null) {
                if (!state.hasOrigin) return calibrated
                state.originX = state.filteredX
                state.originY = state.filteredY
                onTilt(0f, 0f)
            } else {
                state.lastAngle = null
                state.lastTimestamp = 0L
                state.angularVelocity = 0f
                state.send(0f)
            }
            calibrated = true
        }
        return calibrated
    }

    override fun cheats(): List<CheatEntry> = cheats.entries

    override fun chinese() = menuChinese

    override fun clearRejected(kind: SaveSlot) {
        rejectedSlots.remove(kind)
    }

    /**
     * During power-off this only moves on to the fade, and during exit it does nothing. An
     * unfinished load that cannot be settled keeps the menu open; otherwise the name editor is
     * cancelled, the menu hides and play resumes if the activity is in front.
     */
    override fun closeMenu() {
        if (poweringOff) {
            showPowerOff(); return
        }
        if (exiting) return
        if (!menuOpen) return
        if (!finishUnfinishedLoad()) return
        dismissNameField(false)
        menuOpen = false
        if (::menu.isInitialized) menu.hide()
        if (!done && resumedActivity && emuRunning) resumePlay()
        refreshMarkers()
    }

    /**
     * Starts the exit: stops the session pulse, pauses, releases input and shows the exiting hint,
     * then hands the saves, writer and current note to a task on exitTasks. Runs once until
     * confirmExit2 clears exiting.
     */
    override fun confirmExit() {
        if (!done && !exiting && !destroyed) {
            dismissNameField(false)
            exiting = true
            handler.removeCallbacks(sessionPulse)
            clock.pause(SystemClock.elapsedRealtime())
            if (epoch != 0L) pausePlay()
            clearInput()
            if (hints != null) {
                hint(getString(R.string.hint_exiting), HintPosition.BOTTOM_START, 7000L)
            }
            Log.i(TAG, "exit_confirm at_ns=" + System.nanoTime())
            exitSaved = false
            handler.post(EmuActionTask(this, 4))
            val saves = saves
            val writer = writer
            val note = sessionNote()
            exitTasks.execute(TaskRunner3(saves, writer, this, note, 2))
        }
    }

    override fun cue(cue: Cue) {
        menuSound?.play(cue)
    }

    override fun customCheats(): List<CustomCheatFace> =
        customBook.entries.map { CustomCheatFace(it.id, it.name, it.code, it.enabled) }

    /**
     * Removes the custom cheat, records a 'D' change under "u/" plus the id, reapplies the changes
     * to the table and resends the cheats. Unknown or invalid ids return false and change nothing.
     */
    override fun deleteCustomCheat(id: String): Boolean {
        val entries = customBook.entries
        val next = if (RosterParser.isValidField(id) && entries.any { it.id == id }) {
            entries.removeAll { it.id == id }
            changes.withCustomEntry('D', "u/$id", false, "", "", "")
        } else null
        next ?: return false
        changes = next
        RosterParser.applyChanges(cheats, next)
        writeSessionQuiet()
        pushCheats()
        return true
    }

    /**
     * The delete runs on the writer thread; the rejected mark is cleared even when the delete
     * fails.
     */
    override fun deleteSlot(kind: SaveSlot) {
        try {
            writer?.submit { SessionTask(this, 12, kind)() }
        } catch (e: Exception) {
            Log.e(TAG, "slot", e)
            hint(getString(R.string.hint_save_failed), HintPosition.BOTTOM_START, 1500L)
        }
        rejectedSlots.remove(kind)
    }

    /**
     * Motion from sticks, hat and triggers goes to the name pad, the menu or play, in that order;
     * while exiting, every motion event is consumed.
     */
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (exiting) return true
        // Joystick movement: hat and left stick act as a d-pad, triggers as L2/R2.
        if ((event.source and 0x1000010) != 0 && event.action == 2) {
            if (nameField != null) {
                val pad = namePad
                if (pad != null) {
                    val x = event.getAxisValue(0) + event.getAxisValue(15)
                    val y = event.getAxisValue(1) + event.getAxisValue(16)
                    val key = when {
                        x < -0.5f -> 21
                        x > 0.5f -> 22
                        y < -0.5f -> 19
                        y > 0.5f -> 20
                        else -> 0
                    }
                    // A new direction presses once and starts the pad's repeat after 330 ms;
                    // returning to centre stops it.
                    if (key != pad.heldCount) {
                        val repeat = pad.repeat
                        pad.removeCallbacks(repeat)
                        pad.heldCount = key
                        if (key != 0) {
                            pad.handleKey(key)
                            pad.postDelayed(repeat, 330L)
                        }
                    }
                }
                return true
            }
            if (menuOpen) {
                val menu = menu
                val hatX = event.getAxisValue(15)
                val hatY = event.getAxisValue(16)
                // The stick is read only while the hat is centered.
                val x = if (hatX == 0f && hatY == 0f) event.getAxisValue(0) else hatX
                val y = if (hatX == 0f && hatY == 0f) event.getAxisValue(1) else hatY
                val key = when {
                    y < -0.5f -> 19
                    y > 0.5f -> 20
                    x < -0.5f -> 21
                    x > 0.5f -> 22
                    else -> 0
                }
                // Each change of direction moves the menu once; only directions taken from the y
                // axis start the repeat after 400 ms.
                if (key != menu.heldKey) {
                    menu.stopRepeat()
                    menu.heldKey = key
                    if (key != 0) menu.move(key, false)
                    if (key == 19 || key == 20) menu.repeatHandler.postDelayed(menu.repeatStep, 400L)
                }
                return true
            }
            if (emuRunning && !done) {
                val rewind = rewind
                // During a rewind preview the stick only steers the preview, and no direction bits
                // reach the core.
                if (rewind != null && rewind.previewing) {
                    notePreviewAxis(event)
                    axisMask = 0
                    return true
                }
                val triggers = listOf(
                    104 to maxOf(event.getAxisValue(17), event.getAxisValue(23)),
                    105 to maxOf(event.getAxisValue(18), event.getAxisValue(22)),
                )
                for ((keyCode, value) in triggers) {
                    val held = triggerInput._toggledOn
                    // A held trigger releases at a lower threshold than it presses.
                    val pressed = triggerInput.updateKey(keyCode, if (keyCode in held) value > 0.3f else value >= 0.5f, held)
                    // Example: a trigger at 0.4 stays pressed if it was pressed and stays released
                    // if it was not; a change calls mappedKey as a fresh press or a release.
                    if (pressed != null) mappedKey(keyCode, pressed, pressed, event.eventTime)
                }
                if (this.rewind != null) notePreviewAxis(event)
                val x = event.getAxisValue(0) + event.getAxisValue(15)
                val y = event.getAxisValue(1) + event.getAxisValue(16)
                var mask = if (y < -0.5f) 0x10 else 0
                if (y > 0.5f) mask = mask or 0x20
                if (x < -0.5f) mask = mask or 0x40
                if (x > 0.5f) mask = mask or 0x80
                val previous = axisMask
                // Unchanged bits mean nothing new to send.
                if (mask == previous) return true
                // Only bits that just turned on can fire a hotkey. Example: 0x10 followed by 0x90
                // gives newly pressed 0x80.
                val newlyPressed = previous.inv() and mask
                axisMask = mask
                val blocked = rewindBlocksInput()
                val armed = chord.fastForwarding
                // While select is held, a newly pressed direction fires its select-layer hotkey;
                // when several bits turn on together, the lowest bit wins.
                val edge = if (armed && newlyPressed != 0) {
                    if (armed) chord.chordFired = true
                    val keyCode = if ((newlyPressed and 0x10) != 0) 19
                    else if ((newlyPressed and 0x20) != 0) 20
                    else if ((newlyPressed and 0x40) != 0) 21
                    else 22
                    chord.hotkeyFor(chord.map.labelFor(keyCode, true), blocked)
                } else ChordEdge(false, false, false, false)
                noteRewindChord(event.eventTime)
                publishInput(edge)
            }
            return true
        }
        // Other motion goes to the platform.
        return super.dispatchGenericMotionEvent(event)
    }

    /**
     * All key handling goes through dispatchPlayKey; the log below only traces one key code.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val consumed = dispatchPlayKey(event)
        if (event.keyCode == 110 && (applicationInfo.flags and 2) != 0) {
            Log.i(
                TAG,
                "[menu-key-365] keyCode=" + event.keyCode + " action=" + event.action + " repeatCount=" +
                    event.repeatCount + " consumed=" + consumed + " menuOpen=" + menuOpen
            )
        }
        return consumed
    }

    /**
     * While the name editor is open, touches outside it are swallowed; during exit or power-off
     * every touch is.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (!exiting && !poweringOff) {
            if (nameField != null && !touchOnNameField(event)) return true
            return super.dispatchTouchEvent(event)
        }
        return true
    }

    /**
     * Opens a one-line editor, with its pad, over the menu, laid out on a 960x640 plate scaled to
     * fit; any open editor is cancelled first. done receives the new text, or the old text on
     * cancel.
     */
    override fun editCustomName(current: String, done: (String?) -> Unit) {
        if (nameField != null) dismissNameField(false)
        @Suppress("UNCHECKED_CAST")
        val field = KeyAwareEditText(this, EmuDispatch(this, 4) as (KeyEvent) -> Boolean, ActivityThunk(this, 8) as () -> Unit)
        field.setText(current)
        field.setSingleLine(true)
        field.setSelection(field.text.length)
        field.background = null
        field.setTextColor(-263937)
        field.typeface = getMenuFont(this)
        field.gravity = 8388629
        field.includeFontPadding = false
        field.setPadding(0, 0, 0, 0)
        field.imeOptions = 6
        field.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == 6) {
                dismissNameField(true); true
            } else false
        }
        // When views are not laid out yet, sizes fall back to the menu, then the content root,
        // then 640 high and 1.5 times as wide.
        val menuHeight = menu.height.takeIf { it > 0 } ?: contentRoot.height.takeIf { it > 0 } ?: 640
        val content = contentRoot.width.takeIf { it > 0 } ?: (menuHeight * 3 / 2)
        // Fit the 960x640 plate into the available area.
        val metrics = if (content > 1 && menuHeight > 1) {
            val w = content.toFloat()
            val h = menuHeight.toFloat()
            // Example: content 1920 wide and 1080 high gives fit 1.6875 and a plate of 1137.8 by
            // 640, so the field starts 581.8 plate units in, is (1137.8 - 32 - 581.8) x 1.6875 =
            // 884 px wide and 70 px high.
            val fit = minOf(w / 960f, h / 640f)
            val plateWidth = w / fit
            val plateHeight = h / fit
            PlateMetrics(plateWidth, plateHeight, AppHelpers.clampNonNegative(plateWidth - 960f), AppHelpers.clampNonNegative(plateHeight - 640f), fit)
        } else {
            PlateMetrics(960f, 640f, 0f, 0f, 1f)
        }
        val plateWidth = metrics.wide
        val left = plateWidth - 556f
        val top = metrics.topInset() + 185f
        val scale = metrics.scale
        field.setTextSize(0, 20f * scale)
        val args = FrameLayout.LayoutParams(
            ((plateWidth - 32f - left) * scale).toInt().coerceAtLeast(1),
            (42f * scale).toInt().coerceAtLeast(1)
        )
        args.leftMargin = (left * scale).toInt(); args.topMargin = (top * scale).toInt()
        contentRoot.addView(field, args)
        nameField = field; nameDone = done; nameOriginal = current

        val pad = LorbeTixView(
            this, field, ActivityThunk(this, 9) as () -> Int,
            SessionTask(this, 13, field) as () -> Unit,
            ::cue, EmuDispatch(this, 5) as (Boolean) -> Unit
        )
        val global = FrameLayout.LayoutParams(args.width, (scale * 358f).toInt().coerceAtLeast(1))

        // The pad sits right below the field at the same width, 358 plate units high.
        global.leftMargin = args.leftMargin; global.topMargin = args.topMargin + args.height
        contentRoot.addView(pad, global)
        namePad = pad
        if (::menu.isInitialized) menu.stopRepeat()
        field.post(TaskRunner2(this, 10, field))
    }

    override fun fileName(): String? = fileName

    /**
     * Finishes without a closing transition.
     */
    override fun finish() {
        super.finish(); overridePendingTransition(0, 0)
    }

    override fun gameTitle(): String? = gameTitle

    override fun layer(): ConfigLayer = layer

    /**
     * Without an accelerometer only "auto" and "gyroscope" are offered.
     */
    override fun motionSourceChoices(): List<String> =
        if (warioSensors.accelerometer != null) SensorModes.SENSOR_MODES
        else listOf("auto", "gyroscope")

    /**
     * Returns false without touching the core when it is not running or the state is empty.
     */
    fun loadRuntimeBytes(state: ByteArray): Boolean {
        if (!done && epoch != 0L && emuRunning && state.isNotEmpty()) {
            loadRequest(state)
            return true
        }
        return false
    }

    /**
     * Quick-load hotkey; refused while any save, load or history question is pending.
     */
    fun loadRuntimeState(kind: SaveSlot) {
        if (!done && epoch != 0L && emuRunning && pendingLoad == null && pendingSave == null && !historyBusy) {
            loadSlot(kind, EmuDispatch(this, 0) as (LoadResult) -> Unit)
        }
    }

    /**
     * Loads a slot for the menu or the hotkey. Every guard failure reports FAILED. The slot is
     * read on the writer thread, a rejected state reports REJECTED, and otherwise the history
     * question runs before loadSlotWithBytes.
     */
    override fun loadSlot(kind: SaveSlot, done: (LoadResult) -> Unit) {
        val manager = transaction
        if (epoch == 0L || manager == null || pendingLoad != null || pendingSave != null || historyBusy ||
            !finishUnfinishedLoad()) {
            done(LoadResult.FAILED); return
        }
        // The manager may still hold a reservation that pendingSave and pendingLoad do not show.
        if (manager.pendingSave?.id != null || manager.getPendingLoadId() != null) {
            done(LoadResult.FAILED); return
        }
        val result = try {
            var value: app.lorbetix.LoadResult? = null
            val currentWriter = writer
            // Without a writer the read runs on the calling thread.
            if (currentWriter == null) value = manager.loadSlot(kind)
            else currentWriter.runAndWait { value = manager.loadSlot(kind) }
            value ?: app.lorbetix.LoadResult.Failed
        } catch (e: IOException) { Log.e("EMU", "load", e); done(LoadResult.FAILED); return }
        catch (e: OutOfMemoryError) { Log.e("EMU", "load", e); done(LoadResult.FAILED); return }
        val state = when (result) {
            is app.lorbetix.LoadResult.Failed -> { done(LoadResult.FAILED); return }
            is app.lorbetix.LoadResult.Rejected -> {
                done(LoadResult.REJECTED)
                return
            }
            is app.lorbetix.ReadyState -> result.state
        }
        // A ready but empty state is not sent to the core.
        if (state.isEmpty()) { done(LoadResult.FAILED); return }
        historyAction(
            FunctionDispatch(6, result) as () -> HistoryRetention?,
            LazyInitializer(4) as () -> Unit,
            onProceed = { retention -> loadSlotWithBytes(manager, kind, done, state, retention) },
        )
    }

    override fun markRejected(kind: SaveSlot) {
        rejectedSlots.add(kind)
    }

    /**
     * Tilt games that are not Wario motion games need an accelerometer. Otherwise the gyroscope
     * path is taken unless the source is "accelerometer" and one exists, or another source finds
     * no gyroscope but an accelerometer. The gyroscope path needs calibration supported and
     * enabled; the accelerometer path always allows calibration.
     */
    override fun motionCalibrateAvailable(): Boolean {
        if (!motionSensitivityAvailable()) return false
        if (Native.isTiltMotionGame() && !Native.isWarioMotionGame()) {
            return warioSensors.accelerometer != null
        }
        val source = motionSource
        val usesGyroscope = if (source == "accelerometer") {
            warioSensors.accelerometer == null
        } else {
            source == "gyroscope" || warioSensors.gyroscope != null ||
                warioSensors.accelerometer == null
        }
        if (usesGyroscope) {
            val calibration = warioSensors.gyroCalibration
            return calibration.supported && calibration.enabled
        }
        return true
    }

    override fun motionSensitivityAvailable(): Boolean =
        Native.isWarioMotionGame() || Native.isTiltMotionGame()

    override fun motionSource(): String? = motionSource

    override fun motionSourceAvailable(): Boolean =
        Native.isWarioMotionGame() && warioSensors.gyroscope != null

    /**
     * Each imported entry that is not rejected and has a saveable or usable line is added,
     * disabled, under a new random id and gets a default name when its description is blank.
     * Changes are written once for the batch; returns false when nothing was added.
     */
    override fun importCustomCheats(entries: List<ImportedCheat>): Boolean {
        val roster = customBook
        var next = changes; var changed = false
        for (imported in entries) {
            if (imported.rejected) continue
            val originalText = imported.originalText.trim()
            val normalized = CheatUtils.toEditForm(originalText)
            if (!normalized.canSave && !normalized.hasUsableLine()) continue
            val id = UUID.randomUUID().toString()
            val name = imported.description.trim().ifEmpty { "未命名" }
            roster.entries.add(CustomCheat(id, name, imported.groupName, originalText, enabled = false))
            next = next.withCustomEntry('A', "u/$id", false, name, imported.groupName, originalText)
            changed = true
        }
        if (!changed) return false
        changes = next
        val store = cheats
        RosterParser.applyChanges(store, next)
        writeSessionQuiet()
        pushCheats()
        return true
    }

    /**
     * Shows the text in the overlay from now for durationMs; ignored after done or before the
     * overlay exists.
     */
    override fun hint(text: String, spot: HintPosition, durationMs: Long) {
        if (done || !::hints.isInitialized) return
        hints.showing = text
        hints.showStart = SystemClock.uptimeMillis()
        hints.showDuration = durationMs
        hints.requestFrame()
    }

    /**
     * Arrives on the core's thread: rumble stops at once and the rest runs on the main thread.
     */
    override fun onCoreFatal() {
        cartridgeRumble.stop()
        runOnUiThread(EmuActionTask(this, 10))
    }

    /**
     * The core refused a loaded state, so the undo copy is rolled back (commit false). A
     * successful rollback is reported as REJECTED and anything else as FAILED; with no load
     * request, a rollback marks the quick slot rejected.
     */
    override fun onCoreReject() {
        val pendingLoad = this.pendingLoad
        val loadId = if (pendingLoad != null) pendingLoad.epoch else transaction?.getPendingLoadId()
        val result = if (loadId != null) finishLoadRequest(loadId, false) else IoSkipped
        this.pendingLoad = null
        val wrote = result is WriteSuccess
        // Uses the pendingLoad read above, so clearing the field does not lose the callback.
        runOnUiThread { reportRejected(pendingLoad, wrote) }
    }

    /**
     * The core accepted a load: the reservation is committed, and the outcome goes to the
     * request's callback, or to the quick-load hint, on the main thread.
     */
    override fun onLoadOk(index: Int) {
        val pendingLoad = this.pendingLoad
        val loadId = if (pendingLoad != null) pendingLoad.epoch else transaction?.getPendingLoadId()
        val result = if (loadId != null) finishLoadRequest(loadId, true) else IoSkipped
        this.pendingLoad = null
        val wrote = result is WriteSuccess
        runOnUiThread { reportLoaded(pendingLoad, wrote, index) }
    }

    /**
     * Entry point for state traffic from the core, by opcode: 1 resume capture written on the
     * writer, 2 save capture, 3 quick-slot load, 4 posts a copy of first to the writer, 5 load
     * into Native.pendingKind's slot, 6 load acknowledgement, 7 runs a copy of second on the main
     * thread. The return value is the reply the core receives.
     */
    override fun onEmuBytes(
        opcode: Int,
        data: ByteArray?,
        index: Int,
        label: String?,
        first: ByteArray?,
        second: ByteArray?,
    ): ByteArray? {
        val capture = if (opcode == 1) synchronized(waitLock) { waitingCapture } else null
        var reply: ByteArray? = null
        // Once opcode 1 is queued, the writer task receives the waiter; every other exit releases it here.
        var queued = false
        try {
            when (opcode) {
                1 -> {
                    val writer = this.writer ?: throw IllegalStateException("没有写盘线程")
                    // Copies, so the writer thread owns its arrays after this call returns.
                    val dataCopy = data?.copyOf()
                    val firstCopy = first?.copyOf()
                    val secondCopy = second?.copyOf()
                    writer.post { storeResume(dataCopy ?: ByteArray(0), index, label.orEmpty(), firstCopy ?: ByteArray(0), secondCopy ?: ByteArray(0), capture) }
                    queued = true
                }
                2 -> reply = handleQuickSave(data, index, label.orEmpty(), first, second)
                3 -> reply = loadCaptured(SaveSlot.QUICK, data, index, label.orEmpty(), first, second)
                4 -> if (first != null) {
                    val copy = first.copyOf()
                    writer?.post { SessionTask(this, 7, copy)() }
                }
                5 -> {
                    // An index outside SaveSlot returns null as the reply.
                    val kind = SaveSlot.entries.getOrNull(Native.pendingKind) ?: return null
                    reply = loadCaptured(kind, data, index, label.orEmpty(), first, second)
                }
                6 -> reply = acknowledgeLoadBytes(data, index, label.orEmpty(), first, second)
                7 -> {
                    val copy = second?.copyOf()
                    runOnUiThread(TaskRunner2(this, 8, copy))
                }
            }
        } catch (e: Exception) {
            // Any failure posts an error step to the main thread and abandons the pending save or
            // load for this opcode.
            Log.e("EMU", "save", e)
            runOnUiThread(EmuActionTask(this, 7))
            abandonPending(opcode)
        } finally {
            if (opcode == 1 && !queued) signalWait(capture, false)
        }
        return reply
    }

    /**
     * Order: language and sounds, the life number, immersive full screen, the UI, launch
     * validation, the writer, an optional backup recorder, cheats, then save-directory setup on
     * the writer thread. A launch error ends the start here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.i("EMU", "launch_create at_ns=${System.nanoTime()}")
        super.onCreate(savedInstanceState)
        volumeControlStream = android.media.AudioManager.STREAM_MUSIC
        overridePendingTransition(0, 0)
        applyMenuLanguage()
        menuSound = SoundEffects(this, intent.getBooleanExtra("ui_sound", true))
        // Each new instance takes the next number and becomes the latest one.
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
        val journal = saves ?: return
        writer = SaveWriter(this)
        // A backup source counts only with a save base of exactly 40 lowercase hex digits.
        val backupId = intent.getStringExtra("backup_source")
            ?.takeIf(String::isNotBlank)
            ?.takeIf { Regex("[0-9a-f]{40}").matches(journal.base) }
        if (backupId != null) {
            backupRecorder = RequestQueue(
                SessionBackupStore(journal.directory, journal.base, backupId),
                intent.getLongExtra("backup_after_sequence", 0L),
            )
        }
        // Cheats and roster load on the main thread before the core starts, so pushCheats in
        // completeRunning sees them.
        loadCheats(intent.getStringExtra("cheats_path"))
        loadRoster(intent.getStringExtra("custom_cheats_path"))
        writer?.post { ActivityTargetThunk(this, journal, 1).invoke() }
    }

    /**
     * Tears down in order: effects and sensors, the editor, the exit thread, pulses, sounds, the
     * core, the described session, then the writer, which closes on a daemon thread so the main
     * thread does not wait on the join.
     */
    override fun onDestroy() {
        cartridgeRumble.stop()
        warioSensors.unregister()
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
            sound.pool?.release()
        }
        menuSound = null
        if (epoch != 0L) Native.stop(epoch)
        if (describedOpen) { Native.closeDescribed(); describedOpen = false }
        val pending = writer; writer = null
        Thread(TaskRunner2(pending, 9, this), "save-writer-close")
            .apply { isDaemon = true }.start()
        // Clears the core callback only if it still points here, so a newer instance keeps its
        // own.
        if (Native.callback === this) Native.callback = null
        super.onDestroy()
        // Only a finishing newest instance ends the process; the step is posted to run after
        // super.onDestroy, and killIfLatest checks again.
        if (isFinishing && life == latestLife) {
            val endedLife = life
            handler.post { killIfLatest(endedLife) }
        }
    }

    /**
     * Stops effects, sounds and sensors, persists rewind, clears input and pauses. While playing,
     * it then waits for a resume capture (up to 3 seconds) and writes a session note before
     * super.onPause.
     */
    override fun onPause() {
        resumedActivity = false
        cartridgeRumble.stop()
        pollFps()

        warioSensors.unregister()
        batteryWatch.context?.unregisterReceiver(batteryWatch.receiver)
        batteryWatch.context = null
        clock.pause(SystemClock.elapsedRealtime())
        menuSound?.let { sound ->
            sound.pool?.let { pool ->
                for (streamId in sound.activeStreams.values) pool.stop(streamId)
                sound.activeStreams.clear()
            }
        }
        if (::rewind.isInitialized) {
            // A direction still held when pausing will not press in the preview after returning
            // until the stick centres.
            if (previewAxis.value != 0) previewAxis.flag = false
            rewind.holdState.index = 0
            rewind.dragging2 = false
            Native.rewindPersist()
        }
        clearInput()
        if (!done && epoch != 0L) pausePlay()
        Log.i("EMU", "lifecycle pause running=$emuRunning play_time_ms=${clock.elapsedAt(SystemClock.elapsedRealtime())}")
        if (!done && !exiting && emuRunning) {
            requestAndWait(1)
            writeSessionQuiet()
        }
        super.onPause()
    }

    /**
     * Registers the battery receiver and resumes play unless a menu, an exit or a finish is in the
     * way.
     */
    public override fun onResume() {
        super.onResume()
        resumedActivity = true
        val watch = batteryWatch
        // Register the battery receiver only once and take the sticky level right away.
        if (watch.context == null) {
            watch.context = this
            val filter = IntentFilter("android.intent.action.BATTERY_CHANGED")
            val intent = registerReceiver(watch.receiver, filter)
            if (intent != null) {
                watch.level = AppHelpers.readPowerInfo(intent)
            }
        }
        if (!done && !exiting && emuRunning && !menuOpen) {
            resumePlay()
        }
        Log.i(
            "EMU",
            "lifecycle resume running=" + emuRunning + " menu=" + menuOpen + " play_time_ms=" +
                clock.elapsedAt(SystemClock.elapsedRealtime()),
        )
    }

    override fun romFolder(): String = when {
        intent.hasExtra("rom_folder") -> intent.getStringExtra("rom_folder")?.trim().orEmpty()
        intent?.data == null -> ""
        intent.data!!.scheme != "file" -> ""
        else -> {
            val uri = intent.data!!
            val path = uri.path?.takeIf { it.isNotEmpty() }
                ?: uri.schemeSpecificPart?.removePrefix("//")?.let { Uri.decode(it) }?.takeIf { it.isNotEmpty() }
                ?: return ""
            File(path).parent ?: ""
        }
    }

    override fun rtcAvailable() = Native.isRtcGame()

    override fun rtcOffsetHours() = rtcOffsetHours

    override fun wallClockMs() = System.currentTimeMillis()

    override fun solarAvailable() = Native.isSolarGame()

    override fun solarLevel() = solarLevel

    override fun rumbleAvailable() = Native.isRumbleGame()

    override fun onRumble(level: Int) {
        cartridgeRumble.feed(level)
    }

    override fun surfaceCreated(holder: SurfaceHolder) = Unit

    /**
     * The surface goes to the core tagged with this instance's life number; surfaceDestroyed sends
     * null with the same tag.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        Native.setSurface(holder.surface, life)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        Native.setSurface(null, life)
    }

    /**
     * Builds menu preview images on the core's thread from an ARGB_8888 frame: the full bitmap,
     * the clip rect, a thumbnail of the clip and a scaled full image. Stale serials, missing
     * pixels or a buffer shorter than w x h x 4 produce nothing.
     */
    override fun onPreview(
        serial: Int, w: Int, h: Int, ox: Int, oy: Int, cw: Int, ch: Int, pixels: ByteArray?,
    ) {
        if (done || pixels == null || serial != outputSerial) return
        val configuredFrame = Rect(ox, oy, ox + cw, oy + ch)
        val views = if (w > 0 && h > 0 && pixels.size >= w * h * 4) {
            val source = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
                copyPixelsFromBuffer(ByteBuffer.wrap(pixels, 0, w * h * 4))
            }
            // Frames whose clip inside the bitmap is smaller than 2x2 are skipped.
            val rect = Rect(configuredFrame)
            if (!rect.intersect(0, 0, source.width, source.height) || rect.width() < 2 || rect.height() < 2) {
                null
            } else {
                val metrics = if (source.width > 1 && source.height > 1) {
                    // Example: a 1920 by 1080 source gives unit 1.6875, so the thumbnail is
                    // roundPx(607.5) by roundPx(405).
                    val unit = minOf(source.width / 960f, source.height / 640f)
                    val plateWidth = source.width / unit
                    val plateHeight = source.height / unit
                    PlateMetrics(
                        plateWidth,
                        plateHeight,
                        clampNonNegative(plateWidth - 960f),
                        clampNonNegative(plateHeight - 640f),
                        unit,
                    )
                } else {
                    PlateMetrics(960f, 640f, 0f, 0f, 1f)
                }
                val clipped = Bitmap.createBitmap(source, rect.left, rect.top, rect.width(), rect.height())
                val unit = metrics.scale
                val thumbnail = AppHelpers.resizeBitmap(clipped, roundPx(360f * unit), roundPx(240f * unit))
                // The clip is recycled when it is neither the thumbnail nor the source.
                if (clipped !== thumbnail && clipped !== source) clipped.recycle()
                val crop = computeCropRect(source.width, source.height, 0f, 0f)
                FrameBuffers(
                    source,
                    rect,
                    thumbnail,
                    AppHelpers.resizeBitmap(source, roundPx(crop.width() * unit), roundPx(crop.height() * unit)),
                )
            }
        } else {
            null
        }
        if (views == null) return
        runOnUiThread {
            // Checked again on the main thread, since the menu may have closed or a newer request
            // may have taken over; buffers that go unused are recycled.
            if (outputSerial != serial || menuOpen || done) views.recycle() else pendingOutput?.invoke(views)
        }
    }

    /**
     * Each call replaces the pending receiver and the serial, so only the latest request gets a
     * preview.
     */
    override fun requestOutput(deliver: (FrameBuffers) -> Unit) {
        if (epoch == 0L) return
        pendingOutput = deliver
        outputSerial++
        Native.requestPreview(outputSerial)
    }

    /**
     * Latest frame from the core as a bitmap, or null before start or when there is no frame.
     */
    override fun preparedFrame(): Bitmap? {
        if (epoch == 0L) return null
        val argb = Native.takeLatestFrame() ?: return null
        return argb.toFrameBitmap()
    }

    /**
     * Asks the core for a frame (request 7); deliverFrame hands the result to deliver once.
     */
    override fun requestFrame(deliver: (Bitmap?) -> Unit) {
        if (epoch == 0L) return
        pendingFrame = deliver
        Native.request(7)
    }

    /**
     * Restarts (request 8) only from an open menu in a live session, after settling any unfinished
     * load, then closes the menu.
     */
    override fun restartGame() {
        if (!done && !exiting && !destroyed && menuOpen && emuRunning && epoch != 0L) {
            if (!finishUnfinishedLoad()) return
            Native.request(8)
            closeMenu()
        }
    }

    /**
     * Adds or edits a custom cheat whose code parses in codebreaker form. A new cheat gets a
     * random id; an edit keeps its group and enabled state. Returns the id, or null when the code,
     * the id or the target is invalid.
     */
    override fun saveCustomCheat(id: String?, name: String, original: String): String? {
        val code = original.trim()
        var result: Pair<SessionChanges, String>? = null
        if (parseCheatCode(code).codebreaker != null) {
            val cheatId = id ?: UUID.randomUUID().toString()
            if (RosterParser.isValidField(cheatId)) {
                val existing = customBook.entries.firstOrNull { it.id == cheatId }
                // A given id must name an existing custom cheat; no id adds a new one.
                if (id == null || existing != null) {
                    val group = existing?.group ?: ""
                    val enabled = existing?.enabled ?: false
                    val trimmedName = name.trim()
                    if (existing == null) {
                        customBook.entries.add(CustomCheat(cheatId, trimmedName, group, code, enabled))
                    } else {
                        existing.name = trimmedName
                        existing.code = code
                    }
                    val next = changes.withCustomEntry(
                        if (id == null) 'A' else 'E', "u/$cheatId", enabled, trimmedName, group, code,
                    )
                    result = next to cheatId
                }
            }
        }
        if (result == null) return null
        changes = result.first
        RosterParser.applyChanges(cheats, changes)
        writeSessionQuiet()
        pushCheats()
        return result.second
    }

    override fun sessionMs() = clock.elapsedAt(SystemClock.elapsedRealtime())

    override fun screenPixels(): Pair<Int, Int> {
        val b = windowManager.currentWindowMetrics.bounds
        return b.width() to b.height()
    }

    /**
     * Unknown keys change nothing.
     */
    override fun setCheatEnabled(key: String, on: Boolean) {
        if (!cheats.setEntryEnabled(key, on)) return
        changes = changes.withCheatState(key, on)
        writeSessionQuiet()
        pushCheats()
    }

    /**
     * Refuses ids containing tab, newline, carriage return or slash, ids without a table entry,
     * and cheats whose code has an error.
     */
    override fun setCustomEnabled(id: String, on: Boolean): Boolean {
        if (id.isEmpty() || id.any { it == '\t' || it == '\n' || it == '\r' || it == '/' }) return false
        val key = "u/$id"
        if (cheats.entries.none { it.key == key }) return false
        var next: SessionChanges? = null
        val existing = customBook.entries.firstOrNull { it.id == id }
        if (existing != null && CheatUtils.codeError(existing.code) == null) {
            existing.enabled = on
            val changeKey = "u/$id"
            val custom = changes.custom
            // If a custom change for this id exists, a copy with the new enabled state is appended
            // and normalized; otherwise a plain cheat-state change is recorded.
            next = if (custom.any { it.key == changeKey }) {
                val last = custom.lastOrNull { it.key == changeKey }
                if (last == null) {
                    changes.withCheatState(changeKey, on)
                } else {
                    changes.copy(custom = custom + last.copy(enabled = on)).normalized()
                }
            } else {
                changes.withCheatState(changeKey, on)
            }
        }
        if (next == null) return false
        if (!cheats.setEntryEnabled(key, on)) return false
        changes = next
        writeSessionQuiet()
        pushCheats()
        return true
    }

    /**
     * Builds the slot card: bytes are read on the writer, then the status is chosen. No file gives
     * EMPTY; an undecodable file UNREADABLE_BARE; anything but an accepted mgba state, or a
     * rejected slot, UNREADABLE; otherwise READY or NO_SHOT depending on the screenshot.
     */
    override fun readSlot(kind: SaveSlot): SlotFace {
        var bytes: ByteArray? = null
        try {
            writer?.submit { bytes = saves?.readKind(kind) }
        } catch (e: IOException) {
            Log.e("EMU", "slot", e)
            hint(
                getString(R.string.hint_save_failed),
                HintPosition.BOTTOM_START,
                1_500L,
            )
            return SlotFace(kind, SlotStatus.UNREADABLE_BARE, null, null)
        } catch (e: OutOfMemoryError) {
            Log.e("EMU", "slot", e)
            // A read that runs out of memory goes on with an empty array.
            bytes = ByteArray(0)
        }
        val data = bytes
        val rejected = rejectedSlots.contains(kind)
        if (data == null) return SlotFace(kind, SlotStatus.EMPTY, null, null)
        val read = StateContainer.readSafely(data)
        if (read is DecodeEmpty) return SlotFace(kind, SlotStatus.UNREADABLE_BARE, null, null)
        val image = (read as OkStateImage).image
        val coreId = image.coreId
        // Only "mgba" states map to a core key here.
        val slotCore = if (coreId == "mgba") "mgba-gba" else null
        val version = image.stateVersion
        val compat = when {
            slotCore == null -> SaveUnsupported
            slotCore != "mgba-gba" -> ForeignCore(slotCore, "mgba-gba")
            coreId == "mgba" && version <= 16777223L && version >= 16777216L -> SaveOk
            else -> SaveUnsupported
        }
        val shot = image.shot
        // Only mGBA states of a known format version, not rejected before, can be loaded.
        val status = if (compat is SaveOk && coreId == "mgba" && version <= 16777223L && version >= 16777216L && !rejected) {
            if (shot == null) SlotStatus.NO_SHOT else SlotStatus.READY
        } else {
            SlotStatus.UNREADABLE
        }
        return SlotFace(kind, status, image.writtenAtUnixMs, shot)
    }

    /**
     * Refuses while anything is pending, then runs the history question (which only a quick save
     * carries) and captures.
     */
    override fun saveSlot(kind: SaveSlot, onDone: (Boolean) -> Unit) {
        val database = transaction
        if (database == null || epoch == 0L || pendingSave != null || pendingLoad != null || historyBusy || !finishUnfinishedLoad()) {
            onDone(false)
            return
        }
        if (database.pendingSave?.id != null || database.getPendingLoadId() != null) {
            onDone(false)
            return
        }
        historyAction(
            { saveSlotRetention(database, kind) },
            { saveSlotSkipped() },
        ) { retention -> saveSlotCapture(database, kind, onDone, retention) }
    }

    /**
     * Runs the swap on the writer; an error shows the save-failed hint and returns false.
     */
    override fun swapQuickWithPrevious(): Boolean {
        var swapped = false
        try {
            writer?.submit { swapped = Ref.BooleanRef().also { swapQuickWithPreviousFiles(it) }.element }
        } catch (e: Exception) {
            Log.e("EMU", "slot", e)
            hint(
                getString(R.string.hint_save_failed),
                HintPosition.BOTTOM_START,
                1_500L,
            )
        }
        return swapped
    }

    /**
     * Quick-save hotkey: saves the quick slot and writes a session note when done, whatever the
     * outcome.
     */
    fun saveRuntimeState() {
        if (!done && epoch != 0L && emuRunning && pendingLoad == null && pendingSave == null && !historyBusy) {
            saveSlot(SaveSlot.QUICK) { writeSessionQuiet() }
        }
    }

    companion object {
        private const val FPS_POLL_MS = 250L
        private const val HINT_RESUME_MS = 4000L
        private const val HINT_SAVE_MS = 1500L
        private const val TAG = "EMU"

        /**
         * Life number of the newest instance; killIfLatest compares against it.
         */
        @Volatile
        private var latestLife = 0
        private val nextLife = AtomicInteger()
        private fun requestNativeCapture(kind: Int) {
            Native.request(kind)
        }
        /**
         * Daemon thread, so an exit task never keeps the process alive.
         */
        fun exitThread(runnable: Runnable): Thread {
            val thread = Thread(runnable, "emu-exit")
            thread.isDaemon = true
            return thread
        }

        // The activity steps that the lambda classes (ActivityThunk, EmuDispatch,
        // ActivityTargetThunk, TargetPairThunk) call by these names.
        @JvmStatic fun isLightSensorPresent(activity: EmuActivity): Boolean = activity.hasLightSensor

        @JvmStatic fun getMotionSource(activity: EmuActivity): String? = activity.motionSource

        @JvmStatic fun isCartridgeRumble(activity: EmuActivity): Boolean = activity.layer.value("rumble") == "on"

        @JvmStatic fun readWarioSensors(activity: EmuActivity): MotionSensorListener = activity.warioSensors

        @JvmStatic fun getWarioSensors2(activity: EmuActivity): MotionSensorListener = activity.warioSensors

        @JvmStatic fun createCartridgeRumble(activity: EmuActivity): VibrationController = activity.cartridgeRumble

        /** The battery receiver saw a new level: the menu's battery mark is redrawn. */
        @JvmStatic fun watchBattery(activity: EmuActivity): Any = run { if (activity::menu.isInitialized) activity.menu.refreshBattery() }

        @JvmStatic fun editCustomName4(activity: EmuActivity): Any = activity.cancelNameField()

        @JvmStatic fun readFocusAccent(activity: EmuActivity): Int = activity.nameFieldAccent()

        @JvmStatic fun restoreRuntimeState(activity: EmuActivity, result: LoadResult): Any = activity.loadRuntimeStateResult(result)

        @JvmStatic fun saveRuntimeState2(activity: EmuActivity, saved: Boolean): Any = activity.writeSessionQuiet()

        @JvmStatic fun readLaunch2(activity: EmuActivity, key: String): String? = activity.intent.getStringExtra(key)

        @JvmStatic fun readLaunch3(activity: EmuActivity, key: String): String? = activity.intent.getStringExtra(key)

        @JvmStatic fun onNameFieldKey(activity: EmuActivity, event: KeyEvent): Boolean = activity.onNameFieldKey(event)

        @JvmStatic fun setCustomNameSaved(activity: EmuActivity, save: Boolean): Any = activity.closeNameField(save)

        @JvmStatic fun onSavesOpened(activity: EmuActivity, saves: JournalStore): Any = activity.startNative(saves)

        @JvmStatic fun onCreate2(activity: EmuActivity, saves: JournalStore): Any = activity.openSaves(saves)

        @JvmStatic fun writeSession(saves: JournalStore, note: SessionNote): Any = saves.writeSession(note)

        /** The exit path's session-note write (TargetPairThunk's other kind). */
        @JvmStatic fun onConfirmExitChoice(saves: JournalStore, note: SessionNote): Any = saves.writeSession(note)

        @JvmStatic fun onCoreReject2(load: GroupSummary?, rejected: Boolean, activity: EmuActivity) =
            activity.reportRejected(load, rejected)

        /** The splash keeps its bitmap scaled to the integer-fitted rect of the laid-out view. */
        @JvmStatic fun placeSplash(
            view: ImageView, bitmap: Bitmap, content: View?,
            left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
        ) {
            // The bitmap is stretched to the rect's size and moved to its corner.
            val rect = AppHelpers.computeViewport("integer", view.width, view.height)
            val matrix = Matrix()
            matrix.setScale(
                rect.width().toFloat() / bitmap.width,
                rect.height().toFloat() / bitmap.height
            )
            matrix.postTranslate(rect.left.toFloat(), rect.top.toFloat())
            view.imageMatrix = matrix
        }

        /** The startup backup was approved: it is written on the save writer, then the start goes on. */
        @JvmStatic fun prepareStartBackup(activity: EmuActivity, onReady: () -> Unit, retention: HistoryRetention?) {
            activity.writer?.post {
                try {
                    val saves = activity.saves ?: return@post
                    // requireConfirmation checks the fresh retention against the one approved; a
                    // HistoryConfirmationException sends the question again.
                    activity.startBackupRetention()?.requireConfirmation(retention)
                    if (retention != null) {
                        activity.backupRecorder?.run { store.recordApprovals(retention) }
                    }
                    // A snapshot of the main save is queued with the backup as its baseline.
                    val baselineBytes = saves.readMain()
                    var baseline: HistoryRetention? = null
                    if (baselineBytes != null) {
                        baseline = activity.backupRecorder?.run { store.buildSnapshot(baselineBytes) }
                    }
                    val entry = saves.readMainOrCached()
                    if (entry != null) {
                        activity.backupRecorder?.enqueue(entry, System.currentTimeMillis(), baseline)
                    }
                    activity.runOnUiThread { runStartBackupAction(activity, onReady) }
                } catch (e: HistoryConfirmationException) {
                    activity.runOnUiThread { runPrepareStartBackup(activity, onReady) }
                } catch (e: Exception) {
                    Log.e("EMU", "backup", e)
                    activity.runOnUiThread { activity.finishLoadFailed("backup_failed") }
                }
            }
        }

        /** The history preview of a slot save (SessionTask kind 8): only a quick save carries one. */
        @JvmStatic fun bindSaveSlot(manager: SaveSlotManager, slot: SaveSlot): HistoryRetention? =
            if (slot == SaveSlot.QUICK) manager.directory.loadQuick() else null

        /** The history question's cancel path. */
        @JvmStatic fun editHistoryNote(activity: EmuActivity, onCancel: () -> Unit) {
            activity.historyBusy = false
            onCancel()
        }

        /** The history question's proceed path. */
        @JvmStatic fun retentionConfirmed(activity: EmuActivity, onProceed: (HistoryRetention?) -> Unit, retention: HistoryRetention?) {
            activity.historyBusy = false
            onProceed(retention)
        }

        /** The startup backup question's proceed path (BackgroundTask2 kind 6), as [retentionConfirmed]. */
        @JvmStatic fun showStartBackupDialog2(activity: EmuActivity, onStart: (HistoryRetention) -> Unit, retention: HistoryRetention) {
            activity.historyBusy = false
            onStart(retention)
        }

        /** A slot read on the save writer. */
        @JvmStatic fun selectSlot(bytes: Ref.ObjectRef<ByteArray?>, activity: EmuActivity, slot: SaveSlot) {
            bytes.element = activity.saves?.readKind(slot)
        }

        /** A history preview taken on the save writer. */
        @JvmStatic fun runPendingAction(found: Ref.ObjectRef<HistoryRetention?>, preview: () -> HistoryRetention?) {
            found.element = preview()
        }

        /** The quick or slot save's write on the save writer; [wrote] tells whether the state was stored. */
        @JvmStatic fun applyPendingSave(
            activity: EmuActivity, state: ByteArray?, sram: ByteArray?, pending: PendingSave?, wrote: Ref.BooleanRef,
            version: Int, tag: String, extra: ByteArray?,
        ) {
            if (sram != null) {
                activity.flushSram(sram)
            }
            val transaction = activity.transaction ?: return
            // Uses the request's id, or the manager's reservation for a save started elsewhere.
            val id = if (pending != null) pending.id else transaction.pendingSave?.id
            if (id == null) {
                return
            }
            if (state != null && state.isNotEmpty()) {
                val image = activity.stateImage(state, version, tag, extra)
                val bytes = StateContainer.encode(image)
                val write = transaction.pendingSave
                var written = false
                // Only the matching reservation is written. The finally clears it even if the
                // write throws, and the error then reaches the caller of submit.
                if (write != null && write.id == id) {
                    try {
                        EmuHelpers.writeSnapshot(transaction.directory, write.kind, bytes, write.approved)
                    } finally {
                        val current = transaction.pendingSave
                        if (current != null && current.id == id) {
                            transaction.pendingSave = null
                        }
                    }
                    written = true
                }
                wrote.element = written
                return
            }
            // An empty capture writes nothing and releases the reservation; wrote stays false.
            val write = transaction.pendingSave
            if (write != null && write.id == id) {
                transaction.pendingSave = null
            }
        }

        /** The running state written into the reserved load slot on the save writer; [failed] stays true unless it was. */
        @JvmStatic fun applyPendingLoad(
            state: ByteArray?, activity: EmuActivity, pending: GroupSummary?, sram: ByteArray?, failed: Ref.BooleanRef,
            format: Int, coreKey: String, screenshot: ByteArray?,
        ) {
            val transaction = activity.transaction ?: return
            if (state != null && state.isNotEmpty()) {
                if (sram != null) activity.flushSram(sram)
                val id = pending?.epoch ?: transaction.getPendingLoadId() ?: return
                val runningImage = activity.stateImage(state, format, coreKey, screenshot)
                val runningContainer = StateContainer.encode(runningImage)
                val reservation = transaction.pendingLoad
                // Writes only into the reservation matching this id. IoSkipped is not
                // WriteSuccess, so a mismatch also reports failure.
                val result = if (reservation != null && reservation.id == id) {
                    try {
                        transaction.directory.writeUndoPending(reservation.kind, runningContainer, reservation.approved)
                        transaction.busy = true
                        WriteSuccess(true)
                    } catch (e: Exception) {
                        transaction.completeLoad(id)
                        IoFailed(false, e)
                    }
                } else {
                    IoSkipped
                }
                failed.element = result !is WriteSuccess
            }
        }

        /** The startup backup's question was cancelled: the game ends as a user exit. */
        @JvmStatic fun finishStartBackup(activity: EmuActivity): Any {
            activity.done = true
            activity.setResult(RESULT_OK, activity.resultIntent("user", null))
            activity.finish()
            return Unit
        }

        @JvmStatic fun runStartBackupStep(activity: EmuActivity): Any = activity.finishLoadFailed("backup_failed")

        /** A history preview that failed: the save-failed hint. */
        @JvmStatic fun runHistoryAction(activity: EmuActivity): Any =
            activity.hint(activity.getString(R.string.hint_save_failed), HintPosition.BOTTOM_START, 1500L)

        /** The startup backup is written: a menu opened for its question closes and the start goes on. */
        @JvmStatic fun runStartBackupAction(activity: EmuActivity, onReady: () -> Unit) {
            if (!activity.done && !activity.destroyed) {
                // A menu revealed only for the backup question is hidden directly, since no play
                // was paused for it.
                if (activity.menuOpen) {
                    activity.menuOpen = false
                    activity.menu.hide()
                }
                onReady()
            }
        }

        @JvmStatic fun runPrepareStartBackup(activity: EmuActivity, onReady: () -> Unit) {
            if (!activity.done && !activity.destroyed) activity.prepareStartBackup(onReady)
        }

        /** The exit save is over: the activity finishes once dark, or stays and says the save failed. */
        @JvmStatic fun confirmExit2(activity: EmuActivity, ok: Boolean) {
            // The activity may have been destroyed while the exit thread waited, so nothing on the
            // UI is touched then.
            if (activity.destroyed) return
            activity.exiting = false
            if (ok) {
                // Success marks done and sets the result, then waits for the fade.
                activity.done = true
                activity.setResult(RESULT_OK, activity.resultIntent("user", null))
                activity.exitSaved = true
                activity.finishWhenDark()
            } else {
                // Failure undoes the fade, reopens the menu if it was open and restores play.
                activity.cancelPowerOff(); activity.restoreAfterExitFailure()
                if (activity::hints.isInitialized) {
                    activity.hint(activity.getString(R.string.hint_save_failed), HintPosition.BOTTOM_START, 1500L)
                }
            }
        }

        /** A quick or slot save finished: its callback, or the quick-save hint. */
        @JvmStatic fun quickSave(pending: PendingSave?, saved: Boolean, activity: EmuActivity) {
            // A menu save reports through its callback, with a hint when it failed; a hotkey save
            // shows the saved or the failed hint.
            if (pending != null) {
                if (!saved) {
                    activity.hint(activity.getString(R.string.hint_save_failed), HintPosition.BOTTOM_START, 1500L)
                }
                pending.callback(saved)
            } else {
                activity.hint(
                    activity.getString(if (saved) R.string.hint_saved_quick else R.string.hint_save_failed),
                    HintPosition.BOTTOM_START,
                    1500L
                )
            }
        }

        /** The saves are open: the core starts, after the startup backup unless this is the same session. */
        @JvmStatic fun onSavesReady(activity: EmuActivity, sameSession: Boolean, saves: JournalStore) {
            if (!activity.destroyed && !activity.done) {
                if (sameSession) activity.startNative(saves) else activity.prepareStartBackup { activity.startNative(saves) }
            }
        }

        /** A slot load that could not finish: the failure hint, then its callback with FAILED. */
        @JvmStatic fun abandonPendingLoad(activity: EmuActivity, load: GroupSummary) {
            activity.hint(activity.getString(R.string.hint_save_failed), HintPosition.BOTTOM_START, HINT_SAVE_MS)
            load.callback(LoadResult.FAILED)
        }

        @JvmStatic fun reportLoadFailure(activity: EmuActivity, load: GroupSummary) = abandonPendingLoad(activity, load)

        /** A slot save that could not finish: the failure hint, then its callback with false. */
        @JvmStatic fun abandonPending2(activity: EmuActivity, save: PendingSave) {
            activity.hint(activity.getString(R.string.hint_save_failed), HintPosition.BOTTOM_START, HINT_SAVE_MS)
            save.callback(false)
        }

        // The steps the app.bridge/launch lambda classes call (TaskRunner2, SessionTask,
        // BackgroundTask2, Dispatcher, LazyInitializer, NamedThreadFactory, DispatchRunnable).
        @JvmStatic fun onEmuBytes3(activity: EmuActivity, frame: ByteArray?) = activity.deliverFrame(frame)

        @JvmStatic fun onEmuBytes2(activity: EmuActivity, sram: ByteArray) = activity.observeSram(sram)

        @JvmStatic fun onLoadCaptured(
            activity: EmuActivity, state: ByteArray?, sram: ByteArray?, slot: SaveSlot, frame: Int, title: String?,
            thumbnail: ByteArray?, missing: Ref.BooleanRef, empty: Ref.BooleanRef, ready: Ref.ObjectRef<ByteArray?>,
        ) = activity.applyCapturedLoad(state, sram, slot, frame, title, thumbnail, missing, empty, ready)

        @JvmStatic fun confirmExit3(saves: JournalStore?, writer: SaveWriter?, activity: EmuActivity, note: SessionNote) =
            activity.saveBeforeExit(saves, writer, note)

        /** A key typed on the name pad: the soft keyboard goes away while the pad is used. */
        @JvmStatic fun editCustomName2(activity: EmuActivity, field: KeyAwareEditText) = activity.hideNameKeyboard(field)

        @JvmStatic fun finishDestroy(writer: SaveWriter?, activity: EmuActivity) = activity.closeWriter(writer)

        @JvmStatic fun editCustomName3(activity: EmuActivity, field: KeyAwareEditText) = activity.showNameKeyboard(field)

        @JvmStatic fun swapQuickSlot(swapped: Ref.BooleanRef, activity: EmuActivity) = activity.swapQuickWithPreviousFiles(swapped)

        @JvmStatic fun deleteSlotNow(activity: EmuActivity, slot: SaveSlot) = activity.deleteSlotFiles(slot)

        @JvmStatic fun loadSlot(holder: Ref.ObjectRef<app.lorbetix.LoadResult?>, manager: SaveSlotManager, slot: SaveSlot) {
            holder.element = manager.loadSlot(slot)
        }

        @JvmStatic fun onCaptureRequest(kind: Int?) = requestNativeCapture(kind ?: 0)

        @JvmStatic fun bytesToPreview(state: ByteArray?) = Native.loadState(state)

        @JvmStatic fun newExitThread(runnable: Runnable): Thread = exitThread(runnable)

        @JvmStatic fun onPreviewFrame(activity: EmuActivity, serial: Int, buffers: FrameBuffers) = activity.deliverOutput(serial, buffers)

        /** The cancel step of a slot save or load history question: nothing to undo. */
        @JvmStatic fun saveSlotDoneHandler() = Unit

        @JvmStatic fun slotLoadedHandler() = Unit

        /**
         * Ends the process only when no newer instance was created in the meantime.
         */
        private fun killIfLatest(life: Int) {
            if (life == latestLife) {
                Process.killProcess(Process.myPid())
            }
        }
    }
}
