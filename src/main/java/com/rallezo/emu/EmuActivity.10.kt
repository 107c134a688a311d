package com.rallezo.emu

import android.app.Activity
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.view.SurfaceHolder
import com.rallezo.app.R
import com.rallezo.state.StateContainer
import bridge.batteryLevel
import bridge.clampNonNegative
import bridge.codeError
import bridge.downscale
import bridge.parseCheatCode
import bridge.toFrameBitmap
import app.capture.DecodeEmpty
import app.capture.ForeignCore
import app.capture.OkStateImage
import app.capture.SaveOk
import app.capture.SaveUnsupported
import app.lorbetix.CheatStore
import app.lorbetix.CustomCheat
import app.lorbetix.EmuHolder
import lorbetix.GroupSummary
import lorbetix.PauseState
import app.lorbetix.RosterParser
import app.lorbetix.SaveSlot
import app.lorbetix.SaveSlotManager
import app.lorbetix.SaveWriter
import app.lorbetix.SessionChanges
import app.lorbetix.StopWatch
import lorbetix.roundPx
import app.cheats.Binding
import app.cheats.FrameBuffers
import app.cheats.GameHost
import app.cheats.HintPosition
import app.cheats.PlateMetrics
import app.cheats.SlotFace
import app.cheats.SlotStatus
import cheats.computeCropRect
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.UUID

class EmuActivity : Activity(), SurfaceHolder.Callback, Native.Callback, GameHost {
    private var writer: SaveWriter? = null
    private var transaction: SaveSlotManager? = null
    @Volatile private var pendingLoad: GroupSummary? = null
    @Volatile private var pendingSave: PauseState? = null
    @Volatile var done = false
    private var exiting = false
    private var destroyed = false
    @Volatile var emuRunning = false
    var menuOpen = false
    private var historyBusy = false

    private var life = 0
    private var epoch = 0L

    private var pendingFrame: ((Bitmap) -> Unit)? = null
    private var pendingOutput: ((FrameBuffers) -> Unit)? = null
    @Volatile private var outputSerial = 0

    private val batteryWatch = EmuHolder { level -> Native.setBatteryLevel(level) }
    private var rtcOffsetHours = 0
    private var solarLevel = 0

    private lateinit var cheats: CheatStore
    private lateinit var changes: SessionChanges
    private val customBook = RosterParser()
    private val rejectedSlots = HashSet<SaveSlot>()

    internal lateinit var captureRequest: (Int) -> Unit
    internal lateinit var loadRequest: (ByteArray) -> Unit

    val clock = StopWatch()
    var resumedActivity = false
    private val coreEffects = Binding(this::applyLive, this::releasePlayInput)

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
                watch.level = batteryLevel(intent)
            }
        }
        // Play resumes only for a running game that is not done or exiting and has its menu
        // closed.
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
        // An explicit rom_folder extra wins over the intent data; otherwise only file URIs yield a
        // folder.
        intent.hasExtra("rom_folder") -> intent.getStringExtra("rom_folder")?.trim().orEmpty()
        intent?.data == null -> ""
        intent.data!!.scheme != "file" -> ""
        else -> {
            val uri = intent.data!!
            val path = uri.path?.takeIf { it.isNotEmpty() }
                ?: uri.schemeSpecificPart?.removePrefix("//")?.let { Uri.decode(it) }?.takeIf { it.isNotEmpty() }
                ?: return ""
            // A bare file name has no parent and gives an empty folder.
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
        cartridgeRumble.vibrate(level)
    }

    override fun surfaceCreated(holder: SurfaceHolder) = Unit

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        Native.setSurface(holder.surface, life)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        Native.setSurface(null, life)
    }

    override fun onPreview(
        serial: Int, w: Int, h: Int, ox: Int, oy: Int, cw: Int, ch: Int, pixels: ByteArray?,
    ) {
        // Previews answering an older request are dropped; requestOutput bumps outputSerial for
        // each new request, so only the latest serial is delivered.
        if (done || pixels == null || serial != outputSerial) return
        val configuredFrame = Rect(ox, oy, ox + cw, oy + ch)
        // ARGB_8888 takes four bytes per pixel, so a 240x160 frame needs at least 153600 bytes;
        // shorter arrays give no views.
        val views = if (w > 0 && h > 0 && pixels.size >= w * h * 4) {
            val source = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
                copyPixelsFromBuffer(ByteBuffer.wrap(pixels, 0, w * h * 4))
            }
            // Frames whose clip inside the bitmap is smaller than 2x2 are skipped.
            val rect = Rect(configuredFrame)
            if (!rect.intersect(0, 0, source.width, source.height) || rect.width() < 2 || rect.height() < 2) {
                null
            } else {
                // The bitmap is measured against a 960x640 plate: a 1920x1080 source gives unit =
                // min(2, 1.6875) = 1.6875, a plate of about 1137.8x640, and 177.8 spare width with
                // 0 spare height.
                val metrics = if (source.width > 1 && source.height > 1) {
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
                val unit = metrics.unit
                // The thumbnail is 360x240 plate units, so unit 2 yields a 720x480 bitmap.
                val thumbnail = clipped.downscale(roundPx(360f * unit), roundPx(240f * unit))
                // createBitmap and downscale may hand back the same object they were given, so
                // only a distinct intermediate bitmap is recycled.
                if (clipped !== thumbnail && clipped !== source) clipped.recycle()
                val crop = computeCropRect(source.width, source.height, 0f, 0f)
                FrameBuffers(
                    source,
                    rect,
                    thumbnail,
                    source.downscale(roundPx(crop.width() * unit), roundPx(crop.height() * unit)),
                )
            }
        } else {
            null
        }
        if (views == null) return
        runOnUiThread {
            // The serial, menu and done flags can change before this runs on the UI thread, so
            // they are checked again and stale views are recycled instead of delivered.
            if (outputSerial != serial || menuOpen || done) views.recycle() else pendingOutput?.invoke(views)
        }
    }

    override fun requestOutput(deliver: (FrameBuffers) -> Unit) {
        // No output or frame is requested while epoch is 0.
        if (epoch == 0L) return
        pendingOutput = deliver
        // Bumping the serial before asking the native side makes any preview still in flight for
        // an earlier request stale.
        outputSerial++
        Native.requestPreview(outputSerial)
    }

    override fun preparedFrame(): Bitmap? {
        if (epoch == 0L) return null
        val argb = Native.takeLatestFrame() ?: return null
        return argb.toFrameBitmap()
    }

    override fun requestFrame(deliver: (Bitmap) -> Unit) {
        if (epoch == 0L) return
        pendingFrame = deliver
        Native.request(7)
    }

    override fun restartGame() {
        // A restart is only possible from the open menu of a running game, and the menu is closed
        // afterwards.
        if (!done && !exiting && !destroyed && menuOpen && emuRunning && epoch != 0L) {
            // If a pending load cannot be finished, the restart is abandoned.
            if (!finishUnfinishedLoad()) return
            Native.request(8)
            closeMenu()
        }
    }

    override fun saveCustomCheat(id: String?, name: String, original: String): String? {
        val code = original.trim()
        var result: Pair<SessionChanges, String>? = null
        if (parseCheatCode(code).valid) {
            val cheatId = id ?: UUID.randomUUID().toString()
            if (customBook.isValidId(cheatId)) {
                val existing = customBook.entries.firstOrNull { it.id == cheatId }
                // A given id must name an existing custom cheat; no id adds a new one.
                if (id == null || existing != null) {
                    // New cheats start disabled in the empty group; an edit keeps the existing
                    // group and enabled state.
                    val group = existing?.group ?: ""
                    val enabled = existing?.enabled ?: false
                    val trimmedName = name.trim()
                    if (existing == null) {
                        customBook.entries.add(CustomCheat(cheatId, trimmedName, group, code, enabled))
                    } else {
                        existing.name = trimmedName
                        existing.code = code
                    }
                    val next = changes.withCustom(
                        if (id == null) 'A' else 'E', "u/$cheatId", enabled, trimmedName, group, code,
                    )
                    result = next to cheatId
                }
            }
        }
        // Nothing is written or pushed unless the code parsed, the id is valid and a given id
        // matched an entry.
        if (result == null) return null
        changes = result.first
        customBook.applyChanges(cheats, changes)
        writeSessionQuiet()
        pushCheats()
        return result.second
    }

    override fun sessionMs() = clock.elapsedAt(SystemClock.elapsedRealtime())

    override fun screenPixels(): Pair<Int, Int> {
        val b = windowManager.currentWindowMetrics.bounds
        return b.width() to b.height()
    }

    override fun setCheatEnabled(key: String, on: Boolean) {
        if (!cheats.setEntryEnabled(key, on)) return
        changes = changes.withCheatState(key, on)
        writeSessionQuiet()
        pushCheats()
    }

    override fun setCustomEnabled(id: String, on: Boolean): Boolean {
        // Ids that are empty or contain tab, newline, carriage return or '/' are refused before
        // the "u/" key is built.
        if (id.isEmpty() || id.any { it == '\t' || it == '\n' || it == '\r' || it == '/' }) return false
        val key = "u/$id"
        if (cheats.entries.none { it.key == key }) return false
        var next: SessionChanges? = null
        val existing = customBook.entries.firstOrNull { it.id == id }
        // Only custom cheats whose code has no error can be toggled.
        if (existing != null && codeError(existing.code) == null) {
            existing.enabled = on
            val changeKey = "u/$id"
            val custom = changes.custom
            // When the change list already holds this cheat, a copy of its last entry with the new
            // flag is appended and the list normalized.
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

    override fun readSlot(kind: SaveSlot): SlotFace {
        var bytes: ByteArray? = null
        try {
            writer?.submit { bytes = it.read(kind) }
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
            // An out-of-memory read becomes an empty array, so the slot goes through decoding
            // instead of showing as EMPTY.
            bytes = ByteArray(0)
        }
        val data = bytes
        val rejected = rejectedSlots.contains(kind)
        // Null bytes mean nothing is stored in the slot.
        if (data == null) return SlotFace(kind, SlotStatus.EMPTY, null, null)
        val read = StateContainer.readSafely(data)
        if (read is DecodeEmpty) return SlotFace(kind, SlotStatus.UNREADABLE_BARE, null, null)
        val image = (read as OkStateImage).image
        val coreId = image.coreId
        // Only the core id "mgba" maps to a slot core; any other id is unsupported.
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
        return SlotFace(kind, status, image.savedAt, shot)
    }

    override fun saveSlot(kind: SaveSlot, onDone: (Boolean) -> Unit) {
        val database = transaction
        // Only one save or load runs at a time; a refused save reports false at once through
        // onDone.
        if (database == null || epoch == 0L || pendingSave != null || pendingLoad != null || historyBusy || !finishUnfinishedLoad()) {
            onDone(false)
            return
        }
        // The slot manager's own pending save or load also blocks a new save.
        if (database.pendingSave?.id != null || database.pendingLoadId() != null) {
            onDone(false)
            return
        }
        historyAction(
            { database.save(kind) },
            { },
        ) { saved -> onDone(saved) }
    }

    override fun swapQuickWithPrevious(): Boolean {
        var swapped = false
        try {
            // Any failure during the swap shows a hint and reports false.
            writer?.submit { swapped = it.swapQuickWithPrevious() }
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

    fun saveRuntimeState() {
        if (!done && epoch != 0L && emuRunning && pendingLoad == null && pendingSave == null && !historyBusy) {
            // The session is written once the quick save finishes, whether or not it succeeded.
            saveSlot(SaveSlot.QUICK) { writeSessionQuiet() }
        }
    }
}
