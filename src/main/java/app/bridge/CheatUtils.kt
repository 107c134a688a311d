package app.bridge

import android.content.Context
import app.capture.DecodeEmpty
import app.capture.DecodeResult
import app.capture.FileStamp
import app.capture.HistoryRetention
import app.capture.Loss
import app.capture.StateBudget
import app.lorbetix.KeyBinding
import app.lorbetix.KeyMap
import app.lorbetix.RosterParser
import app.lorbetix.SaveSlot
import app.library.PackUtils
import com.rallezo.app.R
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest

/** Shared helpers of the in-game screens and stores. */
object CheatUtils {
    /** Escapes backslash, tab and newline for one tab-separated field; null is empty. */
    @JvmStatic fun escapeField(value: String?): String = PackUtils.escapeField(value.orEmpty())

    /** The inverse of [escapeField]; null for a dangling or unknown escape. */
    @JvmStatic fun decodeField(field: String): String? = RosterParser().unescapeField(field)

    /** Reads the whole stream; more than [limit] bytes is an IOException. */
    @JvmStatic fun readLimited(input: InputStream, limit: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            if (out.size() + n > limit) throw IOException("more than $limit bytes")
            out.write(buffer, 0, n)
        }
        return out.toByteArray()
    }

    @JvmStatic fun readBytesLimited(input: InputStream, limit: Int): ByteArray = readLimited(input, limit)

    /**
     * Decodes a profile-tree state image (cores/<core>/resume, quick, slots): the container
     * version 2 of the PROFILE_TREE profiles (gb-v1). Version 1, the flat GBA layout, is
     * StateContainer's; nothing in this program writes version 2 and its layout is not given
     * here, so no bytes decode: the result is DecodeEmpty, which callers read as "no readable
     * state".
     */
    @JvmStatic fun decodeStateImage(bytes: ByteArray, budget: StateBudget): DecodeResult = DecodeEmpty

    @JvmStatic fun decodeState(bytes: ByteArray, budget: StateBudget): DecodeResult = decodeStateImage(bytes, budget)

    /** Reads at most [count] bytes, stopping early at the end of the stream. */
    @JvmStatic fun readUpTo(input: InputStream, count: Int): ByteArray {
        val bytes = ByteArray(count)
        var offset = 0
        while (offset < count) {
            val n = input.read(bytes, offset, count - offset)
            if (n < 0) break
            offset += n
        }
        return bytes.copyOf(offset)
    }

    /** Linear mix of the 8-bit channel at [shift] of two ARGB colours. */
    @JvmStatic fun blendChannel(a: Int, b: Int, t: Float, shift: Int): Int {
        val ca = (a ushr shift) and 0xFF
        val cb = (b ushr shift) and 0xFF
        return (ca + (cb - ca) * t.coerceIn(0f, 1f) + 0.5f).toInt().coerceIn(0, 255)
    }

    @JvmStatic fun mixChannel(a: Int, b: Int, t: Float, shift: Int): Int = blendChannel(a, b, t, shift)

    @JvmStatic fun blend(a: Int, b: Int, t: Float): Int =
        (blendChannel(a, b, t, 24) shl 24) or (blendChannel(a, b, t, 16) shl 16) or
            (blendChannel(a, b, t, 8) shl 8) or blendChannel(a, b, t, 0)

    @JvmStatic fun blendColor(a: Int, b: Int, t: Float): Int = blend(a, b, t)

    @JvmStatic fun mixColor(a: Int, b: Int, t: Float): Int = blend(a, b, t)

    /** [color] with its alpha scaled by [alpha] (0..1). */
    @JvmStatic fun colorWithAlpha(alpha: Float, color: Int): Int {
        val a = ((color ushr 24) * alpha.coerceIn(0f, 1f) + 0.5f).toInt()
        return (a shl 24) or (color and 0xFFFFFF)
    }

    @JvmStatic fun applyAlpha(alpha: Float, color: Int): Int = colorWithAlpha(alpha, color)

    /** Cubic ease-out of [t] clamped to 0..1. */
    @JvmStatic fun easeOut(t: Float): Float {
        val u = 1f - t.coerceIn(0f, 1f)
        return 1f - u * u * u
    }

    /** Path, SHA-256 of the contents (null when there is no file) and modification time. */
    @JvmStatic fun fileStamp(file: File): FileStamp {
        val hash = if (file.isFile) {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(65536)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    digest.update(buffer, 0, n)
                }
            }
            digest.digest().joinToString("") { "%02x".format(it) }
        } else {
            null
        }
        return FileStamp(file.absolutePath, hash, if (file.isFile) file.lastModified() else 0L)
    }

    @JvmStatic fun stamp(file: File): FileStamp = fileStamp(file)

    @JvmStatic fun describeFile(file: File): FileStamp = fileStamp(file)

    @JvmStatic fun readSaveState(file: File): FileStamp = fileStamp(file)

    /** What [operation] reads ([watched]) and which existing files it replaces ([lost]). */
    @JvmStatic fun createRetention(operation: String, watched: List<File>, lost: List<File>): HistoryRetention =
        HistoryRetention(
            operation,
            watched.map(::fileStamp),
            lost.filter { it.isFile }.map { Loss(it.name, it.lastModified(), null) },
        )

    @JvmStatic fun fileKey(operation: String, watched: List<File>, lost: List<File>): HistoryRetention =
        createRetention(operation, watched, lost)

    /** The inverse of HistoryRetention.toJson (version 1); null when it is not one. */
    @JvmStatic fun parseHistoryRetention(text: String): HistoryRetention? = try {
        val json = JSONObject(text)
        if (json.getInt("version") != 1) {
            null
        } else {
            val watched = json.getJSONArray("watched")
            val losses = json.getJSONArray("losses")
            HistoryRetention(
                json.getString("operation"),
                (0 until watched.length()).map { i ->
                    val w = watched.getJSONObject(i)
                    FileStamp(w.getString("path"), if (w.isNull("hash")) null else w.getString("hash"), w.getLong("modified_at"))
                },
                (0 until losses.length()).map { i ->
                    val l = losses.getJSONObject(i)
                    Loss(
                        l.getString("name"),
                        if (l.isNull("written_at")) null else l.getLong("written_at"),
                        if (l.isNull("source")) null else l.getString("source"),
                    )
                },
            )
        }
    } catch (_: org.json.JSONException) {
        null
    }

    /**
     * Parses a key map "code=action,code+select=action,..." in list order; null when blank or
     * when any entry is malformed.
     */
    @JvmStatic fun parseBindings(text: String?): KeyMap? {
        if (text.isNullOrBlank()) return null
        val bindings = ArrayList<KeyBinding>()
        for (entry in text.split(',')) {
            val eq = entry.indexOf('=')
            if (eq <= 0) return null
            val key = entry.substring(0, eq).trim()
            val action = entry.substring(eq + 1).trim()
            if (action.isEmpty()) return null
            val withSelect = key.endsWith("+select")
            val code = key.removeSuffix("+select").toIntOrNull() ?: return null
            if (code < 0) return null
            bindings.add(KeyBinding(code, withSelect, action))
        }
        return KeyMap(bindings)
    }

    @JvmStatic fun parseKeyMap(text: String?): KeyMap? = parseBindings(text)

    @JvmStatic fun parseKeymap(text: String?): KeyMap? = parseBindings(text)

    /** A cheat body for comparing: each line without whitespace, upper case, blank lines dropped. */
    @JvmStatic fun normalizeBody(text: String): String =
        text.lines()
            .map { line -> line.filterNot { it.isWhitespace() }.uppercase() }
            .filter { it.isNotEmpty() }
            .joinToString("\n")

    @JvmStatic fun normalizeForCompare(text: String?): String = normalizeBody(text.orEmpty())

    /** A code text for the core: [codes] is null when the text has no code lines or a bad one. */
    class CodeBlock(val codes: String?)

    /** Turns a custom cheat's text into the core's code form, the decoder's codebreaker text. */
    @JvmStatic fun parseCodeBlock(text: String?): CodeBlock = CodeBlock(resolveCode(text.orEmpty()).codebreaker)

    @JvmStatic fun slotLabel(context: Context, slot: SaveSlot): String = app.bridge.slotLabel(context, slot)

    /** A name or key-map label as the menu shows it; a blank one reads "None". */
    @JvmStatic fun displayName(context: Context, label: String?): String =
        label?.takeIf { it.isNotBlank() } ?: context.getString(R.string.key_none)

    /** A hotkey action token ("fast_forward") in words ("fast forward"). */
    @JvmStatic fun actionName(context: Context, action: String): String = displayName(context, action.replace('_', ' '))

    /** An editor line mark in words: usable, ROM patch, or invalid; null for no mark. */
    @JvmStatic fun translateMark(context: Context, mark: String): String? = when {
        mark.isEmpty() -> null
        mark == "可用" -> context.getString(R.string.cheat_line_ok)
        mark.startsWith("ROM 补丁类") -> context.getString(R.string.cheat_line_rom)
        else -> context.getString(R.string.cheat_line_bad)
    }

    /** A settings row's name: the two rows with their own strings, else the key in words. */
    @JvmStatic fun keyLabel(context: Context, key: String): String = when (key) {
        "keymap" -> context.getString(R.string.set_keymap)
        "rtc_offset" -> context.getString(R.string.set_rtc)
        else -> key.replace('_', ' ').replaceFirstChar { it.uppercaseChar() }
    }

    /** A setting's value as the menu shows it: on/off in words, any other token as it is. */
    @JvmStatic fun formatValue(context: Context, key: String, value: String?): String = when (value) {
        "on" -> context.getString(R.string.set_on)
        "off" -> context.getString(R.string.set_off)
        else -> value.orEmpty()
    }
}
