package com.rallezo.emu

import android.app.Activity
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import com.rallezo.app.R
import com.rallezo.state.StateContainer
import common.Keymaps
import common.Scaling
import core.BackupRecorder
import core.BatteryWatch
import core.CaptureWait
import core.CheatList
import core.CustomNames
import core.EmuClock
import core.EmuSettings
import core.Keymap
import core.NamePad
import core.NoRelease
import core.PendingChanges
import core.PendingLoad
import app.lorbetix.PendingSave
import core.ReleaseFailed
import core.ReleaseOutcome
import core.Released
import core.RewindHost
import app.lorbetix.SaveSlot
import core.SaveStore
import core.SaveTransaction
import core.SaveWatcher
import core.SelectChord
import core.SettingOptions
import core.SettingsLayer
import core.ShadeView
import core.SkipMode
import core.StateWriter
import core.TriggerInput
import core.WriteDone
import core.WriteFailed
import core.WriteSkipped
import snapshot.SaveLease
import ui.AxisPreview
import ui.CoreEffects
import ui.EmuMenu
import ui.HintPanel
import app.cheats.HintPosition
import ui.LoadResult
import ui.MenuHost
import ui.MenuSound
import ui.OutputFrame
import ui.RewindBuffer
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class EmuActivity : Activity(), SurfaceHolder.Callback, Native.Callback, MenuHost {

    private val handler = Handler(Looper.getMainLooper())
    @JvmField val clock = EmuClock()

    @Volatile @JvmField var emuRunning = false
    @Volatile private var outputSerial = 0
    private var startFresh = false
    @JvmField var menuOpen = false
    private lateinit var menu: EmuMenu
    private var shade: ShadeView? = null
    private var shadeDark: Boolean = false
    @JvmField var menuSound: MenuSound? = null
    private var waitingCapture: CaptureWait? = null
    private var life = 0
    private val batteryWatch = BatteryWatch {
        if (menuOpen && this::menu.isInitialized) menu.refreshBattery()
    }

    private var rtcOffsetHours = 0

    @Volatile private var saveActivityLease: SaveLease? = null
    private var exitSaved = false
    private var exiting = false

    @Volatile private var pendingSave: PendingSave? = null
    private var pendingOutput: ((OutputFrame) -> Unit)? = null

    @Volatile private var pendingLoad: PendingLoad? = null

    // Kind 2 drops a pending save, kinds 3, 5 and 6 drop a pending load; either is reported as failed.
    private fun abandonPending(kind: Int) {
        when (kind) {
            2 -> {
                // Only acts when a save is pending. Clearing the field before posting means a
                // second call returns early, so this path fires the save callback at most once.
                val save = pendingSave ?: return
                pendingSave = null
                val transaction = transaction
                if (transaction != null) {
                    val id = save.id
                    val reservation = transaction.saveReservation
                    // The save reservation is dropped only if it belongs to this save's id. A
                    // reservation held for another id is left in place.
                    if (reservation != null && reservation.id == id) {
                        transaction.saveReservation = null
                    }
                }
                runOnUiThread {
                    hint(getString(R.string.hint_save_failed), HintPosition.BOTTOM_START, HINT_SAVE_MS)
                    save.callback(false)
                }
            }
            3, 5, 6 -> {
                val load = pendingLoad
                // With no pending load, the transaction's active id is used instead. A restore in
                // progress is then still settled, even though there is no callback to report to.
                val id = load?.id ?: transaction?.activeId()
                if (id != null) {
                    val transaction = transaction
                    val outcome = if (transaction != null) {
                        val reservation = transaction.loadReservation
                        var result: ReleaseOutcome = NoRelease
                        // The transaction is touched only when the reservation is absent or
                        // matches this id, and there is a reservation or a pending restore to
                        // release.
                        if ((reservation == null || reservation.id == id) &&
                            (reservation != null || transaction.pendingRestore != null)
                        ) {
                            // Nothing restored and nothing written yet means the reservation is
                            // simply cancelled. Any other case goes through finishLoad with a
                            // failed flag.
                            if (transaction.pendingRestore == null && !transaction.written) {
                                if (reservation != null) {
                                    transaction.cancelLoad(id)
                                    result = Released(false)
                                }
                            } else {
                                result = transaction.finishLoad(id, false)
                            }
                        }
                        result
                    } else {
                        null
                    }
                    // Only a ReleaseFailed outcome pauses; NoRelease and Released need no extra
                    // handling.
                    if (outcome is ReleaseFailed) pauseAfterLoadIoFailure(outcome.error)
                }
                // Cleared even when no id was found, so a stale load cannot be settled twice.
                pendingLoad = null
                if (load != null) {
                    // Hint and callback are posted to the UI thread, whichever thread abandoned
                    // the load.
                    runOnUiThread {
                        hint(getString(R.string.hint_save_failed), HintPosition.BOTTOM_START, HINT_SAVE_MS)
                        load.callback(LoadResult.FAILED)
                    }
                }
            }
        }
    }
    private var writer: StateWriter? = null

    private var transaction: SaveTransaction? = null
    private var hints: HintPanel? = null
    private var saves: SaveStore? = null
    private var epoch = 0L
    private var keymap: Keymap = Keymap.DEFAULT
    /**
     * Built with the initial keymap. adoptSettings keeps chord.keymap in step with keymap.
     */
    private val chord: SelectChord = SelectChord(keymap)
    private val held = HashSet<Int>()

    private var menuChinese = false

    private var rewindLatched: Boolean = false
    private var historyBusy: Boolean = false

    private var accent = 0x6C5CE7

    private var settings: EmuSettings = EmuSettings.DEFAULT
    private var layer: SettingsLayer = SettingsLayer(EmuSettings.DEFAULT, EmuSettings.DEFAULT, emptySet())
    private var cheats: CheatList = CheatList()
    private var changes: PendingChanges =
        PendingChanges(emptyList(), emptyList(), emptyList())

    private val customBook: CustomNames = CustomNames()
    private var sessionId: String = ""

    private val coreEffects = CoreEffects(this::applyLive, this::releasePlayInput)

    private var pendingFrame: ((Bitmap) -> Unit)? = null

    @Volatile @JvmField var done = false

    private var destroyed = false

    private var frozenCoreKey: String = "mgba-gba"

    private var motionSource: String = "auto"
    private val warioSensors by lazy { readWarioSensors() }
    private val cartridgeRumble by lazy { createCartridgeRumble() }
    private val hasLightSensor: Boolean by lazy { isLightSensorPresent() }
    private var solarLevel: Int = 0
    @JvmField var resumedActivity = false
    private var skip: SkipMode = SkipMode.NONE
    @JvmField var rewind: RewindBuffer? = null

    @JvmField val previewAxis = AxisPreview().apply { active = true }

    private var axisMask = 0
    private var playGeneration: Long = 0

    private val triggerInput = TriggerInput()
    private var poweringOff = false

    private val rewindHost = RewindHost(this)

    private var nameField: EditText? = null
    private var namePad: NamePad? = null
    private var nameDone: ((String?) -> Unit)? = null

    private val rejectedSlots = HashSet<SaveSlot>()

    private val sessionPulse = Runnable { pollStatus() }

    private var contentRoot: FrameLayout? = null
    private var romUri: Uri? = null
    private var splash: ImageView? = null
    private var watcher: SaveWatcher? = null

    private val fpsPulse = Runnable { pollFps() }

    private var gameTitle = ""
    private var fileName = ""

    private var backupRecorder: BackupRecorder? = null

    private var describedText: String? = null
    private var describedOpen = false
    private var nameOriginal = ""

    private val shadeWait = Runnable {
        // Polls every 32 ms until both a shade and a running recovery exist, then removes the
        // shade.
        if (shade != null && runningRecovery() != null) {
            handler.post(shadeDone)
        } else {
            handler.postDelayed(shadeWait, 32)
        }
    }

    private val shadeDone = Runnable {
        shade?.let { (it.parent as? FrameLayout)?.removeView(it) }
        shade = null
        // Resume is offered only for a fresh start when no recovery is running.
        if (startFresh && runningRecovery() == null) offerResume()
    }

    private val waitLock = Any()

    /**
     * One thread, so exit tasks run one at a time in submission order.
     */
    private val exitTasks = Executors.newSingleThreadExecutor { runnable -> Thread(runnable) }

    private val endPulse = Runnable {
        pulse(intArrayOf(0, 80, 60, 80))
    }

    private var captureRequest: (Int) -> Unit = { }
    private var loadRequest: (ByteArray) -> Unit = { }

    // Writes the running state into the reserved load slot; null tells the core the load failed.
    private fun acknowledgeLoadBytes(
        state: ByteArray?,
        format: Int,
        coreKey: String,
        sram: ByteArray?,
        screenshot: ByteArray?
    ): ByteArray? {
        val pending = pendingLoad
        // Starts as failed, so every early return inside the lock counts as a failure. That covers
        // a missing transaction, a missing id, and null or empty state.
        var failed = true
        writer?.locked {
            val transaction = transaction ?: return@locked
            if (state != null && state.isNotEmpty()) {
                // SRAM is flushed before the state write and stays flushed even if that write
                // later fails or is skipped.
                if (sram != null) flushSram(sram)
                val id = pending?.id ?: transaction.activeId() ?: return@locked
                val runningImage = stateImage(state, format, coreKey, screenshot)
                val runningContainer = StateContainer.encode(runningImage)
                val reservation = transaction.loadReservation
                // Writes only into the reservation matching this id. WriteSkipped is not
                // WriteDone, so a mismatch also reports failure.
                val result = if (reservation != null && reservation.id == id) {
                    try {
                        transaction.store.write(reservation.target, runningContainer, reservation.meta)
                        transaction.written = true
                        WriteDone
                    } catch (e: Exception) {
                        // A failed write cancels the load reservation, so the slot is not left
                        // held.
                        transaction.cancelLoad(id)
                        WriteFailed(e)
                    }
                } else {
                    WriteSkipped
                }
                failed = result !is WriteDone
            }
        }
        if (failed) {
            pendingLoad = null
            if (pending != null) {
                runOnUiThread {
                    hint(getString(R.string.hint_save_failed), HintPosition.BOTTOM_START, HINT_SAVE_MS)
                    pending.callback(LoadResult.FAILED)
                }
            }
            return null
        }
        // A non-null one-byte array is the success reply.
        return byteArrayOf(1)
    }

    private fun addSplash(layout: FrameLayout) {
        val path = intent.getStringExtra("splash_path")
        // A missing or empty splash path means no splash view is added.
        if (path.isNullOrEmpty()) return
        val bitmap: Bitmap = try {
            // Only paths accepted by ownPath are decoded. A decode exception or a null bitmap
            // skips the splash.
            ownPath(path)?.let { BitmapFactory.decodeFile(it.path) }
        } catch (_: Exception) {
            null
        } ?: return
        val drawable = BitmapDrawable(resources, bitmap)
        // Filtering and anti-aliasing are off so scaled pixels stay hard-edged.
        drawable.isFilterBitmap = false
        drawable.setAntiAlias(false)
        val view = ImageView(this)
        view.setBackgroundColor(Color.WHITE)
        // MATRIX scale type lets the layout listener's matrix alone decide size and position.
        view.scaleType = ImageView.ScaleType.MATRIX
        // Keep the splash scaled to an integer-fitted rect whenever the view is laid out.
        view.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            val rect = Scaling.fitRect("integer", view.width, view.height)
            val matrix = Matrix()
            // Each axis is scaled on its own. For example, a 240×160 bitmap in a 720×480 rect gets
            // 3.0 on both axes, and the translate then moves it to the rect's top-left corner.
            matrix.setScale(
                rect.width().toFloat() / bitmap.width,
                rect.height().toFloat() / bitmap.height
            )
            matrix.postTranslate(rect.left.toFloat(), rect.top.toFloat())
            view.imageMatrix = matrix
        }
        view.setImageDrawable(drawable)
        layout.addView(
            view,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        )
        splash = view
    }

    private fun adoptSettings() {
        val on = settings.selectRelease == "on"
        // Chord state is reset only when the enabled flag flips, so a half-pressed select or chord
        // does not carry over. This matches the select_release branch in applyLive; keep the two
        // in step.
        if (chord.enabled != on) {
            chord.enabled = on
            chord.selectDown = false
            chord.chordDown = false
            chord.chordFired = false
            chord.releasePending = false
            chord.pressed.clear()
        }
        val parsed = Keymaps.fromToken(settings.keymap)
        // An unparseable keymap token keeps the current keymap, and chord keeps using the same
        // one.
        if (parsed != null) {
            keymap = parsed
            chord.keymap = parsed
        }
        pushSettings()
    }

    private fun allowScreenSleep() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun applyLive(key: String, value: String) {
        when (key) {
            "keymap" -> applyKeymap(value)
            "overlay" -> applyOverlay(value)
            "rewind" -> applyRewind(value)
            "rumble" -> if (value != "on") cartridgeRumble.setStrength(0)
            "fast_forward" -> applyFastForward(value)
            "picture" -> applyPicture(value)
            "run_ahead" -> applyRunAhead(value)
            "fps" -> applyFps(value)
            "select_release" -> {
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
                val allowed = SettingOptions.tokensFor("fps_position") ?: emptyList()
                // Values outside the allowed tokens are ignored. If no token list exists, every
                // value is rejected.
                if (allowed.contains(value)) {
                    settings = settings.copy(fpsPosition = value)
                    pollFps()
                }
            }
            "motion_sensitivity" -> Unit
        }
        // Markers are refreshed after every key, including unknown or rejected ones.
        refreshMarkers()
    }

    // The intent's language wins; otherwise the system locale decides between Chinese and English.
    private fun applyMenuLanguage() {
        val locales = Resources.getSystem().configuration.locales
        // An empty locale list yields "", which falls through to English.
        val system = if (locales.isEmpty) "" else locales.get(0).language
        var tag = intent.getStringExtra("language")?.trim()?.lowercase(Locale.ROOT) ?: ""
        if (tag.isEmpty()) {
            tag = system.trim().lowercase(Locale.ROOT)
        }
        // "zh", or any tag starting "zh-" or "zh_", selects Chinese, and "zh-tw" also loads
        // Simplified Chinese. Every other tag, including "zht", selects English.
        val language = if (tag == "zh" || tag.startsWith("zh-") || tag.startsWith("zh_")) "zh" else "en"
        menuChinese = language == "zh"
        val configuration = Configuration(resources.configuration)
        configuration.setLocale(if (language == "zh") Locale.SIMPLIFIED_CHINESE else Locale.ENGLISH)
        // Strings read after this call use the chosen locale.
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }

    companion object {
        private const val FPS_POLL_MS = 250L
        private const val HINT_RESUME_MS = 4000L
        private const val HINT_SAVE_MS = 1500L
        private const val TAG = "EMU"

        @Volatile
        private var latestLife = 0
        private val nextLife = AtomicInteger()
    }
}
