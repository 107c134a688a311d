package com.rallezo.emu

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.view.SurfaceHolder
import android.widget.FrameLayout
import android.widget.ImageView
import app.bridge.AppHelpers
import app.bridge.CheatUtils
import app.lorbetix.CaptureResult
import app.lorbetix.CheatStore
import app.lorbetix.ChordSample
import app.lorbetix.ConfigLayer
import app.lorbetix.EmuHelpers
import app.lorbetix.EmulatorSettings
import app.lorbetix.GlobalSettings
import app.lorbetix.InputMapper
import app.lorbetix.JournalStore
import app.lorbetix.LoadHandle
import app.lorbetix.ResumeState
import app.lorbetix.SaveSlotManager
import app.lorbetix.SessionChanges
import app.lorbetix.SettingOptions
import app.lorbetix.StopWatch
import app.cheats.GameHost
import app.cheats.FpsOverlayView
import app.cheats.RewindView
import java.util.concurrent.TimeUnit

class EmuActivity : Activity(), SurfaceHolder.Callback, Native.Callback, GameHost {

    private var romUri: Uri? = null
    private var fileName: String? = null
    private var gameTitle: String? = null
    private var sessionId: String? = null

    private var startFresh = false
    private var skip: ResumeState? = null
    private var frozenCoreKey: String? = null

    private var settings: EmulatorSettings = EmulatorSettings.DEFAULTS
    private var accent: Int = 0

    // Resolved layer state: global defaults + this game's per-game overrides, as named at launch.
    private var layer: ConfigLayer? = null

    private lateinit var cheats: CheatStore
    private lateinit var changes: SessionChanges
    private var transaction: SaveSlotManager? = null
    private var saves: JournalStore? = null
    @JvmField val clock = StopWatch()

    @JvmField @Volatile var done = false
    private var describedText: String? = null
    @JvmField var resumedActivity = false
    private var splash: ImageView? = null
    private val held = HashSet<Int>()

    private val chord = InputMapper()
    private var axisMask: Int = 0
    @JvmField var menuOpen: Boolean = false
    @JvmField @Volatile var emuRunning = false
    private var epoch: Long = 0L
    private var playGeneration: Long = 0L

    private var waitingCapture: LoadHandle? = null
    private var captureRequest: (Int) -> Unit = {}
    private val waitLock = Any()

    lateinit var rewind: RewindView
    private lateinit var hints: FpsOverlayView

    private fun pushCheats() {
        // Only enabled entries count, and blank codes are dropped. With none, an empty array is
        // still sent, so earlier cheats are replaced.
        val cheatCodes = cheats.entries
                .filter { it.enabled }
                .flatMap { it.codes }
                .filter { it.isNotEmpty() }
        Native.setCheats(cheatCodes.toTypedArray())
    }

    private fun pushSettings() {
        val filter = AppHelpers.parseFilterMode(settings.picture) ?: 0
        val color = if (settings.color == "on") 1 else 0
        val scale = AppHelpers.parseScaleMode(settings.scale) ?: 1
        // Turbo maps "mid" to 3, "fast" to 2 and "slow" to 5, and any other value to 3. The other
        // fallbacks are filter 0, scale 1, fast-forward 3 and run-ahead 0.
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
        // RewindStore follows the same rewind setting that is passed to the native side.
        RewindStore.setEnabled(settings.rewind == "on")
    }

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
        // These paths are optional and are checked only when present, but each present one must
        // pass ownPath.
        for (key in listOf("cheats_path", "custom_cheats_path", "splash_path")) {
            val path = intent.getStringExtra(key)
            if (!path.isNullOrEmpty() && ownPath(path) == null) {
                return "bad_launch_path"
            }
        }
        if (!saveDir.isDirectory && !saveDir.mkdirs()) return "save_dir_unwritable"
        // This is checked again after mkdirs, so the directory must really exist before launch
        // goes on.
        if (!saveDir.isDirectory) return "save_dir_unwritable"
        startFresh = intent.getBooleanExtra("start_fresh", false)
        gameTitle = intent.getStringExtra("display_name") ?: ""
        fileName = intent.getStringExtra("file_name") ?: ""
        val launchExtra: (String) -> String? = { intent.getStringExtra(it) }
        val defaults = EmulatorSettings.DEFAULTS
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
        // Each launch value is kept only if its parser or allowed list accepts it. Otherwise the
        // built-in default is used, so settings never holds an unparseable value.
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
        // Each global value falls back to the effective per-launch value when its extra is absent.
        val globals = EmulatorSettings(
                picture = GlobalSettings.read(globalExtra, "global_picture", effective.picture),
                frameBlend = GlobalSettings.read(globalExtra, "global_frame_blend", effective.frameBlend),
                runAhead = GlobalSettings.read(globalExtra, "global_run_ahead", effective.runAhead),
                color = GlobalSettings.read(globalExtra, "global_color", effective.color),
                scale = GlobalSettings.read(globalExtra, "global_scale", effective.scale),
                overlay = GlobalSettings.read(globalExtra, "global_overlay", effective.overlay),
                selectRelease = GlobalSettings.read(globalExtra, "global_select_release", effective.selectRelease),
                turbo = GlobalSettings.read(globalExtra, "global_turbo", effective.turbo),
                fastForward = GlobalSettings.read(globalExtra, "global_fast_forward", effective.fastForward),
                rewind = GlobalSettings.read(globalExtra, "global_rewind", effective.rewind),
                fps = GlobalSettings.read(globalExtra, "global_fps", effective.fps),
                fpsPosition = GlobalSettings.read(globalExtra, "global_fps_position", effective.fpsPosition),
                keymap = GlobalSettings.read(globalExtra, "global_keymap", effective.keymap),
                rumble = GlobalSettings.read(globalExtra, "global_rumble", effective.rumble),
                motionSensitivity = GlobalSettings.read(globalExtra, "global_motion_sensitivity",
                        effective.motionSensitivity))
        // The overrides extra is a comma list. For example, " picture, ,turbo" becomes {"picture",
        // "turbo"}; blank items are dropped.
        layer = ConfigLayer(globals, effective, globalExtra("overrides").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet())
        settings = effective
        val savePaths = JournalStore(saveDir, saveSessionBase)
        transaction = SaveSlotManager(savePaths)
        saves = savePaths
        // An unreadable session is logged and treated as no session.
        val existing = try {
            savePaths.readSession()
        } catch (exception: Exception) {
            Log.e("EMU", "session", exception)
            null
        }
        // A stored session with the same id is resumed, even if start_fresh was asked for.
        if (existing?.sessionId == sessionId) startFresh = false
        val descriptionPath = intent.getStringExtra("launch_description")
        if (!descriptionPath.isNullOrEmpty()) {
            val descriptionFile = ownPath(descriptionPath) ?: return "bad_launch_path"
            // Any read or parse failure of the description file ends launch with
            // description_invalid.
            val (text, description) = try {
                val raw = descriptionFile.readText(Charsets.UTF_8)
                raw to EmuHelpers.readDescription(EmuHelpers.parseDocument(raw))
            } catch (exception: Exception) {
                return "description_invalid"
            }
            val rejection = description.rejection
            // A non-empty rejection from the description is returned as the launch error.
            if (rejection.isNotEmpty()) return rejection
            frozenCoreKey = description.coreKey
            describedText = text
        } else {
            // Without a description, the core key is fixed.
            frozenCoreKey = "mgba-gba"
        }
        // romUri is set only after every check has passed. A non-null return is an error code and
        // leaves it unset.
        romUri = data
        return null
    }

    // Waits for a capture of the given request; a capture already in flight is waited out first,
    // and a new one is asked for if that one belonged to another request or play generation.
    private fun requestAndWait(req: Int): CaptureResult {
        // The three-second deadline is set once, so every pass of the loop shares the same budget
        // rather than getting a fresh three seconds.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(3L)
        var handle: LoadHandle
        do {
            var requestNow = false
            var again = false
            handle = synchronized(waitLock) {
                // A handle whose latch has already reached zero is finished and is ignored here,
                // so a new handle is made and a new capture is requested.
                val current = waitingCapture?.takeIf { it.ready.count > 0L }
                if (current != null) {
                    // A capture still pending for another request, or from before the last
                    // resumePlay, is waited out first; the loop then asks again for this request.
                    again = current.id != req || current.generation != playGeneration
                    current
                } else {
                    requestNow = true
                    LoadHandle(req, playGeneration).also { waitingCapture = it }
                }
            }
            if (requestNow) {
                // The request is made outside waitLock. If it throws, the handle is passed to
                // signalWait with false instead of being left pending until the deadline.
                try { captureRequest.invoke(req) } catch (exception: Exception) {
                    Log.e("EMU", "capture request", exception)
                    signalWait(handle, false)
                }
            }
            val remaining = deadline - System.nanoTime()
            // Once the deadline has passed, TIMEOUT is returned without waiting at all.
            if (remaining <= 0L || !handle.ready.await(remaining, TimeUnit.NANOSECONDS)) {
                Log.e("EMU", "save wait timeout req=$req")
                return CaptureResult.TIMEOUT
            }
        } while (again)
        // This is the state of the last handle waited on, which matched this request and the play
        // generation current when it was taken.
        return handle.state
    }

    private fun restoreAfterExitFailure() {
        // If any of these holds, play must not continue: the clock is paused, and pausePlay runs
        // only when epoch is non-zero.
        if (done || !emuRunning || !resumedActivity || menuOpen) {
            clock.pause(SystemClock.elapsedRealtime())
            if (epoch != 0L) pausePlay()
        } else {
            resumePlay()
        }
        // The session is written on both paths.
        writeSessionQuiet()
    }

    private fun resultIntent(exitReason: String, exitDetail: String?): Intent =
            Intent().apply {
                putExtra("session_id", sessionId)
                // Play time is measured at the moment the result is built.
                putExtra("play_time_ms", clock.elapsedAt(SystemClock.elapsedRealtime()))
                putExtra("exit_reason", exitReason)
                if (exitDetail != null) {
                    putExtra("exit_detail", exitDetail)
                }
                putExtra("resume", EmuHelpers.skipReasonName(skip))
                putExtra("changes", changes.serialize())
            }

    fun resumePlay() {
        if (!finishUnfinishedLoad()) {
            return
        }
        // Bumping the generation under waitLock makes any capture still in flight count as stale,
        // so requestAndWait asks for a new one.
        synchronized(waitLock) { playGeneration += 1L }
        val rumble = cartridgeRumble
        synchronized(rumble) { rumble.enabled = true }
        Native.pause(false)
        warioSensors.start()
        val now = SystemClock.elapsedRealtime()
        // A start time that is already set is kept, so resuming does not reset the clock's start.
        if (clock.startedAt == null) {
            clock.startedAt = now
        }
        keepScreenOn()
        pollFps()
    }

    private fun rewindBlocksInput(rewinding: Boolean? = null, axis: Int? = null): Boolean {
        // Input is blocked only while rewind is on, play is running, no menu is open and the
        // session is not done. An open rewind gesture blocks input regardless of the chord.
        if (settings.rewind == "on" && emuRunning && !menuOpen && !done && ::rewind.isInitialized) {
            if (rewind.gestureOpen) return true
            // With no explicit rewinding flag, the current fast-forward state is used.
            return if (rewinding == null) {
                chord.withFastForward(chord.fastForwarding, held, axisMask, axis)
            } else {
                chord.withFastForward(rewinding, held, axisMask, axis)
            }
        }
        return false
    }

    private fun refreshMarkers(sample: ChordSample =
            chord.buildState(held, axisMask, false)) {
        // hints may not be set up yet, and markers are left alone while the menu is open.
        if (::hints.isInitialized && !menuOpen) {
            if (sample.fastForward) hints.showFastForward(settings.fastForward)
            else hints.clearMarker()
        }
    }

    fun releasePlayInput() {
        // The toggle is cleared so fast-forward does not stay latched once input is released.
        chord.fastForwardToggle = false
        clearInput()
    }

    private fun releaseSplash() {
        val view = splash ?: return
        // splash is cleared before the fade, so a second call does nothing. The view fades for 160
        // ms after a 90 ms delay and is then removed from its parent.
        splash = null
        view.animate()
                .alpha(0f)
                .setStartDelay(90L)
                .setDuration(160L)
                .withEndAction { (view.parent as? FrameLayout)?.removeView(view) }
                .start()
    }
}
