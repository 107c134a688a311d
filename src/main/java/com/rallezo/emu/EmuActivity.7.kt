package com.rallezo.emu

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import com.rallezo.app.R
import com.rallezo.state.StateContainer
import frontend.BackupRecorder
import app.lorbetix.CaptureResult
import frontend.CaptureWait
import app.lorbetix.ConfigLayer
import app.lorbetix.EmulatorSettings
import app.lorbetix.FadeOverlayView
import app.lorbetix.InputMapper
import app.lorbetix.KeyMap
import app.lorbetix.MotionSensorListener
import frontend.NamePadView
import app.lorbetix.PendingSave
import app.lorbetix.ResumeState
import app.lorbetix.SaveSlot
import app.lorbetix.SaveSlotManager
import frontend.SaveStore
import app.lorbetix.SaveWriter
import app.lorbetix.SessionChanges
import app.lorbetix.SessionNote
import frontend.SramWatcher
import app.lorbetix.StopWatch
import org.json.JSONException
import app.cheats.HintPosition
import overlay.Host
import overlay.MenuPanel
import parse.parseKeymap
import parse.parsePicture
import app.capture.DecodeEmpty
import app.capture.DecodeResult
import app.capture.HistoryRetention
import app.capture.OkStateImage
import app.capture.SramFingerprint
import app.capture.StateImage
import java.io.File
import java.io.IOException
import kotlin.jvm.internal.Ref

class EmuActivity : Activity(), SurfaceHolder.Callback, Native.Callback, Host {
    private var backupRecorder: BackupRecorder? = null
    private lateinit var contentRoot: FrameLayout
    private var describedOpen = false
    private var describedText: String? = null

    @Volatile
    @JvmField
    var done = false

    @Volatile
    @JvmField
    var emuRunning = false
    private var epoch = 0L
    private var exiting = false
    private var menu: MenuPanel? = null
    private var nameField: EditText? = null
    private var namePad: NamePadView? = null

    @Volatile
    private var pendingSave: PendingSave? = null
    private var poweringOff = false
    private var romUri: Uri? = null
    private var saves: SaveStore? = null
    private var shade: FadeOverlayView? = null
    private var shadeDark = false
    private var startFresh = false
    private var waitingCapture: CaptureWait? = null
    private var watcher: SramWatcher? = null
    private var writer: SaveWriter? = null
    private val handler = Handler(Looper.getMainLooper())

    @JvmField
    val clock = StopWatch()

    private lateinit var keymap: KeyMap

    private val chord: InputMapper

    private lateinit var settings: EmulatorSettings
    private lateinit var layer: ConfigLayer

    private lateinit var changes: SessionChanges

    private lateinit var sessionId: String
    private lateinit var frozenCoreKey: String
    private lateinit var motionSource: String

    private lateinit var skip: ResumeState

    private val sessionPulse = Runnable {
        if (!done && !exiting && emuRunning) {
            writeSessionQuiet()
        }
    }
    private val shadeWait = Runnable { showPowerOff() }
    private val shadeDone = Runnable { darkened() }
    private lateinit var captureRequest: (Int) -> Unit
    private val waitLock = Any()

    private val warioSensors by lazy {
        // Lambdas, not values, are passed, so motionSource and the sensitivity setting are read at
        // the time they are invoked.
        MotionSensorListener(this, { motionSource }, { layer.read("motion_sensitivity") })
    }

    // Only a quick save carries the history retention along.
    private fun saveSlotRetention(manager: SaveSlotManager, kind: SaveSlot): HistoryRetention? {
        return if (kind == SaveSlot.QUICK) manager.history.quickRetention() else null
    }

    private fun saveSlotSkipped() = Unit

    private fun saveSlotCapture(
        manager: SaveSlotManager,
        kind: SaveSlot,
        onResult: (Boolean) -> Unit,
        retention: HistoryRetention?,
    ) {
        val token =
            try {
                // A rejected slot reports false at once; no capture is requested and pendingSave
                // is left as it was.
                manager.beginSave(kind, retention)
            } catch (e: IllegalArgumentException) {
                onResult(false)
                return
            }
        // Must be set before the capture request so the result can find its token, slot and
        // callback.
        pendingSave = PendingSave(token, kind, onResult)
        captureRequest(2)
    }

    private fun sessionNote(): SessionNote {
        return SessionNote(sessionId, clock.elapsedAt(SystemClock.elapsedRealtime()), System.currentTimeMillis(), changes)
    }

    private fun showPowerOff() {
        // Runs at most once per power-off: it needs poweringOff and no existing or finished shade.
        // Without contentRoot it goes dark immediately, without animating.
        if (!poweringOff || shade != null || shadeDark) {
            return
        }
        handler.removeCallbacks(shadeWait)
        if (!::contentRoot.isInitialized) {
            darkened()
            return
        }
        menu?.hide()
        val overlay = FadeOverlayView(this)
        contentRoot.addView(overlay, FrameLayout.LayoutParams(-1, -1))
        shade = overlay
        overlay.animator.start()
        // darkened follows once the 260 ms fade has had time to run.
        handler.postDelayed(shadeDone, 260L)
    }

    private fun showResumeHint() {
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
     * Runs under waitLock. The result is set before countDown so the woken waiter reads it, and
     * waitingCapture is cleared only if it still refers to this wait, so a newer wait is never
     * dropped.
     */
    private fun signalWait(wait: CaptureWait?, success: Boolean): Unit? {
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
     * Forces the fade to its end and cancels the pending shadeDone, so darkened runs now and not a
     * second time.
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

    @Throws(JSONException::class)
    fun startBackupRetention(): HistoryRetention? {
        val saves = saves ?: return null
        val current = saves.currentRetention()
        val bytes = saves.readBackup()
        val recorder = backupRecorder
        val backup =
            if (bytes != null && recorder != null) {
                recorder.codec.decodeRetention(bytes)
            } else {
                null
            }
        return HistoryRetention(
            "session-start",
            current.watched + (backup?.watched ?: emptyList()),
            current.losses + (backup?.losses ?: emptyList()),
        )
    }

    private fun startDescribed(v: SaveStore) {
        val describedText = describedText ?: run {
            finishLoadFailed("description_invalid")
            return
        }
        // Only these three core keys map to a bundled library; any other key fails with
        // core_not_candidate.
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
        if (!Native.openDescribed(
                describedText, corePath, fd, romUri?.toString() ?: "",
                sessionDir.absolutePath, sessionDir.absolutePath
            )
        ) {
            finishLoadFailed(describedDetail(Native.describedFailure()))
            return
        }
        // Set only after openDescribed has succeeded.
        describedOpen = true
        Native.describedRun()
        Log.i("EMU", "described_session core=$frozenCoreKey")
    }

    private fun startNative(v: SaveStore) {
        if (describedText != null) {
            startDescribed(v)
            return
        }
        // A failed read becomes an empty array rather than null, so it still goes through decoding
        // instead of counting as having no resume slot.
        val resumeBytes: ByteArray? =
            try {
                v.readSlot(SaveSlot.RESUME)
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
                v.describeCurrent()
            } catch (e: Exception) {
                Log.e("EMU", "sram", e)
                SramFingerprint.EMPTY
            }
        // startFresh overrides any stored resume state; a null decode means there is no resume
        // slot.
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
                if (image.coreId == "mgba" && image.stateFormat <= 16777223L && image.stateFormat >= 16777216L) {
                    // The stored fingerprint must match the current SRAM; otherwise the state is
                    // not loaded and the mismatch is reported as FINGERPRINT.
                    if (!image.sram.matches(fingerprint)) {
                        ResumeState.FINGERPRINT
                    } else {
                        ResumeState.USED
                    }
                } else {
                    ResumeState.UNREADABLE
                }
            }
        skip = resume
        // Only a USED resume hands a state to the core; every other case starts without one.
        val state = if (resume == ResumeState.USED && decoded is OkStateImage) decoded.image.state else null
        val sram: ByteArray? =
            try {
                v.readSram()
            } catch (e: Exception) {
                Log.e("EMU", "sram", e)
                null
            }
        val sramWatcher = SramWatcher()
        // The watcher keeps its own copy as a baseline, independent of the array passed to
        // Native.start.
        sramWatcher.sram = sram?.copyOf()
        watcher = sramWatcher
        val fd: Int =
            openRom(romUri)
                ?: run {
                    finishLoadFailed("rom_unreadable")
                    return
                }
        val refreshRate = windowManager.defaultDisplay.refreshRate
        // The callback and settings are in place before Native.start, so the core starts with
        // them.
        Native.callback = this
        loadShaders()
        adoptSettings()
        epoch = Native.start(fd, sram, state, refreshRate)
        Log.i("EMU", "launch_native_start at_ns=${System.nanoTime()}")
        // Posted to the main looper, so the hint appears after this method returns.
        handler.post { showResumeHint() }
    }

    private fun stateImage(
        state: ByteArray,
        stateFormat: Int,
        coreVersion: String?,
        thumbnail: ByteArray?,
    ): StateImage {
        val saves = saves ?: throw IllegalStateException("\u6ca1\u6709\u5b58\u6863\u76ee\u5f55")
        // A null or empty core version is recorded as "0.10.5".
        val version = if (coreVersion.isNullOrEmpty()) "0.10.5" else coreVersion
        // Reinterprets the signed Int as an unsigned 32-bit value, so -1 becomes 4294967295
        // instead of a negative Long.
        val format = stateFormat.toLong() and 0xffffffffL
        val now = System.currentTimeMillis()
        val fingerprint = saves.describeCurrent()
        // A thumbnail is kept only at its full expected size.
        val image = if (thumbnail != null && thumbnail.size == 76800) thumbnail else null
        return StateImage("mgba", version, format, now, fingerprint, state, image)
    }

    private fun storeNow(
        slot: SaveSlot,
        state: ByteArray?,
        stateFormat: Int,
        coreVersion: String?,
        sram: ByteArray?,
        thumbnail: ByteArray?,
    ) {
        // SRAM is flushed before the state is validated, so it is still persisted when a missing
        // state throws below.
        if (sram != null) flushSram(sram)
        val saves = saves ?: throw IllegalStateException("\u6ca1\u6709\u5b58\u6863\u76ee\u5f55")
        if (state == null || state.isEmpty()) {
            throw IllegalStateException("\u6ca1\u6709\u6355\u83b7\u5230\u7eed\u73a9\u72b6\u6001")
        }
        saves.writeSlot(slot, StateContainer.encode(stateImage(state, stateFormat, coreVersion, thumbnail)))
    }

    // Stages the previous quick save as current (and the current one as previous), then commits via the journal.
    private fun swapQuickWithPreviousFiles(swapped: Ref.BooleanRef) {
        val saves = saves
        var result = false
        if (saves != null) {
            saves.cleanupHolds()
            val previous = saves.fileFor("quick.prev")
            if (previous.isFile) {
                val quick = saves.fileFor("quick")
                val current = if (quick.isFile) SaveStore.readBounded(quick, 8531028) else null
                saves.writeAtomic(
                    saves.fileFor("emu-quick.0.snapshot.hold"),
                    SaveStore.readBounded(previous, 8531028),
                    previous.lastModified()
                )
                val journal = saves.journal
                journal.invoke("snapshot-current")
                if (current != null) {
                    saves.writeAtomic(saves.fileFor("emu-quick.1.snapshot.hold"), current, quick.lastModified())
                }
                journal.invoke("snapshot-previous")
                val syncDir = saves.syncDir
                val directory = saves.directory
                syncDir.invoke(directory)
                val marker = saves.fileFor("emu-quick.journal.hold")
                // The last line records whether a current quick save was held: "PMQE1\n1\n1\n"
                // with one, "PMQE1\n1\n0\n" without.
                val bytes = ("PMQE1\n1\n" + (if (current != null) 1 else 0) + "\n").toByteArray(Charsets.UTF_8)
                saves.writeAtomic(marker, bytes, null)
                syncDir.invoke(directory)
                journal.invoke("committed")
                saves.cleanupHolds()
                result = true
            }
        }
        // Stays false when there is no store or no previous quick save; nothing is staged in that
        // case.
        swapped.element = result
    }

    private fun touchOnNameField(event: MotionEvent): Boolean {
        // Compares screen coordinates on both sides. Right and bottom edges are exclusive, and
        // views with zero size are skipped.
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
     * The note is captured here but written on the writer's queue. removeCallbacks keeps a single
     * pulse pending, rescheduled every 60 s only while the session is running.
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

    fun applyColor(token: String) {
        // Only "on" or "off" is accepted; any other token leaves settings unchanged.
        if ((if (token == "on") true else if (token == "off") false else null) == null) {
            return
        }
        settings = settings.copy(color = token)
        pushSettings()
    }

    /**
     * Only "2", "3" or "4" is accepted, and the token itself is what gets stored.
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

    fun applyFps(token: String) {
        if ((if (token == "on") true else if (token == "off") false else null) == null) {
            return
        }
        // FPS display is refreshed through pollFps rather than pushSettings.
        settings = settings.copy(showFps = token)
        pollFps()
    }

    fun applyFrameBlend(token: String) {
        if ((if (token == "on") true else if (token == "off") false else null) == null) {
            return
        }
        settings = settings.copy(frameBlend = token)
        pushSettings()
    }

    fun applyKeymap(text: String) {
        // The text is stored only if it parses; keymap and chord are updated together.
        val parsed = parseKeymap(text) ?: return
        settings = settings.copy(keymap = text)
        keymap = parsed
        chord.keymap = parsed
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
     * Accepts "off", "1" or "2"; anything else is ignored.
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
}
