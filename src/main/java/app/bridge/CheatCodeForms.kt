package app.bridge

import android.content.Context
import android.graphics.Bitmap
import app.lorbetix.EmuHelpers
import app.parse.CodeReview
import app.parse.CodeLine
import app.parse.Decoded
import app.parse.EditForm
import com.rallezo.app.R
import com.rallezo.state.StateContainer

// CheatUtils' cheat-code analysis; it rests on EmuHelpers' decoder, so it joins the build with it.

/** The decoder's verdict on a whole code text: codebreaker is the core's form, or null with a reason. */
fun CheatUtils.resolveCode(text: String): Decoded = EmuHelpers.parseCheatCode(text)

/**
 * A cheat text as the editor shows it: each non-blank line marked "可用" when it decodes on its
 * own; saving needs the whole text to decode.
 */
fun CheatUtils.parseEditForm(text: String): EditForm {
    val whole = resolveCode(text)
    val lines = ArrayList<CodeLine>()
    text.lines().forEachIndexed { index, raw ->
        val line = raw.trim()
        if (line.isEmpty()) return@forEachIndexed
        val usable = EmuHelpers.parseCheatCode(line).codebreaker != null
        lines.add(CodeLine(index + 1, line, if (usable) "可用" else whole.reason.orEmpty()))
    }
    val code = whole.codebreaker
    val canSave = code != null
    val converted = code != null && normalizeBody(code.replace('+', '\n')) != normalizeBody(text)
    return EditForm(lines, lines.joinToString("\n") { it.text }, converted, canSave, if (canSave) null else whole.reason)
}

fun CheatUtils.toEditForm(text: String): EditForm = parseEditForm(text)

/** Null when the whole code text decodes for the core; otherwise the decoder's reason. */
fun CheatUtils.codeError(code: String?): String? = resolveCode(code.orEmpty()).reason

/** The editor's per-line marks with the whole text's verdict (codebreaker or problem). */
fun CheatUtils.analyzeCodes(text: String): CodeReview {
    val form = parseEditForm(text)
    return CodeReview(form.lines, resolveCode(text).codebreaker, form.problem)
}

/** The marks of a saved code; a missing code reviews as empty. */
fun CheatUtils.reviewCode(code: String?): EditForm = parseEditForm(code.orEmpty())

/** A stored code as the editor shows it. */
class ParsedCode(val description: String)

/** The core's "+"-joined code form split back into one code per line. */
fun CheatUtils.parseCode(code: String?): ParsedCode = ParsedCode(code.orEmpty().replace('+', '\n'))

/** Identity of a cheat for duplicate checks: the trimmed name and the normalized code; null without a code. */
fun CheatUtils.cheatKey(name: String, code: String?): String? =
    code?.takeIf { it.isNotBlank() }?.let { name.trim() + "\n" + normalizeBody(it.replace('+', '\n')) }

/** A decoder problem in words: ROM patches have their own text, every other reason is "not valid". */
fun CheatUtils.formatSummary(context: Context, problem: String?): String =
    context.getString(if (problem == "ROM 补丁类") R.string.cheat_reason_rom else R.string.cheat_reason_bad)

/** A slot's stored screenshot (240x160 RGB565) as a Bitmap; null when the bytes are not one whole shot. */
fun CheatUtils.decodeShot(shot: ByteArray): Bitmap? {
    if (shot.size != StateContainer.SHOT_BYTES) return null
    // Little-endian RGB565 spread to ARGB pixels (Robolectric's bitmaps copy in only 4-byte pixels).
    val pixels = IntArray(shot.size / 2) { i ->
        val c = (shot[2 * i].toInt() and 0xff) or ((shot[2 * i + 1].toInt() and 0xff) shl 8)
        (0xff shl 24) or ((c shr 11 and 0x1f) * 255 / 31 shl 16) or ((c shr 5 and 0x3f) * 255 / 63 shl 8) or ((c and 0x1f) * 255 / 31)
    }
    return Bitmap.createBitmap(pixels, StateContainer.SHOT_WIDTH, StateContainer.SHOT_HEIGHT, Bitmap.Config.ARGB_8888)
}
