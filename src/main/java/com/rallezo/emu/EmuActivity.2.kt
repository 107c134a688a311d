package com.rallezo.emu

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import app.lorbetix.CaptureResult
import app.lorbetix.CheatStore
import app.lorbetix.ChordEdge
import app.lorbetix.ChordTracker
import app.lorbetix.ConfigLayer
import app.lorbetix.EmulatorSettings
import app.lorbetix.FadeOverlayView
import app.lorbetix.JournalStore
import app.lorbetix.NamePadView
import app.lorbetix.OffsetText
import app.lorbetix.ResumeState
import app.lorbetix.RewindHost
import app.lorbetix.SaveSlot
import app.lorbetix.SaveWriter
import app.lorbetix.SensorModes
import app.lorbetix.SessionChanges
import app.lorbetix.SessionNote
import app.lorbetix.SettingValues
import app.lorbetix.TriggerInput
import app.lorbetix.VibrationController
import app.lorbetix.describeResume
import app.cheats.Cue
import app.cheats.GameHost
import app.cheats.HintOverlay
import app.cheats.HintPosition
import app.cheats.MenuView
import app.cheats.RewindView
import com.rallezo.app.R
import com.rallezo.state.StateContainer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class EmuActivity : Activity(), SurfaceHolder.Callback, Native.Callback, GameHost {
    private var axisMask = 0
    private lateinit var contentRoot: FrameLayout
    private var destroyed = false
    @Volatile var done = false
    @Volatile var emuRunning = false
    private var exitSaved = false
    private var exiting = false
    private lateinit var hints: HintOverlay
    private lateinit var menu: MenuView
    var menuOpen = false
    private var nameDone: ((String) -> Unit)? = null
    private var nameField: EditText? = null
    private var namePad: NamePadView? = null
    private var poweringOff = false
    var resumedActivity = false
    lateinit var rewind: RewindView
    private var rewindLatched = false
    private var rtcOffsetHours = 0
    private var saves: JournalStore? = null
    private var shade: FadeOverlayView? = null
    private var shadeDark = false
    private var solarLevel = 0
    private val handler = Handler(Looper.getMainLooper())
    private val held = HashSet<Int>()
    private val chord: ChordTracker
    private var settings: EmulatorSettings
    private var layer: ConfigLayer
    private var cheats: CheatStore
    private var changes = SessionChanges()
    private var sessionId: String
    private var motionSource: String
    private var skip: ResumeState
    private val triggerInput: TriggerInput
    private val rewindHost: RewindHost
    private var nameOriginal: String
    private val shadeWait: Runnable
    private val shadeDone: Runnable
    private val endPulse: Runnable

    /**
     * Rumble is enabled only when the layer value is exactly "on".
     */
    private val cartridgeRumble by lazy { VibrationController(this) { layer.value("rumble") == "on" } }

    private fun beginPowerOff() {
        poweringOff = true; shadeDark = false
        // An open menu is dismissed first, and the power-off continues after 300 ms through
        // shadeWait.
        if (menuOpen && ::menu.isInitialized && menu.visibility == View.VISIBLE) {
            menu.dismiss(); handler.postDelayed(shadeWait, 300L); return
        }
        showPowerOff()
    }

    private fun buildUi() {
        val layout = FrameLayout(this)
        contentRoot = layout
        val view = SurfaceView(this)
        view.holder.addCallback(this)
        // The order of adding sets the stacking. The surface is at the bottom, then the splash,
        // hints and rewind, with the menu on top.
        layout.addView(view, FrameLayout.LayoutParams(-1, -1))
        addSplash(layout)
        hints = HintOverlay(this)
        menu = MenuView(this, this)
        rewind = RewindView(this, rewindHost).also { it.visibility = View.GONE }
        layout.addView(hints, FrameLayout.LayoutParams(-1, -1))
        layout.addView(rewind, FrameLayout.LayoutParams(-1, -1))
        layout.addView(menu, FrameLayout.LayoutParams(-1, -1))
        setContentView(layout)
    }

    private fun cancelPowerOff() {
        // Both pending runnables are removed, so a deferred shade cannot appear after cancelling.
        handler.removeCallbacks(shadeWait); handler.removeCallbacks(shadeDone)
        shade?.let { it.animator.cancel(); contentRoot.removeView(it) }
        shade = null; shadeDark = false
        poweringOff = false
        // menuOpen is cleared before openMenu, so the menu reopens from its reset state.
        if (menuOpen && ::menu.isInitialized) { menuOpen = false; menu.reset(); openMenu() }
    }

    fun clearInput() {
        // All held keys, axes and chord flags are reset, and an empty ChordEdge is published so
        // nothing stays pressed.
        held.clear(); triggerInput.heldKeys.clear(); triggerInput.heldAxes.clear(); axisMask = 0; rewindLatched = false
        chord.fastForwarding = false; chord.upHeld = false; chord.paused = false; chord.latched = false
        chord.extraHeld.clear(); handler.removeCallbacks(endPulse); publishInput(ChordEdge())
    }

    private fun completeRunning() {
        // For each setting, the last session change wins, then the intent extra, then a default.
        // Solar falls back to 0, motion to "auto" and RTC offset to 0.
        val solarChange = changes.entries.lastOrNull { it.name == "solar_level" }
        solarLevel = SettingValues.parseLevel(solarChange?.value)
            ?: SettingValues.parseLevel(intent.getStringExtra("setting_solar_level")) ?: 0
        Native.setSolarLevel(solarLevel)
        logSolar()
        val motionChange = changes.entries.lastOrNull { it.name == "motion_source" }
        // A value not in SensorModes.names is skipped at each step.
        motionSource = motionChange?.value?.takeIf { it in SensorModes.names }
            ?: intent.getStringExtra("setting_motion_source")?.takeIf { it in SensorModes.names }
            ?: "auto"
        val rtcChange = changes.entries.lastOrNull { it.name == "rtc_offset" }
        val offset = OffsetText.normalize(rtcChange?.value ?: intent.getStringExtra("setting_rtc_offset"))
        rtcOffsetHours = offset?.toInt() ?: 0
        // The offset reaches native code only for RTC games.
        if (Native.isRtcGame()) Native.setRtcOffsetHours(rtcOffsetHours)
        pushCheats()
        adoptSettings()
        emuRunning = true
        writeSessionQuiet()
        Log.i("EMU", "running resume=${describeResume(skip)} session=$sessionId picture=${settings.picture} " +
                "color=${settings.color} scale=${settings.scale} turbo=${settings.turbo} ff=${settings.fastForward} " +
                "rewind=${settings.rewind} cheats=${cheats.entries.size}")
        showResumeHint()
        releaseSplash()
        // Play resumes only when the activity is resumed and the menu is closed. Otherwise play is
        // paused, a kind 1 capture is awaited and the session is written again.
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
        // Every failure is caught here and turns into ok = false. That includes a null store or
        // writer, a failed capture, an exception from the write, and the 3000 ms timeout. On
        // failure the UI thread cancels the power-off and shows a hint instead of finishing.
        val ok = try {
            if (saves == null || writer == null) error("没有存档目录或写盘线程")
            // A capture is taken only while the emulator runs. Any result other than SUCCESS
            // aborts before the note is written.
            if (emuRunning && requestAndWait(1) != CaptureResult.SUCCESS) error("续玩存档失败或超时")
            val future = CompletableFuture<Unit>()
            // The note is written on the writer thread. Its exception reaches this thread through
            // the future, so get() rethrows it.
            writer.handler.post {
                try {
                    saves.write(note)
                    future.complete(Unit)
                } catch (e: Throwable) {
                    future.completeExceptionally(e)
                }
            }
            // This waits at most 3000 ms. A timeout counts as failure, but the write already
            // posted to the writer thread is not cancelled by this.
            future.get(3000L, TimeUnit.MILLISECONDS)
            true
        } catch (e1: Exception) { Log.e("EMU", "exit save", e1); false }
        runOnUiThread {
            // The activity may have been destroyed while this thread waited, so nothing on the UI
            // is touched then.
            if (destroyed) return@runOnUiThread
            exiting = false
            if (ok) {
                done = true
                setResult(RESULT_OK, resultIntent("user", null))
                exitSaved = true
                // darkened() also calls finishWhenDark. Either order of save completion and fade
                // completion reaches it.
                finishWhenDark()
            } else {
                cancelPowerOff(); restoreAfterExitFailure()
                if (::hints.isInitialized) hint(getString(R.string.hint_save_failed), HintPosition.BOTTOM_START, 1500L)
            }
        }
    }

    private fun darkened() {
        shadeDark = true
        Log.i("EMU", "exit_dark at_ns=${System.nanoTime()}")
        finishWhenDark()
    }

    private fun decodeContainer(bytes: ByteArray) = StateContainer.readSafely(bytes)

    private fun deleteSlotFiles(slot: SaveSlot) {
        val saves = saves ?: return
        // Does nothing without a journal store. The slot is forgotten before its file is deleted.
        saves.forget(slot)
        saves.file(slot.fileName).delete()
    }

    /**
     * Maps many reasons onto fewer details, for example "slots_need_special" to "not_in_scope".
     * Null or unknown reasons give "core".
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

    private fun dismissNameField(commit: Boolean) {
        val field = nameField ?: return
        // dropNameField clears nameDone, so the callback is read first.
        val callback = nameDone
        // Cancelling hands back nameOriginal rather than the edited text.
        val text = if (commit) field.text.toString() else nameOriginal
        dropNameField()
        cue(if (commit) Cue.CONFIRM else Cue.BACK)
        callback?.invoke(text)
    }

    private fun dispatchPlayKey(event: KeyEvent): Boolean {
        // While powering off, every key is consumed, and a fresh press skips the power-off.
        if (poweringOff) {
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) skipPowerOff()
            return true
        }
        if (exiting) return true
        // An open name field takes every key except MODE.
        if (nameField != null && event.keyCode != KeyEvent.KEYCODE_BUTTON_MODE) return nameKey(event)
        val kc = event.keyCode
        if (kc != KeyEvent.KEYCODE_BACK && !isPlayKey(kc)) return passSystemKey(event)
        val down = event.action == KeyEvent.ACTION_DOWN
        val fresh = down && event.repeatCount == 0
        // FALLBACK copies of MODE and BACK are ignored, so one press acts only once.
        val system = (event.flags and KeyEvent.FLAG_FALLBACK) != 0
        if (kc == KeyEvent.KEYCODE_BUTTON_MODE) {
            if (fresh && !system && emuRunning && !done) {
                if (menuOpen) {
                    if (nameField != null) dismissNameField(true)
                    menu.cancelTick()
                    if (!menu.backConsumed || !menu.asking) {
                        if (menu.asking) menu.playCue(Cue.BACK)
                        // the topmost panel gets the first chance to handle back
                        menu.backConsumed = menu.items.reversed().any { it.handleBack { menu.dismiss() } }
                        if (!menu.backConsumed) menu.dismiss()
                    }
                } else { Native.rewindMenu(); openMenu() }
            }
            return true
        }
        if (kc == KeyEvent.KEYCODE_BACK) {
            if (fresh && !system) if (menuOpen) menu.handleKeyInput(KeyEvent.KEYCODE_BUTTON_B, false)
                else onRcWhilePlaying()
            return true
        }
        if (menuOpen) {
            if (event.action == KeyEvent.ACTION_DOWN) menu.handleKeyInput(event.keyCode, event.repeatCount > 0)
            return true
        }
        if (emuRunning && !done) {
            // Key-ups always go to the rewind view, even when it is not previewing, so a release
            // is never missed.
            if (::rewind.isInitialized && (rewind.previewing || !down)) {
                rewind.onKey(kc, down, fresh, event.eventTime)
            }
            if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                Log.i("EMU", "[run-ahead-input-54] key=$kc action=${event.action} repeat=${event.repeatCount} " +
                        "event_uptime_ms=${event.eventTime} read_ns=${System.nanoTime()}")
            if (kc == KeyEvent.KEYCODE_BUTTON_SELECT) {
                if (fresh) {
                    val rew = rewindBlocksInput(true)
                    chord.fastForwarding = true; chord.paused = false
                    val label = chord.mapping.labelFor(KeyEvent.KEYCODE_BUTTON_SELECT, false)
                    // When rewind blocks input and SELECT is not mapped to rewind, a press
                    // produces no hotkey edges.
                    val edges = if (rew && label != "rewind") {
                        chord.upHeld = false; ChordEdge()
                    } else if (label == "select" && chord.quickSaveHeld) {
                        // Pressing SELECT while quick-save is held pauses only if no extra key and
                        // no axis is held.
                        chord.paused = chord.extraHeld.isEmpty() && axisMask == 0; ChordEdge()
                    } else {
                        chord.upHeld = label == "select"
                        val e = chord.hotkeyFor(label, rew)
                        ChordEdge(e.quickSave, e.quickLoad, e.fastForwardToggled, chord.upHeld)
                    }
                    noteRewindChord(event.eventTime); publishInput(edges)
                } else if (!down) {
                    val rew = rewindBlocksInput()
                    // On release, a paused fast-forward resumes with upHeld only if rewind is not
                    // blocking input.
                    val resume = chord.fastForwarding && chord.paused && !rew
                    chord.fastForwarding = false; chord.paused = false
                    if (resume) chord.upHeld = true
                    val edges = ChordEdge(upHeld = resume)
                    noteRewindChord(event.eventTime); publishInput(edges)
                }
                return true
            }
            if (kc == KeyEvent.KEYCODE_BUTTON_L2 || kc == KeyEvent.KEYCODE_BUTTON_R2) {
                // A null result means the trigger state did not change. Otherwise the new state
                // serves as both down and fresh.
                triggerInput.updateKey(kc, down, triggerInput.heldKeys)?.let {
                    mappedKey(kc, it, it, event.eventTime)
                }
                return true
            }
            mappedKey(kc, down, fresh, event.eventTime)
            return true
        }
        // When not running, gamepad keys are still consumed and other keys are passed on.
        return eatGamepad(event)
    }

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

    companion object {
        private fun requestNativeCapture(kind: Int) {
            Native.request(kind)
        }
    }
}
