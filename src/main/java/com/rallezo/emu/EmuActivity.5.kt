package com.rallezo.emu

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.SurfaceHolder
import app.bridge.AppHelpers
import bridge.FrameDecoder
import app.lorbetix.ChordEdge
import app.lorbetix.CheatStore
import app.lorbetix.ConfigLayer
import app.lorbetix.CustomCheat
import app.lorbetix.EmulatorSettings
import app.lorbetix.InputMapper
import app.lorbetix.JournalStore
import app.lorbetix.LoadHandle
import app.lorbetix.RequestQueue
import app.lorbetix.ResumeState
import lorbetix.RewindHud
import app.lorbetix.RosterParser
import app.lorbetix.SaveSlot
import app.lorbetix.SaveSlotManager
import app.lorbetix.SaveWriter
import app.lorbetix.SessionChanges
import app.lorbetix.StopWatch
import lorbetix.WaitSignal
import app.cheats.Binding
import app.cheats.Cue
import app.cheats.FpsOverlayView
import app.cheats.FpsReading
import app.cheats.FrameBuffers
import app.cheats.GameHost
import app.cheats.GamepadOverlay
import app.cheats.HintPosition
import app.cheats.LoadResult
import app.cheats.RewindView
import app.cheats.SoundEffects
import com.rallezo.app.R
import app.capture.ClosableGroup
import app.capture.HistoryConfirmationException
import app.capture.HistoryRetention
import app.capture.SyncActivityLocks
import java.io.File

class EmuActivity : Activity(), SurfaceHolder.Callback, Native.Callback, GameHost {
    private val handler = Handler(Looper.getMainLooper())
    private val clock = StopWatch()
    private val held = HashSet<Int>()
    private val chord: InputMapper
    private val coreEffects = Binding(::applyLive, ::releasePlayInput)
    private var epoch = 0L
    private var axisMask = 0
    var resumedActivity = false
    @Volatile private var emuRunning = false
    private var pendingOutput: ((FrameBuffers) -> Unit)? = null
    private var destroyed = false
    @Volatile private var done = false
    private var exiting = false
    @Volatile
    private var outputSerial = 0
    @Volatile private var saveActivityLease: ClosableGroup? = null
    private var saves: JournalStore? = null
    private var transaction: SaveSlotManager? = null
    private var writer: SaveWriter? = null
    private var backupRecorder: RequestQueue? = null
    private var settings: EmulatorSettings
    private var accent = 0
    private var layer: ConfigLayer
    private var cheats: CheatStore
    private var changes: SessionChanges
    private val customBook: RosterParser
    private var sessionId: String? = null
    private var skip: ResumeState? = null
    private lateinit var hints: FpsOverlayView
    private val rejectedSlots = HashSet<SaveSlot>()
    var menuOpen = false
    
    private lateinit var rewind: RewindView
    
    private var pendingFrame: ((Bitmap?) -> Unit)? = null
    
    private val fpsPulse: Runnable
    
    private val endPulse: Runnable
    
    private lateinit var menu: GamepadOverlay
    private var menuSound: SoundEffects? = null

    // Completes onCoreReject for a load request or, without one, for the quick slot.
    private fun reportRejected(load: LoadHandle?, rejected: Boolean) {
        if (load != null) {
            load.onResult(if (rejected) LoadResult.REJECTED else LoadResult.FAILED)
        } else if (rejected) {
            rejectedSlots.add(SaveSlot.QUICK)
            hint(getString(R.string.hint_quick_unreadable), HintPosition.BOTTOM_START, 1500L)
        }
    }

    // Background part of onCreate: locks and repairs the save directory, then starts the core.
    private fun openSaves(saves: JournalStore) {
        try {
            saveActivityLease = SyncActivityLocks.acquireSaveLock(saves.root, saves.name)
            var saveSlots = transaction
            if (saveSlots == null) {
                saveSlots = SaveSlotManager(saves)
                transaction = saveSlots
            }
            saveSlots.recoverTempFiles()
        } catch (e: Exception) {
            Log.e("EMU", "save dir", e)
            runOnUiThread {
                // This runs after background work, so the activity may already be destroyed.
                if (!destroyed) finishLoadFailed("save_dir_unwritable")
            }
            return
        }
        // An unreadable session note counts as a different session, so a backup is made before the
        // core starts.
        val sameSession = try {
            saves.readSession()?.sessionId == sessionId
        } catch (ignored: Exception) {
            false
        }
        runOnUiThread {
            if (!destroyed && !done) {
                // Only a matching session skips the startup backup.
                if (sameSession) startNative(saves) else prepareStartBackup { startNative(saves) }
            }
        }
    }

    // Stops the save writer thread, then releases the backup recorder and the save lock.
    private fun closeWriter(writer: SaveWriter?) {
        try {
            if (writer != null) {
                val thread = writer.thread
                // quitSafely lets already posted save work finish. The join then makes sure it has
                // ended before the recorder and lock are closed.
                thread.quitSafely()
                thread.join()
            }
        } finally {
            // The nested finally blocks release the save lock even when join or the recorder's
            // close throws.
            try {
                backupRecorder?.close()
            } finally {
                saveActivityLease?.close()
                saveActivityLease = null
            }
        }
    }

    private fun storeResume(payload: ByteArray, size: Int, label: String, meta: ByteArray, thumbnail: ByteArray, wait: WaitSignal) {
        try {
            storeNow(SaveSlot.RESUME, payload, size, label, meta, thumbnail)
        } catch (e: Throwable) {
            // The waiter is told of the failure before the error propagates, so it is not left
            // waiting.
            signalWait(wait, false)
            throw e
        }
        // A failed sync notice is only logged. The resume save is already stored and signalled at
        // this point.
        signalWait(wait, true)
        if (AppHelpers.isSyncEnabled(this)) {
            try {
                val saves = saves ?: return
                val gameName = saves.name
                val state = AppHelpers.syncState(saves.root, gameName)
                AppHelpers.noticeSaved(this, sessionId, gameName, state)
            } catch (e: Exception) {
                Log.w("EMU", "saved sync notice pending")
            }
        }
    }

    private fun deliverFrame(bytes: ByteArray?) {
        val callback = pendingFrame
        // Cleared before invoking, so each request is answered once, and the callback may register
        // a new request.
        pendingFrame = null
        callback?.invoke(if (bytes != null) FrameDecoder.decode(bytes) else null)
    }

    private fun hintSaveFailed() {
        hint(getString(R.string.hint_save_failed), HintPosition.BOTTOM_START, 1500L)
    }

    private fun reportLoaded(load: LoadHandle?, loaded: Boolean, slot: Int) {
        // Rewind history is invalidated after every load attempt, failed ones included.
        RewindStore.invalidate()
        if (load != null) {
            load.onResult(if (loaded) LoadResult.LOADED else LoadResult.FAILED)
        } else if (loaded) {
            if (slot == 1) {
                hint(getString(R.string.hint_loaded_quick), HintPosition.BOTTOM_START, 1500L)
            }
        }
    }

    // Hands the buffers to the waiting preview callback, or releases them when it is stale.
    private fun deliverOutput(serial: Int, buffers: FrameBuffers) {
        val callback = pendingOutput
        // Only the output matching the current serial reaches the waiting callback, and only once.
        // Any other buffers are released here so they are not held.
        if (serial == outputSerial && callback != null) {
            pendingOutput = null
            callback.invoke(buffers)
            return
        }
        buffers.release()
    }

    private fun onRcWhilePlaying() {
        if (done) return
        // A back press before the core is running exits with a "user" result instead of opening
        // the menu.
        if (!emuRunning) {
            done = true
            setResult(RESULT_OK, resultIntent("user", null))
            finish()
            return
        }
        if (::rewind.isInitialized) {
            // Mode 1 opens the rewind menu and still falls through to openMenu. Mode 2 cancels
            // rewind and does not open the menu.
            when (RewindHud.decode(Native.rewindHud()).mode) {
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

    private fun onRunning() {
        // Repeated status callbacks must not apply the session note twice.
        if (done || emuRunning) return
        val saves = saves ?: return
        val note = try {
            saves.readSession()
        } catch (e: Exception) {
            Log.e("EMU", "session", e)
            null
        }
        // State is restored from the note only when it belongs to this session.
        if (note != null && note.sessionId == sessionId) {
            clock.elapsed = note.elapsed
            changes = note.changes
            layer = layer.withChanges(changes)
            settings = layer.settings
            for (change in changes.toggles) {
                cheats.set(change.key, change.enabled)
                // Keys of custom cheats carry a "u/" prefix.
                if (!change.key.startsWith("u/")) continue
                val custom = customBook.cheats.firstOrNull { it.key == change.key.substring(2) }
                if (custom != null) custom.enabled = change.enabled
            }
            for (change in changes.custom) {
                if (RosterParser.accepts("u/" + change.id)) {
                    val list = customBook.cheats
                    // Op 'D' deletes the cheat. Any other op inserts it or overwrites every field.
                    if (change.op == 'D') {
                        list.removeAll { it.key == "u/" + change.id }
                        continue
                    }
                    val existing = list.firstOrNull { it.key == "u/" + change.id }
                    if (existing == null) {
                        list.add(CustomCheat("u/" + change.id, change.name, change.code, change.category, change.enabled))
                    } else {
                        existing.name = change.name
                        existing.code = change.code
                        existing.category = change.category
                        existing.enabled = change.enabled
                    }
                }
            }
            // This runs after the custom list is rebuilt so the store sees the final set.
            RosterParser.applyTo(cheats, changes)
        }
        completeRunning()
    }

    private fun openMenu() {
        if (done || !emuRunning || menuOpen) return
        // The flag is set first so a re-entrant call returns at the guard.
        menuOpen = true
        allowScreenSleep()
        // The clock stops so menu time is excluded from elapsed play time.
        clock.stop(SystemClock.elapsedRealtime())
        pausePlay()
        coreEffects.release()
        hints.clear()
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
            // After detachFd, closing the wrapper leaves the raw descriptor open. Any failure
            // yields null.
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
            // The canonical form resolves ".." and symlinks before the check. Path.startsWith
            // compares whole components, so a sibling such as "files2" does not match "files".
            val file = File(path).canonicalFile
            val roots = listOf(dataDir) + getExternalFilesDirs(null).filterNotNull() + externalCacheDirs.filterNotNull()
            if (roots.any { file.toPath().startsWith(it.canonicalFile.toPath()) }) file else null
        } catch (e: Exception) {
            null
        }
    }

    private fun passSystemKey(event: KeyEvent): Boolean {
        // Volume keys are reported unhandled and never reach super.
        if (isVolumeKey(event.keyCode)) return false
        return super.dispatchKeyEvent(event)
    }

    private fun pauseAfterLoadIoFailure(e: Exception) {
        Log.e("EMU", "load completion", e)
        // The core is paused on the calling thread. Clock, menu and hint work are posted to the UI
        // thread.
        if (epoch != 0L && !menuOpen) pausePlay()
        runOnUiThread {
            clock.stop(SystemClock.elapsedRealtime())
            if (!menuOpen && emuRunning && !done && !destroyed) openMenu()
            hint(getString(R.string.hint_save_failed), HintPosition.BOTTOM_START, 1500L)
        }
    }

    private fun pausePlay() {
        cartridgeRumble.stop()
        Native.pause(true)
        // warioSensors.pause always runs on the main thread, whichever thread calls pausePlay.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            warioSensors.pause()
        } else {
            runOnUiThread { warioSensors.pause() }
        }
    }

    private fun pollFps() {
        // Any queued pulse is removed first, so at most one fpsPulse is ever pending however often
        // this runs.
        handler.removeCallbacks(fpsPulse)
        if (!::hints.isInitialized) return
        val active = settings.fpsMode == "on" && emuRunning && resumedActivity && !menuOpen && !done && !exiting
        val gestureOpen = ::rewind.isInitialized && rewind.gestureOpen
        hints.fpsPosition = settings.fpsPosition
        var reading: FpsReading? = null
        if (active && !gestureOpen) {
            val simFps = Native.simFps()
            if (simFps >= 0L) {
                // The low three bits hold a tag (1..4 are valid), the rest the fps times 1000.
                val tag = (simFps % 8).toInt()
                if (tag in 1..4) {
                    // The Long is divided by 8 before the float division, which drops the tag
                    // bits. For example, 479843 has tag 3 and gives 479843 / 8 = 59980, then 59.98
                    // fps.
                    reading = FpsReading(simFps / 8 / 1000.0f, tag)
                }
            }
        }
        hints.showFps(reading, accent)
        // Polling repeats every 250 ms only while active. Otherwise the overlay gets a null
        // reading once and polling stops until called again.
        if (active) handler.postDelayed(fpsPulse, 250L)
    }

    private fun pollStatus() {
        if (done) return
        val status = Native.status()
        if (status == 0) {
            // The core is still starting, so status is checked again every 50 ms. A negative
            // status ends the load as a core failure.
            handler.postDelayed({ pollStatus() }, 50L)
            return
        }
        if (status < 0) {
            finishLoadFailed("core")
            return
        }
        // A resume that was used but not applied by the core is downgraded to UNREADABLE.
        if (Native.resumeApplied() < 0 && skip == ResumeState.USED) {
            skip = ResumeState.UNREADABLE
        }
        onRunning()
    }

    private fun prepareStartBackup(onReady: () -> Unit) {
        historyAction(
            ::startBackupRetention,
            {
                done = true
                setResult(RESULT_OK, resultIntent("user", null))
                finish()
            },
            { finishLoadFailed("backup_failed") },
            { retention ->
                writer?.post {
                    try {
                        val saves = saves ?: return@post
                        startBackupRetention()?.merge(retention)
                        if (retention != null) {
                            backupRecorder?.run { history.keep(retention) }
                        }
                        val baselineBytes = saves.readBaseline()
                        var baseline: HistoryRetention? = null
                        if (baselineBytes != null) {
                            baseline = backupRecorder?.run { history.keepBaseline(baselineBytes) }
                        }
                        val entry = saves.readEntry(saves.latestEntry())
                        if (entry != null) {
                            backupRecorder?.record(entry, System.currentTimeMillis(), baseline)
                        }
                        runOnUiThread {
                            if (!done && !destroyed) {
                                if (menuOpen) {
                                    menuOpen = false
                                    menu.hide()
                                }
                                onReady()
                            }
                        }
                    } catch (e: HistoryConfirmationException) {
                        runOnUiThread {
                            // A confirmation error restarts the whole backup preparation on the UI
                            // thread.
                            if (!done && !destroyed) prepareStartBackup(onReady)
                        }
                    } catch (e: Exception) {
                        Log.e("EMU", "backup", e)
                        runOnUiThread { finishLoadFailed("backup_failed") }
                    }
                }
            },
        )
    }

    private fun publishInput(edge: ChordEdge) {
        if (edge.pulse) {
            handler.removeCallbacks(endPulse)
            // Each pulse edge restarts the timer, so endPulse fires 83 ms after the last pulse.
            handler.postDelayed(endPulse, 83L)
        }
        // Before epoch is set nothing is sent to the core, though the pulse timer is still armed.
        if (epoch == 0L) return
        val sample = chord.sample(held, axisMask, rewindBlocksInput())
        val previewing = ::rewind.isInitialized && rewind.previewing
        val live = emuRunning && !menuOpen && !done && !previewing
        Native.input(
            if (live) sample.keys else 0,
            if (live) sample.axes else 0,
            if (menuOpen || !sample.touch) 0 else 1,
        )
        refreshMarkers(sample)
        // Save and load chords act only while live.
        if (!live) return
        if (edge.save) saveRuntimeState()
        if (edge.load) loadRuntimeState(SaveSlot.QUICK)
    }

    companion object {
        @Volatile
        private var latestLife = 0

        private fun killIfLatest(life: Int) {
            // Only the latest life may kill the process. Calls for an older life do nothing.
            if (life == latestLife) {
                Process.killProcess(Process.myPid())
            }
        }
    }

}
