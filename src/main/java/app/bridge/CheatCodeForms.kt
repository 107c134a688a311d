package app.bridge

import app.lorbetix.EmuHelpers
import app.parse.CodeLine
import app.parse.Decoded
import app.parse.EditForm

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
