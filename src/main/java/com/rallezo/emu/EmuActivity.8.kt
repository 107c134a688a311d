package com.rallezo.emu

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.widget.EditText
import android.widget.FrameLayout
import com.rallezo.app.R
import app.bridge.AppHelpers
import app.bridge.SessionTask
import app.bridge.TaskRunner2
import app.bridge.TaskRunner3
import app.lorbetix.ActivityRunnable
import app.lorbetix.ActivityThunk
import app.lorbetix.CheatEntry
import app.lorbetix.LorbeTixView
import app.lorbetix.CheatStore
import app.lorbetix.ChordEdge
import app.lorbetix.ConfigLayer
import app.lorbetix.CustomCheatBook
import app.lorbetix.EmuActionTask
import app.lorbetix.EmuHolder
import app.lorbetix.EmulatorSettings
import app.lorbetix.InputMapper
import app.lorbetix.IntParser
import app.lorbetix.JournalStore
import app.lorbetix.KeyAwareEditText
import app.lorbetix.MenuFonts
import app.lorbetix.OffsetText
import app.lorbetix.SaveSlot
import app.lorbetix.SaveWriter
import app.lorbetix.SensorModes
import app.lorbetix.SessionChanges
import app.lorbetix.TriggerFilter
import app.cheats.BatteryLevel
import app.cheats.CoreEffects
import app.cheats.CustomCheatFace
import app.cheats.FpsOverlayView
import app.cheats.GameHost
import app.cheats.HintPosition
import app.cheats.MenuCue
import app.cheats.MenuPanel
import app.cheats.PlateMetrics
import app.cheats.RewindView
import app.cheats.SoundEffects
import java.util.concurrent.ExecutorService

class EmuActivity : Activity(), SurfaceHolder.Callback, Native.Callback, GameHost {

    companion object {
        private const val TAG = "EMU"
    }

    private var axisMask = 0
    private lateinit var contentRoot: FrameLayout
    private var destroyed = false
    @Volatile @JvmField var done = false
    @Volatile @JvmField var emuRunning = false
    private var epoch = 0L
    private var exitSaved = false
    private var exiting = false
    private var hints: FpsOverlayView? = null
    private lateinit var menu: MenuPanel
    private var menuChinese = false
    @JvmField var menuOpen = false
    @JvmField var menuSound: SoundEffects? = null
    private var nameDone: ((String) -> Unit)? = null
    private var nameField: EditText? = null
    private var namePad: LorbeTixView? = null
    private var poweringOff = false
    @JvmField var resumedActivity = false
    @JvmField var rewind: RewindView? = null
    private var rtcOffsetHours = 0
    private var saves: JournalStore? = null
    private var solarLevel = 0
    private var writer: SaveWriter? = null

    private val handler = Handler(Looper.getMainLooper())
    @JvmField val clock = StopWatch()

    private val batteryWatch = EmuHolder(ActivityThunk(this, 6))

    private val coreEffects = CoreEffects(::applyLive, ::releasePlayInput)
    private val rejectedSlots = HashSet<SaveSlot>()
    private val chord: InputMapper
    private var settings: EmulatorSettings
    private var layer: ConfigLayer
    private var cheats: CheatStore
    private var changes: SessionChanges
    private val customBook: CustomCheatBook
    private var motionSource: String? = null
    private val triggerInput: TriggerFilter

    private var gameTitle: String? = null
    private var fileName: String? = null

    private val sessionPulse: Runnable
    private var nameOriginal: String? = null
    internal var captureRequest: ((Int) -> Unit)? = null
    internal var loadRequest: ((ByteArray) -> Unit)? = null
    private val exitTasks: ExecutorService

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

    override fun applySetting(key: String, value: String) {
        when (key) {
            "solar_level" -> {
                val level = IntParser.parse(value) ?: return
                if (!solarAvailable()) return
                solarLevel = level
                changes = changes.withSetting(key, value)
                writeSessionQuiet(); Native.setSolarLevel(level); logSolar(); return
            }
            "motion_source" -> {
                // The source must be a known sensor mode and one of the current choices.
                val source = (if (value in SensorModes.sources) value else null) ?: return
                if (!motionSourceAvailable()) return
                if (source !in motionSourceChoices()) return
                motionSource = source
                changes = changes.withSetting(key, value)
                writeSessionQuiet()
                // Restart the sensor listener only if it was running before.
                val sensors = getWarioSensors(); val active = sensors.state.active; sensors.unregister(); if (active) sensors.register(); return
            }
            "rtc_offset" -> {
                if (!rtcAvailable()) return
                // Invalid offset text leaves everything unchanged; the session stores the hour
                // count, not the raw text.
                val text = OffsetText.normalize(value) ?: return
                val hours = OffsetText.normalize(text)?.toInt() ?: 0
                rtcOffsetHours = hours
                changes = changes.withSetting(key, hours.toString())
                writeSessionQuiet(); Native.setRtcOffsetHours(hours); return
            }
            "motion_calibrate" -> return
        }
        val next = changes.withSetting(key, value)
        changes = next
        // Settings are rebuilt from the layer so they reflect every recorded change.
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

    override fun battery(): BatteryLevel = batteryWatch.state

    override fun calibrateMotion(): Boolean {
        val state = getWarioSensors().state
        var calibrated = false
        // Tilt calibration needs a sample to take as the new origin; without one it returns false.
        // Level mode resets its reading to zero.
        if (state.active && state.ready) {
            val onTilt = state.onTilt
            if (onTilt != null) {
                if (!state.hasSample) return calibrated
                state.originX = state.lastX
                state.originY = state.lastY
                onTilt(0f, 0f)
            } else {
                state.lastReading = null
                state.lastTime = 0L
                state.level = 0f
                state.onLevel(0f)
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

    override fun closeMenu() {
        if (poweringOff) {
            showPowerOff(); return
        }
        if (exiting) return
        if (!menuOpen) return
        // A load that cannot finish keeps the menu open.
        if (!finishUnfinishedLoad()) return
        dismissNameField(false)
        menuOpen = false
        if (::menu.isInitialized) menu.hide()
        // Play resumes only when the game is running, not done, and the activity is resumed.
        if (!done && resumedActivity && emuRunning) resumePlay()
        refreshMarkers()
    }

    override fun confirmExit() {
        // Repeat calls do nothing once exiting is set.
        if (!done && !exiting && !destroyed) {
            dismissNameField(false)
            exiting = true
            // Stopping the session pulse first keeps it from writing during the exit save.
            handler.removeCallbacks(sessionPulse)
            clock.stop(SystemClock.elapsedRealtime())
            // Epoch 0 means play never started, so there is nothing to pause.
            if (epoch != 0L) pausePlay()
            clearInput()
            if (hints != null) {
                hint(getString(R.string.hint_exiting), HintPosition.BOTTOM_START, 7000L)
            }
            Log.i(TAG, "exit_confirm at_ns=" + System.nanoTime())
            exitSaved = false
            handler.post(ActivityRunnable(this, 4))
            // Copies the current stores so the background exit task works on fixed references.
            val saves = saves
            val writer = writer
            val note = sessionNote()
            exitTasks.execute(SessionTask(saves, writer, this, note, 2))
        }
    }

    override fun cue(cue: MenuCue) {
        menuSound?.play(cue)
    }

    override fun customCheats(): List<CustomCheatFace> =
        customBook.entries.map { CustomCheatFace(it.id, it.name, it.code, it.enabled) }

    override fun deleteCustomCheat(id: String): Boolean {
        val entries = customBook.entries
        // Only an existing custom id is removed, recorded as a 'D' entry; otherwise nothing is
        // written.
        val next = if (CustomCheatBook.isCustomId(id) && entries.any { it.id == id }) {
            entries.removeAll { it.id == id }
            changes.withEntry('D', "u/$id", false, "", "", "")
        } else null
        next ?: return false
        changes = next
        CustomCheatBook.syncCheats(cheats, next)
        writeSessionQuiet()
        pushCheats()
        return true
    }

    override fun deleteSlot(kind: SaveSlot) {
        try {
            writer?.submit(TaskRunner3(this, 12, kind))
        } catch (e: Exception) {
            Log.e(TAG, "slot", e)
            hint(getString(R.string.hint_save_failed), HintPosition.BOTTOM_START, 1500L)
        }
        // The rejected mark clears even when the delete could not be submitted.
        rejectedSlots.remove(kind)
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (exiting) return true
        // Joystick movement: hat and left stick act as a d-pad, triggers as L2/R2.
        if ((event.source and 0x1000010) != 0 && event.action == 2) {
            if (nameField != null) {
                val pad = namePad
                if (pad != null) {
                    val x = event.getAxisValue(0) + event.getAxisValue(15)
                    val y = event.getAxisValue(1) + event.getAxisValue(16)
                    // Horizontal beats vertical here; codes 19-22 are d-pad up, down, left, right.
                    val key = when {
                        x < -0.5f -> 21
                        x > 0.5f -> 22
                        y < -0.5f -> 19
                        y > 0.5f -> 20
                        else -> 0
                    }
                    // Only a change of direction acts, so repeated MOVE events keep one held key;
                    // returning to centre (0) just cancels the repeat.
                    if (key != pad.heldKey) {
                        val repeat = pad.repeat
                        pad.removeCallbacks(repeat)
                        pad.heldKey = key
                        if (key != 0) {
                            pad.move(key)
                            pad.postDelayed(repeat, 330L)
                        }
                    }
                }
                // All joystick motion is consumed while the name field is open, even without a
                // pad.
                return true
            }
            if (menuOpen) {
                val menu = menu
                val hatX = event.getAxisValue(15)
                val hatY = event.getAxisValue(16)
                // The stick is read only while the hat is centered.
                val x = if (hatX == 0f && hatY == 0f) event.getAxisValue(0) else hatX
                val y = if (hatX == 0f && hatY == 0f) event.getAxisValue(1) else hatY
                // Vertical beats horizontal in the menu, and only up/down auto-repeat; left/right
                // move once per push.
                val key = when {
                    y < -0.5f -> 19
                    y > 0.5f -> 20
                    x < -0.5f -> 21
                    x > 0.5f -> 22
                    else -> 0
                }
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
                if (rewind != null && rewind.previewing) {
                    notePreviewAxis(event)
                    // Clearing the mask makes any direction still held after the preview count as
                    // a fresh press.
                    axisMask = 0
                    return true
                }
                // Axes 17/23 and 18/22 are left trigger/brake and right trigger/gas; the larger
                // covers controllers that report either. 104 and 105 are the L2 and R2 button key
                // codes.
                val triggers = listOf(
                    104 to maxOf(event.getAxisValue(17), event.getAxisValue(23)),
                    105 to maxOf(event.getAxisValue(18), event.getAxisValue(22)),
                )
                for ((keyCode, value) in triggers) {
                    val held = triggerInput.held
                    // A held trigger releases at a lower threshold than it presses.
                    val pressed = triggerInput.update(keyCode, if (keyCode in held) value > 0.3f else value >= 0.5f, held)
                    // A null result sends no key event.
                    if (pressed != null) mappedKey(keyCode, pressed, pressed, event.eventTime)
                }
                if (this.rewind != null) notePreviewAxis(event)
                val x = event.getAxisValue(0) + event.getAxisValue(15)
                val y = event.getAxisValue(1) + event.getAxisValue(16)
                // Bits 0x10 up, 0x20 down, 0x40 left, 0x80 right. Stick and hat add, so 0.3 on
                // each crosses 0.5; x=-0.8, y=0.7 gives 0x60.
                var mask = if (y < -0.5f) 0x10 else 0
                if (y > 0.5f) mask = mask or 0x20
                if (x < -0.5f) mask = mask or 0x40
                if (x > 0.5f) mask = mask or 0x80
                val previous = axisMask
                // Mask unchanged means no new edge, so the chord and publish steps are skipped.
                if (mask == previous) return true
                // Only bits set now but not before count as presses. Previous 0x10 (up) and mask
                // 0x50 give 0x40, so left (21) is pressed; with several new bits up wins, then
                // down, then left.
                val newlyPressed = previous.inv() and mask
                axisMask = mask
                val blocked = rewindBlocksInput()
                val armed = chord.armed
                val edge = if (armed && newlyPressed != 0) {
                    if (armed) chord.waiting = false
                    val keyCode = if ((newlyPressed and 0x10) != 0) 19
                    else if ((newlyPressed and 0x20) != 0) 20
                    else if ((newlyPressed and 0x40) != 0) 21
                    else 22
                    chord.resolve(chord.keys.press(keyCode, true), blocked)
                } else ChordEdge()
                noteRewindChord(event.eventTime)
                publishInput(edge)
            }
            return true
        }
        return super.dispatchGenericMotionEvent(event)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val consumed = dispatchPlayKey(event)
        // 110 is the mode button and flag 2 marks a debuggable app; this only logs and never
        // changes the result.
        if (event.keyCode == 110 && (applicationInfo.flags and 2) != 0) {
            Log.i(
                TAG,
                "[menu-key-365] keyCode=" + event.keyCode + " action=" + event.action + " repeatCount=" +
                    event.repeatCount + " consumed=" + consumed + " menuOpen=" + menuOpen
            )
        }
        return consumed
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (!exiting && !poweringOff) {
            // While the name field is open, touches outside it are swallowed; during exit or
            // power-off every touch is.
            if (nameField != null && !touchOnNameField(event)) return true
            return super.dispatchTouchEvent(event)
        }
        return true
    }

    override fun editCustomName(current: String, done: (String) -> Unit) {
        // Only one name field exists at a time; an older one closes without committing.
        if (nameField != null) dismissNameField(false)
        val field = KeyAwareEditText(this, EmuActionTask(this, 4), ActivityThunk(this, 8))
        field.setText(current)
        field.setSingleLine(true)
        field.setSelection(field.text.length)
        field.background = null
        field.setTextColor(-263937)
        field.typeface = MenuFonts.typeface(this)
        // End-aligned and vertically centred.
        field.gravity = 8388629
        field.includeFontPadding = false
        field.setPadding(0, 0, 0, 0)
        // 6 is the IME "done" action, which commits the name below.
        field.imeOptions = 6
        field.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == 6) {
                dismissNameField(true); true
            } else false
        }
        // With no measured size the height is 640 and the width keeps the plate's 3:2 ratio.
        val menuHeight = menu.height.takeIf { it > 0 } ?: contentRoot.height.takeIf { it > 0 } ?: 640
        val content = contentRoot.width.takeIf { it > 0 } ?: (menuHeight * 3 / 2)
        // Fit the 960x640 plate into the available area.
        val metrics = if (content > 1 && menuHeight > 1) {
            val w = content.toFloat()
            val h = menuHeight.toFloat()
            // Scale so the whole 960x640 plate fits, then widen the plate to fill the rest.
            // 1920x1080 gives fit 1.6875, plate about 1137.8x640.
            val fit = minOf(w / 960f, h / 640f)
            val plateWidth = w / fit
            val plateHeight = h / fit
            PlateMetrics(plateWidth, plateHeight, AppHelpers.margin(plateWidth - 960f), AppHelpers.margin(plateHeight - 640f), fit)
        } else {
            // A size of 1 or less falls back to the unscaled plate.
            PlateMetrics(960f, 640f, 0f, 0f, 1f)
        }
        val plateWidth = metrics.width
        // The field spans from 556 to 32 plate units from the right edge, 524 units wide; at scale
        // 1 it is 524x42 px.
        val left = plateWidth - 556f
        val top = metrics.contentTop() + 185f
        val scale = metrics.scale
        // Unit 0 is raw pixels, so the text grows with the plate scale.
        field.setTextSize(0, 20f * scale)
        val args = FrameLayout.LayoutParams(
            ((plateWidth - 32f - left) * scale).toInt().coerceAtLeast(1),
            (42f * scale).toInt().coerceAtLeast(1)
        )
        args.leftMargin = (left * scale).toInt(); args.topMargin = (top * scale).toInt()
        contentRoot.addView(field, args)
        nameField = field; nameDone = done; nameOriginal = current

        val pad = LorbeTixView(
            this, field, ActivityThunk(this, 9),
            TaskRunner3(this, 13, field),
            ::cue, EmuActionTask(this, 5)
        )
        val global = FrameLayout.LayoutParams(args.width, (scale * 358f).toInt().coerceAtLeast(1))

        // The pad sits right under the field with the same left edge and width, 358 plate units
        // tall.
        global.leftMargin = args.leftMargin; global.topMargin = args.topMargin + args.height
        contentRoot.addView(pad, global)
        namePad = pad
        // Stops a held menu direction from moving the menu behind the field.
        if (::menu.isInitialized) menu.stopRepeat()
        field.post(TaskRunner2(this, 10, field))
    }

    override fun fileName(): String? = fileName

    override fun finish() {
        // Transition 0,0 turns off the closing animation.
        super.finish(); overridePendingTransition(0, 0)
    }

    override fun gameTitle(): String? = gameTitle
}
