/*
 * Stateless helpers used across the app. They cover ALPN byte encoding for OkHttp, wiring a
 * SavedStateHandle controller to a lifecycle, hand-built JSON strings, and parsing setting strings
 * into integer codes. They also handle layout math for a 240x160 frame, battery intents, bitmap
 * downscaling, accent-colour extraction, save files with a sync notice, and the storage volume
 * list. The object keeps no mutable state, so every function works only from its arguments. Two
 * functions depend on call order: writeSavedNotice writes and flushes its files before it calls
 * the content provider, and create consumes the restored state before it attaches the controller
 * and registers the recreator.
 */
package app.bridge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.storage.StorageManager
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.SavedStateHandleController
import androidx.lifecycle.ViewModel
import androidx.savedstate.SavedStateRegistry
import app.lorbetix.EmuDispatch
import app.lorbetix.EmuHelpers
import app.lorbetix.KeyBinding
import app.lorbetix.KeyMap
import app.cheats.BatteryLevel
import app.cheats.KeyMaps
import app.library.BuiltinLaunch
import app.library.Cartridge
import app.util.appendJsonField
import com.rallezo.app.R
import com.rallezo.emu.EmuActivity
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.nio.file.Files
import java.util.Collections
import okhttp3.Protocol
import okhttp3.internal.concurrent.Task
import okhttp3.internal.concurrent.TaskQueue
import okhttp3.internal.concurrent.TaskRunner
import okhttp3.internal.platform.BouncyCastlePlatform
import okio.Buffer
import org.json.JSONObject

/** App-wide helpers; callers use them as AppHelpers.x from Kotlin and Java. */
object AppHelpers {

// Accent colour used when no saturated hue dominates a frame.
private const val DEFAULT_ACCENT_COLOR = -9675545

/**
 * Returns true only when java.vm.name is exactly "Dalvik". A missing property gives null, so the
 * result is false.
 */
fun isAndroid(): Boolean =
    "Dalvik" == System.getProperty("java.vm.name")

fun isSupported(): Boolean =
    BouncyCastlePlatform.isSupported

/**
 * Builds the ALPN wire form, where each name is preceded by a single length byte. For example,
 * [HTTP_1_1, HTTP_2] gives 8 "http/1.1" 2 "h2", which is 12 bytes.
 */
fun concatLengthPrefixed(
    protocols: List<Protocol>,
): ByteArray = Buffer().apply {
    alpnProtocolNames(protocols).forEach {
        writeByte(it.length)
        writeUtf8(it)
    }
}.readByteArray()

/**
 * HTTP_1_0 is dropped, and the remaining protocols keep their order.
 */
fun alpnProtocolNames(protocols: List<Protocol>): List<String> =
    protocols.filter { it != Protocol.HTTP_1_0 }.map(Protocol::toString)

@Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
fun log(task: Task, queue: TaskQueue, message: String) {
    // Left-pads the message to 22 characters so task names line up in the log. It is logged at
    // FINE, so it only appears when that level is enabled.
    TaskRunner.logger.fine("${queue.name} ${String.format("%-22s", message)}: ${task.name}")
}

fun create(
    savedStateRegistry: SavedStateRegistry,
    lifecycle: Lifecycle,
    key: String,
    defaultArgs: Bundle?,
): SavedStateHandleController {
    // The restored bundle is consumed here, so later calls for the same key get null. Creating the
    // handle must therefore happen once per key.
    val restored = savedStateRegistry.consumeRestoredStateForKey(key)
    val handle = EmuHelpers.createHandle(restored, defaultArgs)
    return SavedStateHandleController(key, handle).apply {
        attachToLifecycle(lifecycle, savedStateRegistry)
        tryToAddRecreator(lifecycle, savedStateRegistry)
    }
}

/**
 * Does nothing when the ViewModel has no tag or its controller is already attached, so repeated
 * calls re-attach at most once.
 */
fun attachHandleIfNeeded(
    viewModel: ViewModel,
    registry: SavedStateRegistry,
    lifecycle: Lifecycle,
) {
    (viewModel.getTag() as SavedStateHandleController?)
        ?.let { controller ->
            if (!controller.isAttached) {
                controller.attachToLifecycle(lifecycle, registry)
                tryToAddRecreator(lifecycle, registry)
            }
        }
}

// Registers the recreation hook now, or once the lifecycle reaches STARTED.
private fun tryToAddRecreator(
    lifecycle: Lifecycle,
    registry: SavedStateRegistry,
) {
    // Lifecycle states are ordered DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED. INITIALIZED
    // and STARTED or later register at once, while CREATED and DESTROYED wait for ON_START.
    val state = lifecycle.currentState
    if (state === Lifecycle.State.INITIALIZED || state >= Lifecycle.State.STARTED) {
        registry.runOnNextRecreation()
    } else {
        lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_START) {
                    // The observer removes itself before registering, so the hook is added only
                    // once even if the lifecycle starts again.
                    lifecycle.removeObserver(this)
                    registry.runOnNextRecreation()
                }
            }
        })
    }
}

/**
 * Null or non-Number input throws. Fractional values are truncated, so 3.9 becomes 3.
 */
fun asLong(value: Any?): Long =
    (value as Number).toLong()

/**
 * Keeps the bounds and replaces the step size. For example, (1..10).stepRange(3) gives 1, 4, 7,
 * 10. A zero or negative step is rejected.
 */
fun IntRange.stepRange(step: Int): IntProgression {
    require(step > 0) { "Step must be positive, was: $step." }
    return IntProgression.fromClosedRange(first, last, if (this.step > 0) step else -step)
}

/**
 * Guards against Int.MIN_VALUE, where endExclusive - 1 would wrap to Int.MAX_VALUE and produce a
 * huge range. For example, 0 rangeUntil 3 gives 0..2.
 */
inline operator fun Int.rangeUntil(endExclusive: Int): IntRange =
    if (endExclusive <= Int.MIN_VALUE) IntRange.EMPTY else this..endExclusive - 1

/**
 * Elements are copied into a new list before wrapping, and any attempt to modify the result throws
 * UnsupportedOperationException.
 */
fun <T> immutableListOf(vararg elements: T): List<T> =
    Collections.unmodifiableList(elements.toList())

/**
 * mapOf keeps insertion order, and for a duplicate key the last pair wins.
 */
fun <K, V> immutableMapOf(vararg items: Pair<K, V>): Map<K, V> =
    Collections.unmodifiableMap(mapOf(*items))

fun quoteJson(value: String): String {
    val out = StringBuilder("\"")
    for (ch in value) {
        when (ch) {
            '\\' -> out.append("\\\\")
            '"' -> out.append("\\\"")
            '\n' -> out.append("\\n")
            '\r' -> out.append("\\r")
            '\t' -> out.append("\\t")
            else -> if (ch.code < 32) out.append("\\u%04x".format(ch.code)) else out.append(ch)
        }
    }
    return out.append('"').toString()
}

/** The launch with only its splash picture replaced. */
@JvmStatic
fun withSplashPath(launch: BuiltinLaunch, splashPath: String?): BuiltinLaunch = launch.copy(splashPath = splashPath)

// The same quoting in extension form, as some callers write it.
@JvmName("quoteJsonOf")
fun String.quoteJson(): String = quoteJson(this)

/**
 * Accepts characters that Java treats as whitespace as well as Unicode space characters. For
 * example, U+00A0 is not whitespace but is a space char, so it counts.
 */
fun isWhitespaceOrSpace(ch: Char): Boolean =
    Character.isWhitespace(ch) || Character.isSpaceChar(ch)

/**
 * Because REPORT is set, malformed or unmappable bytes throw, and an unknown charset name throws
 * too. Either case is caught and gives null, so null means the bytes are not valid text in that
 * encoding.
 */
fun decodeBytes(encoding: String, bytes: ByteArray): String? = try {
    Charset.forName(encoding).newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes))
        .toString()
} catch (e: Exception) {
    null
}

fun isWebdavSyncEnabled(context: EmuActivity): Boolean {
    // getIdentifier returns 0 when the resource is absent, which disables sync. An address must
    // also be stored, and "automatic" counts as true when it is unset.
    val id = context.resources.getIdentifier("sync_webdav_enabled", "bool", context.packageName)
    return id != 0 &&
        context.resources.getBoolean(id) &&
        context.getSharedPreferences("device-webdav", Context.MODE_PRIVATE).run {
            getString("address", null) != null &&
                getBoolean("automatic", true)
        }
}

fun writeSavedNotice(
    context: EmuActivity,
    sessionId: String,
    base: String,
    saves: SaveState,
) {
    // Returns silently unless sync is enabled and base is exactly 40 lowercase hex characters.
    if (!isWebdavSyncEnabled(context) || !Regex("[0-9a-f]{40}").matches(base)) return
    val root = File(context.cacheDir, "sync-saved")
    if (!root.isDirectory && !root.mkdirs()) throw IOException("saved notice directory unavailable")
    // A fresh temp directory named "saved-…" is created on each call, so separate notices never
    // share files.
    val directory = Files.createTempDirectory(root.toPath(), "saved-").toFile()
    // Null entries are skipped, and each remaining key becomes the extension of a progress.<key>
    // file.
    saves.toMap().filterValues { it != null }.forEach { (extension, value) ->
        writeBytesSynced(File(directory, "progress.$extension"), value!!)
    }
    // The notice is written after the progress files, with the content
    // {"version":1,"session":…,"base":…}.
    writeBytesSynced(
        File(directory, "notice.json"),
        JSONObject().put("version", 1).put("session", sessionId)
            .put("base", base).toString().toByteArray(),
    )
    // The new directory is flushed first and then its parent, both before the provider call
    // announces the directory.
    EmuHelpers.fsyncDirectory(directory)
    EmuHelpers.fsyncDirectory(root)
    // Only the directory name is passed, so the provider resolves it under the same cache root.
    // I/O failures earlier in this function propagate to the caller.
    context.contentResolver.call(
        Uri.parse("content://${context.packageName}.sync-saved"),
        "saved",
        directory.name,
        Bundle(),
    )
}

/**
 * Truncates any existing file. fd.sync() forces the bytes to storage before the stream closes.
 */
fun writeBytesSynced(file: File, bytes: ByteArray) { file.outputStream().use { out -> out.write(bytes); out.fd.sync() } }

/**
 * Matching is exact and case-sensitive, so "0" or "OFF" give null and the caller can reject them.
 */
fun parseStateMode(value: String): Int? = when (value) {
    "off" -> 0
    "1" -> 1
    "2" -> 2
    else -> null
}

/**
 * Only 2 to 4 are accepted, so "1" gives null.
 */
fun parseScaleFactor(value: String): Int? = when (value) {
    "2" -> 2
    "3" -> 3
    "4" -> 4
    else -> null
}

/**
 * The codes follow the listed order: fit is 0, integer is 1 and fullscreen is 2.
 */
fun parseScaleMode(value: String): Int? = when (value) {
    "fit" -> 0
    "integer" -> 1
    "fullscreen" -> 2
    else -> null
}

/**
 * The codes 0 to 5 follow the listed order. Unknown names give null.
 */
fun parseFilterMode(value: String): Int? = when (value) {
    "sharp" -> 0
    "soft" -> 1
    "lcd3x" -> 2
    "retro-v2" -> 3
    "lcd-grid-v2" -> 4
    "dot" -> 5
    else -> null
}

/**
 * Places a 240x160 frame inside width x height. "fit" keeps the 3:2 ratio. Any mode other than
 * "fit" or "fullscreen" uses whole-number scaling.
 */
fun computeViewport(mode: String, width: Int, height: Int): Rect {
    val contentWidth: Int
    val contentHeight: Int
    when (mode) {
        "fullscreen" -> { contentWidth = width; contentHeight = height }
        "fit" -> {
            // Cross-multiplies in Long to avoid overflow. For example, 1080x1920 gives 172800 <=
            // 460800, so the content is 1080 wide and 720 tall.
            if (width.toLong() * 160 <= height.toLong() * 240) { contentWidth = width; contentHeight = maxOf(1, width * 160 / 240) }
            else { contentWidth = maxOf(1, height * 240 / 160); contentHeight = height }
        }
        else -> {
            // The scale is at least 1. For example, 1000x700 gives min(4, 4) = 4, so the content
            // is 960x640. Screens smaller than 240x160 get content larger than the screen and
            // negative offsets.
            val scale = maxOf(1, minOf(width / 240, height / 160))
            contentWidth = 240 * scale; contentHeight = 160 * scale
        }
    }
    // Integer division sends an odd spare pixel to the right margin. For example, a spare of 5
    // gives left = 2.
    val left = (width - contentWidth) / 2
    // Here the odd spare pixel goes above the content instead. For example, a spare of 5 gives top
    // = 3 and leaves 2 below.
    val top = (height - contentHeight) - (height - contentHeight) / 2
    return Rect(left, top, left + contentWidth, top + contentHeight)
}

/**
 * Only exactly 1 uses the singular string, so 0 uses the plural.
 */
fun formatDays(context: Context, days: Int): String =
    context.getString(if (days == 1) R.string.rtc_day_one else R.string.rtc_day_many, days)

fun formatHours(context: Context, hours: Int): String =
    context.getString(if (hours == 1) R.string.rtc_hour_one else R.string.rtc_hour_many, hours)

/**
 * Rounds half away from zero. The thresholds at 999_500 switch units before the value would print
 * as 1000. For example, 999_499 ns gives 999 µs, and 1_499_999 ns gives 1 ms.
 */
fun formatDuration(nanos: Long): String {
    val text = when {
        nanos <= -999_500_000L -> "${(nanos - 500_000_000) / 1_000_000_000L} s "
        nanos <= -999_500L -> "${(nanos - 500_000) / 1_000_000L} ms"
        // For negative values, the half is subtracted before truncation toward zero. For example,
        // -1500 ns gives -2 µs.
        nanos <= 0L -> "${(nanos - 500) / 1_000L} \u00b5s"
        nanos < 999_500L -> "${(nanos + 500) / 1_000L} \u00b5s"
        nanos < 999_500_000L -> "${(nanos + 500_000) / 1_000_000L} ms"
        else -> "${(nanos + 500_000_000) / 1_000_000_000L} s "
    }
    // The trailing space after "s" makes every unit two characters wide. The text is then
    // left-padded to 6, so 1.5e9 ns gives "  2 s ".
    return String.format("%6s", text)
}

@JvmStatic
fun clampFloat(value: Float, minimum: Float, maximum: Float): Float {
    // Equal bounds are allowed. A NaN value fails both comparisons and is returned unchanged.
    if (minimum > maximum) {
        throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximum is less than minimum $minimum.")
    }
    return if (value < minimum) minimum else if (value > maximum) maximum else value
}

@JvmStatic
fun clampNonNegative(value: Float): Float =
    if (value < 0f) 0f else value

@JvmStatic
fun clampInt(value: Int, minimum: Int, maximum: Int): Int {
    // Rejects an inverted range. For example, value 5 in [0, 3] gives 3.
    if (minimum > maximum) {
        throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximum is less than minimum $minimum.")
    }
    return if (value < minimum) minimum else if (value > maximum) maximum else value
}

/**
 * Checks every row of KeyMaps.keyRows with its select flag and keeps exact label matches in
 * keyRows order. The list is empty when nothing matches.
 */
fun KeyMap.findMatchingEntries(label: String): ArrayList<KeyBinding> =
    ArrayList<KeyBinding>().apply {
        for (key in KeyMaps.keyRows) {
            val withSelect = key.withSelect
            if (labelFor(key.code, withSelect) == label)
                add(KeyBinding(key.code, withSelect, label))
        }
    }

/**
 * An empty value is treated like a missing one.
 */
fun readExtra(get: (String) -> String?, name: String, default: String): String =
    get(name)?.takeIf(String::isNotEmpty) ?: default

fun parseOnOff(value: String): Boolean? = when (value) {
    "on" -> true
    "off" -> false
    else -> null
}

/**
 * An empty list gives {"cartridges":[]}.
 */
fun List<Cartridge>.buildCartridgesJson(): String = buildString {
    append("{\"cartridges\":[")
    this@buildCartridgesJson.forEachIndexed { index, cart ->
        if (index > 0) append(',')
        append("{\"rom_file_id\":").append(quoteJson(cart.romFileId.toString()))
        append(",\"name\":")
        // appendJsonField writes the name followed by the play_time_ms key into this builder, and
        // the raw number comes next.
        appendJsonField(cart.name, ",\"play_time_ms\":", this)
        append(cart.playTimeMs)
        append(",\"pending\":").append(if (cart.pending) "true" else "false")
        append(",\"unavailable\":").append(if (cart.unavailable) "true" else "false")
        append(",\"unidentified\":").append(if (cart.unidentified) "true" else "false")
        append('}')
    }
    append("]}")
}

/**
 * A null catalog becomes "none", and notice is always an empty string.
 */
fun buildStatusJson(catalog: String?, problem: String, folder: String, ready: Boolean): String =
    StringBuilder("{\"ready\":").append(if (ready) "true" else "false")
        .append(",\"catalog\":").append(quoteJson(catalog ?: "none"))
        .append(",\"problem\":").append(quoteJson(problem))
        .append(",\"folder\":").append(quoteJson(folder))
        .append(",\"notice\":").append(quoteJson(""))
        .append('}').toString()

fun loadSaveState(directory: File, base: String): SaveState {
    // Rejects empty names, "." and "..", and any name containing a separator, so reads stay inside
    // directory. These cases throw IllegalArgumentException.
    require(base.isNotEmpty() && base != "." && base != ".." && '/' !in base && '\\' !in base)
    val srmBytes = readOptionalFile(directory, base, "srm")
    val resumeBytes = readOptionalFile(directory, base, "resume")
    // first holds the .srm bytes and second holds the .resume bytes. A missing file leaves its
    // field null.
    return SaveState().also {
        it.first = srmBytes
        it.second = resumeBytes
    }
}

fun readOptionalFile(directory: File, base: String, extension: String): ByteArray? {
    val file = File(directory, "$base.$extension")
    // A missing file gives null. If the file vanishes after this check, the open below throws.
    if (Files.notExists(file.toPath())) return null
    // Resume snapshots are allowed to be larger than .srm saves.
    return file.inputStream().use { CheatUtils.readLimited(it, if (extension == "resume") 8531028 else 1024 * 1024) }
}

@JvmStatic
fun readPowerInfo(intent: Intent): BatteryLevel {
    // The percentage is rounded to the nearest value in Long arithmetic. For example, level 67 and
    // scale 200 give (6700 + 100) / 200 = 34.
    val p = intent.getIntExtra("level", -1)
    val s = intent.getIntExtra("scale", -1)
    // Status 2 (charging) or 5 (full) counts as charging. A missing status defaults to 1, which
    // counts as not charging.
    val c = intent.getIntExtra("status", 1).let { it == 2 || it == 5 }
    return if (p >= 0 && s > 0) BatteryLevel(clampInt(((p.toLong() * 100 + s / 2) / s).toInt(), 0, 100), c)
    else BatteryLevel(-1, c)
}

@JvmStatic
fun readBatteryState(intent: Intent): BatteryState {
    // Same math as readPowerInfo. An unknown level or scale gives -1.
    val level = intent.getIntExtra("level", -1)
    val scale = intent.getIntExtra("scale", -1)
    val charging = intent.getIntExtra("status", 1).let { it == 2 || it == 5 }
    return if (level >= 0 && scale > 0) BatteryState(clampInt(((level.toLong() * 100 + scale / 2) / scale).toInt(), 0, 100), charging)
    else BatteryState(-1, charging)
}

/**
 * The value is the aspect-scaled 440 dp (tablet) or 400 dp (otherwise), capped at 560 dp or s. For
 * example, 1080x2400 with s = 360 gives min(360, 180) = 180. A height of 0 gives Infinity, so the
 * cap applies.
 */
fun computeFitWidth(width: Int, height: Int, hasSmallestWidth: Boolean, s: Float): Float {
    val tablet = hasSmallestWidth; val maxDp = if (tablet) 440f else 400f; val capDp = if (tablet) 560f else s
    return minOf(capDp, maxDp * width / height)
}

fun resizeBitmap(bitmap: Bitmap, width: Int, height: Int): Bitmap {
    // Targets below 1 become 1.
    val targetWidth = if (width < 1) 1 else width
    val targetHeight = if (height < 1) 1 else height
    var current = bitmap
    // Halve repeatedly first so large downscales stay smooth.
    while (current.width / 2 >= targetWidth && current.height / 2 >= targetHeight) {
        // For example, 1000x800 scaled to 300x200 halves once to 500x400, then scales directly to
        // the target.
        val halved = Bitmap.createScaledBitmap(current, current.width / 2, current.height / 2, true)
        // Intermediate bitmaps are recycled, but the caller's bitmap never is.
        if (current !== bitmap) current.recycle()
        current = halved
    }
    if (current.width == targetWidth && current.height == targetHeight) {
        // When the input already matches the target, a copy is returned rather than the input
        // itself.
        return if (current === bitmap) bitmap.copy(Bitmap.Config.ARGB_8888, false) else current
    }
    val scaled = Bitmap.createScaledBitmap(current, targetWidth, targetHeight, true)
    // The current bitmap is kept if createScaledBitmap returned it.
    if (current !== bitmap && current !== scaled) current.recycle()
    return scaled
}

fun dominantColor(frame: Bitmap): Int {
    val width = frame.width
    val height = frame.height
    if (width > 0 && height > 0) {
        // The whole frame is copied, although only every 4th pixel in each direction, about 1/16
        // of them, is read.
        val pixels = IntArray(width * height)
        frame.getPixels(pixels, 0, width, 0, 0, width, height)
        // 24 hue buckets of 15 degrees, weighted by saturation * value, sampling every 4th pixel.
        val buckets = FloatArray(24)
        val hsv = FloatArray(3)
        for (y in 0 until height step 4) {
            val row = y * width
            for (x in 0 until width step 4) {
                Color.colorToHSV(pixels[row + x], hsv)
                val saturation = hsv[1]
                if (saturation > 0.3f) {
                    val value = hsv[2]
                    if (value > 0.3f) {
                        // The modulo folds a hue of 360 into bucket 0. For example, a hue of 200
                        // goes to bucket 13.
                        val bucket = (hsv[0] / 15.0f).toInt() % 24
                        buckets[bucket] = saturation * value + buckets[bucket]
                    }
                }
            }
        }
        // maxByOrNull keeps the first maximum, so ties go to the lowest hue.
        val best = (0..23).maxByOrNull { buckets[it] }
        if (best != null) {
            // When no pixel passed both thresholds, the default colour is returned.
            if (buckets[best] <= 0f) return DEFAULT_ACCENT_COLOR
            // Uses the bucket's centre hue with fixed saturation 0.6 and value 0.91. For example,
            // bucket 13 gives hue 202.5.
            return Color.HSVToColor(floatArrayOf(best * 15.0f + 7.5f, 0.6f, 0.91f))
        }
    }
    return DEFAULT_ACCENT_COLOR
}

fun listStorageVolumes(activity: Activity): ArrayList<StorageVolumeEntry> {
    val storageManager = activity.getSystemService(StorageManager::class.java)
    val volumes = ArrayList<StorageVolumeEntry>()
    if (storageManager != null) {
        for (volume in storageManager.storageVolumes) {
            var path = volume.directory?.absolutePath
            // A primary volume with no directory falls back to the external storage directory.
            if (path.isNullOrBlank() && volume.isPrimary) {
                path = Environment.getExternalStorageDirectory()?.absolutePath
            }
            val state = volume.state ?: ""
            // A volume counts as mounted only when its state is "mounted" or "mounted_ro" and it
            // has a path.
            val mounted = (state == "mounted" || state == "mounted_ro") && !path.isNullOrBlank()
            // A blank description falls back to the path.
            val label = volume.getDescription(activity)?.takeIf { !it.isBlank() } ?: (path ?: "")
            val volumePath = path ?: ""
            val removable = volume.isRemovable
            val primary = volume.isPrimary
            val entry = StorageVolumeEntry(label, volumePath, removable, primary, state, mounted)
            Log.i(
                "StorageAccess",
                "volume kind=" + (if (primary) "primary" else if (removable) "removable" else "other") +
                    " path=" + volumePath + " mounted=" + mounted + " state=" + state,
            )
            volumes.add(entry)
        }
    }
    // When there is no manager or no volumes are found, one primary entry is added that uses the
    // external storage path as both label and path, with an empty state.
    if (volumes.isEmpty()) {
        val path = Environment.getExternalStorageDirectory()?.absolutePath ?: ""
        volumes.add(StorageVolumeEntry(path, path, false, true, "", !path.isBlank()))
    }
    return volumes
}
}
