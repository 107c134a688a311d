package com.rallezo.emu

import android.app.Activity
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.View
import bridge.readLimited
import app.capture.DecodeEmpty
import app.capture.OkStateImage
import app.lorbetix.PendingSave
import lorbetix.CaptureEmpty
import lorbetix.CaptureFailed
import lorbetix.CaptureIdle
import lorbetix.CaptureMissing
import app.lorbetix.LorbeTixView
import app.lorbetix.CheatStore
import app.lorbetix.ChordEdge
import app.lorbetix.EmulatorSettings
import lorbetix.GroupSummary
import app.lorbetix.InputMapper
import app.lorbetix.JournalStore
import app.lorbetix.ReadyBytes
import app.lorbetix.ReadyState
import app.lorbetix.RosterParser
import app.lorbetix.SaveBuffers
import app.lorbetix.SaveSlot
import app.lorbetix.SaveSlotManager
import lorbetix.SlotStatus
import app.lorbetix.StopWatch
import lorbetix.parseCheats
import app.cheats.FpsOverlayView
import app.cheats.GameHost
import app.cheats.HintPosition
import cheats.LoadResult
import app.cheats.RewindView
import app.cheats.TouchState
import com.rallezo.app.R
import com.rallezo.state.StateContainer
import java.io.File
import java.io.FileInputStream
import java.util.HashSet
import kotlin.jvm.internal.Ref

class EmuActivity : Activity(), SurfaceHolder.Callback, Native.Callback, GameHost {

    @JvmField val clock = StopWatch()

    // Keys currently held down; the rewind chord is judged against them.
    private val held = HashSet<Int>()
    private val chord = InputMapper()
    lateinit var rewind: RewindView
    private var hints: FpsOverlayView? = null
    // Set once the rewind chord pressed the core, so its release is delivered too.
    private var rewindLatched = false
    private var namePad: LorbeTixView? = null
    private var cheats = CheatStore()
    private val customBook = RosterParser()
    private var saves: JournalStore? = null
    private var transaction: SaveSlotManager? = null
    // Watches SRAM samples and writes them to the journal once they settle.
    private var watcher: SaveBuffers? = null
    private var solarLevel = 0
    private var axisMask = 0
    // Horizontal stick and hat deflection turned into D-pad edges for the rewind preview.
    @JvmField val previewAxis = TouchState()

    @Volatile @JvmField var done = false
    @Volatile @JvmField var emuRunning = false
    // Set while the main menu is open.
    @JvmField var menuOpen = false
    private var settings = EmulatorSettings()
    @Volatile private var pendingLoad: GroupSummary? = null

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
        // A missing or empty state is ignored and nothing is reported.
        if (state == null || state.isEmpty()) return
        // SRAM is flushed before the state image is built.
        if (sram != null) flushSram(sram)
        // Reuse the epoch of the load already in flight, else the manager's active one; only with
        // neither is a new load begun. A slot that beginLoad rejects ends the call with nothing
        // reported.
        val epoch = pendingLoad?.epoch ?: transaction.activeEpoch() ?: try {
            transaction.beginLoad(slot, null)
        } catch (e: IllegalArgumentException) {
            return
        }
        val image = stateImage(state, frame, title, thumbnail)
        val container = StateContainer.encode(image)
        val store = transaction.store
        val capture = transaction.capture
        val outcome = run resolve@{
            // A capture left from another epoch is not this load's, so it is treated as idle and
            // not completed here.
            if (capture == null || capture.epoch != epoch) return@resolve CaptureIdle
            val target = capture.slot
            val current = try {
                store.read(target)
            } catch (e: Exception) {
                transaction.completeLoad(epoch)
                return@resolve CaptureFailed(e)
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
                store.stage(target, container, capture.meta)
                when (val decoded = transaction.decode(current)) {
                    is DecodeEmpty -> {
                        store.endStage(false)
                        transaction.completeLoad(epoch)
                        CaptureEmpty
                    }
                    is OkStateImage -> {
                        if (!transaction.accept(decoded.image.gameKey, decoded.image.variant)) {
                            store.endStage(false)
                            transaction.completeLoad(epoch)
                            return@resolve CaptureEmpty
                        }
                        // Set only after the decoded image's key and variant are accepted; every
                        // other path discards the stage.
                        transaction.applied = true
                        // Copied so the ready bytes share no storage with the decoded image.
                        ReadyBytes(decoded.image.state.copyOf())
                    }
                }
            } catch (e: Exception) {
                // A failing endStage is swallowed so that completeLoad still runs and the epoch is
                // never left open.
                try {
                    store.endStage(false)
                } catch (ignored: Exception) {
                }
                transaction.completeLoad(epoch)
                CaptureFailed(e)
            }
        }
        // The pending load is cleared only when it carries this epoch, so a newer load started
        // meanwhile is kept. On ReadyBytes it stays set for the runtime to finish.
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
            is ReadyBytes -> ready.element = outcome.bytes
            is CaptureFailed, CaptureIdle -> {
                val pending = pendingLoad
                if (pending != null && pending.epoch == epoch) pendingLoad = null
            }
        }
    }

    private fun hintQuickEmpty() {
        hint(getString(R.string.hint_quick_empty), HintPosition.BOTTOM_START, 1500L)
    }

    private fun hintQuickUnreadable() {
        hint(getString(R.string.hint_quick_unreadable), HintPosition.BOTTOM_START, 1500L)
    }

    /** Replaces the cheat list with the one read from [path]; an unreadable file leaves it empty. */
    private fun loadCheats(path: String?) {
        // Reset first, so any failure below leaves an empty cheat list. A file that does not parse
        // also leaves it empty.
        cheats = CheatStore()
        if (path == null || path.isEmpty()) return
        try {
            // Reads at most 1048576 bytes (1 MiB).
            val bytes = FileInputStream(File(path)).use { readLimited(it, 1048576) }
            val text = String(bytes, Charsets.UTF_8)
            val store = cheats
            val list = parseCheats(text) ?: return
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
        customBook.load(null)
        if (path == null || path.isEmpty()) return
        try {
            val bytes = FileInputStream(File(path)).use { readLimited(it, 1048576) }
            customBook.load(String(bytes, Charsets.UTF_8))
            return
        } catch (e: Exception) {
        } catch (e: OutOfMemoryError) {
        } catch (e: StackOverflowError) {
        }
        // Cleared again, since a load that threw partway may have left part of a roster.
        customBook.load(null)
    }

    /** Apply a result-mapped state-load message. */
    private fun loadRuntimeStateResult(res: LoadResult) {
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
                // A missing shader gets an empty source, so names and sources stay aligned by
                // index.
                Log.e("EMU", "shader $n", e)
                ""
            }
        }
        Native.setShaders(names, sources)
    }

    /** Read one slot into a holder. */
    private fun readSlotInto(
        holder: Ref.ObjectRef<SlotStatus?>,
        preserve: SaveSlotManager,
        target: SaveSlot,
    ) {
        holder.element = preserve.readSlot(target)
    }

    /** The saved state of a slot that is ready. */
    private fun slotState(status: SlotStatus): PendingSave =
        (status as ReadyState).save

    // Completion that does nothing.
    private fun unitResult() {}

    /** Begin the slot load, then hand the state bytes to the runtime. */
    private fun loadSlotWithBytes(
        preserve: SaveSlotManager,
        target: SaveSlot,
        completion: (LoadResult) -> Unit,
        runtimeBytes: ByteArray,
        stateKey: PendingSave?,
    ) {
        val epoch = try {
            preserve.beginLoad(target, stateKey)
        } catch (e: IllegalArgumentException) {
            completion(LoadResult.FAILED)
            return
        }
        // Recorded before the bytes reach the runtime, so the load's completion can be found by
        // epoch. If the runtime refuses them, this is undone and FAILED is reported.
        pendingLoad = GroupSummary(epoch, target, completion)
        if (!loadRuntimeBytes(runtimeBytes)) {
            preserve.completeLoad(epoch)
            pendingLoad = null
            completion(LoadResult.FAILED)
        }
    }

    private fun logSolar() {
        Log.i("EMU", "solar_cartridge identified=${solarAvailable()} light_sensor=$hasLightSensor source=manual level=$solarLevel")
    }

    private fun mappedKey(keyCode: Int, down: Boolean, ff: Boolean, eventTime: Long = SystemClock.uptimeMillis()) {
        // A hotkey edge is worked out only for a press with ff set. A release always leaves
        // extraHeld, whatever ff is.
        val hk = if (down && ff) {
            val swallowedByFf = rewindBlocksInput(keyCode = keyCode)
            if (chord.fastForwarding) chord.fastForwardTap = false
            chord.extraHeld.add(keyCode)
            chord.hotkeyFor(chord.mapping.resolve(keyCode, chord.fastForwarding), swallowedByFf)
        } else ChordEdge()
        if (!down) chord.extraHeld.remove(keyCode)

        if (down) held.add(keyCode) else held.remove(keyCode)
        // Run after held is updated, so the chord is judged on the current key set.
        noteRewindChord(eventTime)
        publishInput(hk)
    }

    private fun nameKey(event: KeyEvent): Boolean {
        val kc = event.keyCode
        val down = event.action == KeyEvent.ACTION_DOWN
        val first = down && event.repeatCount == 0
        // Fallback events skip both the name pad and the closing keys.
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
        // Back and play keys are consumed even when nothing above handled them.
        if (kc == KeyEvent.KEYCODE_BACK || isPlayKey(kc)) return true
        return passSystemKey(event)
    }

    /** Turns horizontal stick and hat motion into D-pad edges for the rewind preview. */
    private fun notePreviewAxis(e: MotionEvent) {
        if (!::rewind.isInitialized) return
        // Hat and stick are summed, so -1 on the hat plus 0.3 on the stick gives -0.7, a left
        // press. Within ±0.5 counts as centred.
        val rx = e.getAxisValue(MotionEvent.AXIS_HAT_X) + e.getAxisValue(MotionEvent.AXIS_X)
        val want = when {
            rx < -0.5f -> KeyEvent.KEYCODE_DPAD_LEFT
            rx > 0.5f -> KeyEvent.KEYCODE_DPAD_RIGHT
            else -> 0
        }
        val previewing = rewind.previewing
        val last = previewAxis.lastKey
        // A new direction only presses while previewing and after the stick went back to centre.
        val (dpadUp, dpadDown) = if (want == last) {
            Pair(0, 0)
        } else {
            val press = if (want != 0 && previewing && previewAxis.handoff) want else 0
            previewAxis.lastKey = want
            if (want == 0) {
                previewAxis.handoff = true
            } else if (!previewing || !previewAxis.handoff) {
                previewAxis.handoff = false
            }
            // The old direction is released and the new one, if allowed, pressed. Release runs
            // before press below.
            Pair(last, press)
        }
        if (dpadUp != 0) rewind.onKey(dpadUp, false, false, e.eventTime)
        if (dpadDown != 0) rewind.onKey(dpadDown, true, true, e.eventTime)
    }

    /** Presses the core's rewind when the chord goes down in play, and releases it when it goes up. */
    private fun noteRewindChord(eventTime: Long) {
        if (!::rewind.isInitialized) return
        val active = settings.rewindMode == "on" && emuRunning && !menuOpen && !done
        val gestureFree = active && !rewind.gestureOpen
        val chordHeld = chord.isChordHeld(held, axisMask)
        val pressed = chordHeld && !chord.chordDown
        val released = !chordHeld && chord.chordDown
        // Updated on every call, so each press and release edge is seen exactly once.
        chord.chordDown = chordHeld
        if (pressed && gestureFree) chord.rewindTap = false
        if (pressed && active && !rewind.gestureOpen) {
            Native.rewindPress(eventTime)
            rewind.pressTracker.armed = false
            // Both deadlines are 500 ms after this moment, not after the event time.
            val deadline = SystemClock.uptimeMillis() + 500L
            rewind.holdDeadline = deadline
            rewind.hideDeadline = deadline
            if (rewind.visibility != View.VISIBLE) rewind.visibility = View.VISIBLE
            rewind.refreshLegend()
            rewindLatched = true
            val hints = hints
            if (hints != null && (hints.hintShown || hints.hintAlpha != 0.0f)) {
                hints.hintShown = false
                hints.hintAlpha = 0.0f
                hints.refreshHint()
            }
            return
        }
        // A release goes to the core only after a latched press. A chord held while rewind was
        // inactive, or a gesture was open, sends nothing on release.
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
        val previous = watcher.sample
        // A copy is kept, so later writes to the caller's array do not affect the next comparison.
        watcher.sample = sample.copyOf()
        // The sample must match the previous observation exactly; a differing one only replaces
        // the stored sample.
        val pending = if (previous != null && previous.contentEquals(sample)) {
            val saved = watcher.saved
            val changed = if (saved == null) {
                // With nothing saved yet, an all-0xFF sample is treated as blank and is not
                // written.
                sample.any { it != (-1).toByte() }
            } else if (sample.contentEquals(saved)) {
                false
            } else if (sample.size > saved.size && sample.copyOfRange(0, saved.size).contentEquals(saved)) {
                // Growth counts as a change only if the appended bytes hold something besides
                // 0xFF. For example, with 8 saved bytes and a 16-byte sample that keeps them and
                // adds eight 0xFF bytes, nothing is written.
                sample.copyOfRange(saved.size, sample.size).any { it != (-1).toByte() }
            } else {
                true
            }
            if (changed) sample.copyOf() else null
        } else {
            null
        }
        if (pending == null) return
        saves.write(saves.slot("srm"), pending, null)
        watcher.saved = pending.copyOf()
    }

    private fun stopOnCoreFatal() {
        // The clock is paused at the current elapsed-realtime value before the load is failed.
        clock.pause(SystemClock.elapsedRealtime())
        finishLoadFailed("core")
    }

}
