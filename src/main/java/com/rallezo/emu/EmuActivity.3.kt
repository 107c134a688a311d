package com.rallezo.emu

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.util.Log
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import com.rallezo.app.R
import com.rallezo.state.StateContainer

import app.lorbetix.ChordEdge
import session.IoDone
import app.lorbetix.IoFailed
import session.IoNothing
import app.lorbetix.IoResult
import session.IoSkipped
import app.lorbetix.KeyAwareEditText
import app.lorbetix.KeyMap
import session.LoadTransaction
import session.PadInput
import app.lorbetix.PendingSave
import app.lorbetix.SaveSlot
import app.lorbetix.SaveSlotManager
import app.lorbetix.SaveWriter
import session.SramWatcher
import app.lorbetix.VibrationController
import session.WarioSensors
import session.writeStateFile
import snapshot.HistoryPreview
import ui.ChoiceRequest
import ui.EmuMenu
import ui.HintHost
import app.cheats.HintPosition

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlin.jvm.internal.Ref

class EmuActivity : Activity(), SurfaceHolder.Callback, Native.Callback, HintHost {
    @Volatile
    @JvmField
    var done = false

    @Volatile
    @JvmField
    var emuRunning = false

    private var epoch = 0L
    private var exitSaved = false
    private var historyBusy = false
    private lateinit var menu: EmuMenu

    @JvmField
    var menuOpen = false

    private var nameField: EditText? = null

    @Volatile
    private var pendingSave: PendingSave? = null

    private var saves: SaveSlotManager? = null
    private var shadeDark = false
    private var transaction: LoadTransaction? = null
    private var watcher: SramWatcher? = null
    private var writer: SaveWriter? = null
    private lateinit var keymap: KeyMap
    private val chord = ChordEdge()

    val warioSensors: WarioSensors by lazy { WarioSensors(this) }

    private val cartridgeRumble: VibrationController by lazy { VibrationController(this) }

    private val hasLightSensor: Boolean by lazy {
        // This is false when no SensorManager is available.
        val sensors = getSystemService(SensorManager::class.java)
        (if (sensors != null) sensors.getDefaultSensor(Sensor.TYPE_LIGHT) else null) != null
    }

    // Name field key handling: the mode button goes to the activity, play keys keep driving the game.
    private fun onNameFieldKey(event: KeyEvent): Boolean =
        if (event.keyCode == KeyEvent.KEYCODE_BUTTON_MODE) dispatchKeyEvent(event)
        else if (isPlayKey(event.keyCode)) nameKey(event) else false

    private fun cancelNameField() {
        dismissNameField(false)
    }

    private fun onNameFieldAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Any other editor action returns false so the default handling still applies.
        if (actionId != EditorInfo.IME_ACTION_DONE) {
            return false
        }
        dismissNameField(true)
        return true
    }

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

    private fun releasePulse() {
        chord.pulseActive = false
        publishInput(PadInput())
    }

    private fun fpsTick() {
        pollFps()
    }

    private fun finishLoadFailed(reason: String) {
        // done makes this run at most once. The failure is still returned as RESULT_OK, with the
        // reason carried in the result intent.
        if (done) {
            return
        }
        done = true
        Log.i("EMU", "load_failed $reason")
        setResult(Activity.RESULT_OK, resultIntent("load_failed", reason))
        finish()
    }

    private fun finishLoadRequest(id: Long, commit: Boolean): IoResult {
        // Without a transaction the request is reported as skipped, not failed.
        val transaction = this.transaction ?: return IoSkipped
        val result = transaction.finish(id, commit)
        if (result is IoFailed) {
            pauseAfterLoadIoFailure(result.error)
        }
        return result
    }

    private fun finishUnfinishedLoad(): Boolean {
        val transaction = this.transaction ?: return true
        var finished = true
        // Commits a load still waiting to be committed. On failure play is paused and false is
        // returned, so the caller does not treat the load as finished.
        val keep = transaction.pendingCommit
        if (keep != null) {
            val result: IoResult = try {
                transaction.store.commit(keep)
                transaction.pendingCommit = null
                transaction.dirty = false
                IoDone(keep)
            } catch (e: Exception) {
                IoFailed(keep, e)
            }
            if (result !is IoDone && result != IoNothing) {
                if (result is IoFailed) {
                    pauseAfterLoadIoFailure(result.error)
                }
                finished = false
            }
        }
        return finished
    }

    private fun finishWhenDark() {
        // Finishing needs both the exit save and the dark shade, and isFinishing stops a second
        // finish.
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
        val last = watcher.lastSaved
        val blank = 0xFF.toByte()
        // With no earlier copy, only a buffer holding some non-0xFF byte is written. For example,
        // last = [1, 2] and sample = [1, 2, FF, FF] counts as unchanged.
        val changed = if (last == null) {
            sample.any { it != blank }
        } else if (!sample.contentEquals(last)) {
            !(sample.size > last.size &&
                sample.copyOfRange(0, last.size).contentEquals(last) &&
                sample.copyOfRange(last.size, sample.size).all { it == blank })
        } else {
            false
        }
        // lastSaved keeps its own copy, separate from both the caller's buffer and the array
        // handed to writeAtomic.
        val snapshot = if (changed) sample.copyOf() else null
        if (snapshot == null) {
            return
        }
        saves.writeAtomic(saves.fileFor("srm"), snapshot, null)
        watcher.lastSaved = snapshot.copyOf()
    }

    private fun handleQuickSave(state: ByteArray?, version: Int, tag: String, sram: ByteArray?, extra: ByteArray?): ByteArray? {
        val pending = pendingSave
        var wrote = false
        writer?.submit {
            if (sram != null) {
                flushSram(sram)
            }
            val transaction = this.transaction ?: return@submit
            // A pending request's own id wins; otherwise the save is tied to whatever write the
            // transaction is waiting on. With neither, nothing is written.
            val id = if (pending != null) pending.requestId else transaction.pendingWrite?.id
            if (id == null) {
                return@submit
            }
            if (state != null && state.isNotEmpty()) {
                val image = stateImage(state, version, tag, extra)
                val bytes = StateContainer.encode(image)
                val write = transaction.pendingWrite
                var written = false
                if (write != null && write.id == id) {
                    try {
                        writeStateFile(transaction.store, write.target, bytes, write.meta)
                    } finally {
                        val current = transaction.pendingWrite
                        if (current != null && current.id == id) {
                            transaction.pendingWrite = null
                        }
                    }
                    written = true
                }
                wrote = written
                return@submit
            }
            // A null or empty state writes nothing. The matching pending write is still dropped,
            // and wrote stays false, so the failure hint or onDone(false) follows.
            val write = transaction.pendingWrite
            if (write != null && write.id == id) {
                transaction.pendingWrite = null
            }
        }
        // pendingSave is cleared here so a later save cannot report to this request's onDone.
        if (pending != null) {
            pendingSave = null
        }
        val saved = wrote
        runOnUiThread {
            if (pending != null) {
                if (!saved) {
                    hint(getString(R.string.hint_save_failed), HintPosition.BOTTOM_START, 1500L)
                }
                pending.onDone(saved)
            } else {
                hint(
                    getString(if (saved) R.string.hint_saved_quick else R.string.hint_save_failed),
                    HintPosition.BOTTOM_START,
                    1500L
                )
            }
        }
        return null
    }

    private fun historyAction(
        preview: () -> HistoryPreview,
        onCancel: () -> Unit,
        onFailed: () -> Unit = {
            hint(getString(R.string.hint_save_failed), HintPosition.BOTTOM_START, 1500L)
        },
        onProceed: (HistoryPreview?) -> Unit,
    ) {
        var found: HistoryPreview? = null
        // An exception escaping submit, including one from preview, goes to onFailed, and neither
        // onProceed nor onCancel runs.
        try {
            writer?.submit { found = preview() }
        } catch (e: Exception) {
            Log.e("EMU", "history preview", e)
            onFailed()
            return
        }
        val current = found
        // The choice is offered only for an outdated preview with entries. Otherwise onProceed
        // runs at once, possibly with null.
        if (current != null && !current.isUpToDate() && current.entries.isNotEmpty()) {
            // The menu must be open before the choice is shown. When the emulator is not running,
            // it is marked open by hand, and play is paused only once epoch is nonzero.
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
            val source = current.source
            val kind = if (source == "quick") {
                getString(R.string.history_quick)
            } else if (source.startsWith("load:")) {
                getString(R.string.history_undo)
            } else {
                getString(R.string.history_backup)
            }
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
                .withZone(ZoneId.systemDefault())
            // The first option is history_lost. Each entry becomes "kind · yyyy-MM-dd HH:mm ·
            // label", and a missing time or label is left out.
            val options = listOf(getString(R.string.history_lost)) + current.entries.map { entry ->
                val time = entry.timeMillis
                listOfNotNull(
                    kind,
                    if (time != null) formatter.format(Instant.ofEpochMilli(time.toLong())) else null,
                    entry.label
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
            // The same choice is also kept as pendingChoice together with its cancel path. Both
            // paths reset historyBusy.
            menu.showChoice(title, options, replace, false, proceed)
            menu.pendingChoice = ChoiceRequest(title, options, replace, proceed, cancel)
            return
        }
        onProceed(current)
    }

    /**
     * A key counts as a play key if it is a gamepad button, falls in the DPAD_UP to DPAD_CENTER
     * range, or is mapped by either keymap lookup.
     */
    private fun isPlayKey(keyCode: Int): Boolean =
        KeyEvent.isGamepadButton(keyCode) ||
            keyCode in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_CENTER ||
            keymap.lookup(keyCode, false) != null ||
            keymap.lookup(keyCode, true) != null

    private fun isVolumeKey(keyCode: Int): Boolean =
        keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
            keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
            keyCode == KeyEvent.KEYCODE_VOLUME_MUTE

    private fun keepScreenOn() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun loadCaptured(kind: SaveSlot, state: ByteArray?, version: Int, tag: String, sram: ByteArray?, extra: ByteArray?): ByteArray? {
        val loaded = Ref.BooleanRef()
        val failed = Ref.BooleanRef()
        val result = Ref.ObjectRef<ByteArray?>()
        writer?.submit {
            applyCapturedLoad(state, sram, kind, version, tag, extra, failed, loaded, result)
        }
        // Only the quick slot reports back on the UI thread, and a failure takes precedence over a
        // successful load.
        if (kind == SaveSlot.QUICK) {
            if (failed.element) {
                runOnUiThread { onQuickLoadFailed() }
            } else if (loaded.element) {
                runOnUiThread { onQuickLoaded() }
            }
        }
        return result.element
    }

    private companion object {
        fun exitThread(runnable: Runnable): Thread {
            val thread = Thread(runnable, "emu-exit")
            // A daemon thread, so it never keeps the process alive on its own.
            thread.isDaemon = true
            return thread
        }
    }
}
