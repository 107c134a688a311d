/*
 * Lets a gamepad user type hex cheat codes into a CheatEditState using a 4x4 on-screen digit pad.
 * The screen edits its own list of lines. That list is rebuilt from draft.body on init and
 * refresh, and written back as newline-joined text after every edit, so draft.body always matches
 * the latest change. D-pad keys move a cursor over the 16 pad cells. Confirm or a tap appends that
 * cell's digit to the last line, and special codes 100 and 99 start a new line or delete
 * backwards. draw shows the last four lines with per-line marks, then the pad and a side legend.
 */
package app.cheats

import android.content.Context
import android.graphics.Canvas
import android.view.KeyEvent
import app.bridge.CheatUtils
import app.bridge.parseEditForm
import app.bridge.reviewCode
import com.rallezo.app.R

class CheatCodeScreen(
    context: Context,
    ui: GamepadOverlay,
    private val draft: CheatEditState,
) : MenuScreen(context, ui) {

    override val title = text(R.string.cheat_code_title)
    override val heading get() = caption

    private val caption = text(R.string.cheat_code_caption)
    /**
     * A single blank-titled placeholder row, returned as page, so the list has one item while draw
     * paints everything itself.
     */
    private val padPanel = ListScroller(false, listOf(CheatRow(title = " ")))
    private val lines = mutableListOf<String>()  // 自己的工作拷贝，不直接改 draft
    /**
     * Index 0..15 into hexDigits; cursor / 4 is the pad row and cursor % 4 the column, matching
     * the layout in draw.
     */
    private var cursor = 0

    init { syncLines() }

    override val page: ListScroller get() = padPanel

    override val helpText get() = text(R.string.cheat_code_help)

    override val hints: List<MenuHint> get() = listOf(
        MenuHint(text(R.string.cheat_pad_pick), listOf("", "")),
        MenuHint("", text(R.string.cheat_pad_back)),
        MenuHint("", text(R.string.cheat_pad_line)),
        MenuHint("", text(R.string.cheat_pad_done)),
    )

    private val hexDigits = "0123456789ABCDEF"

    // 从格式化文本拆回逐行，跟 draft 保持同步
    private fun syncLines() {
        lines.clear()
        // An empty body still yields one empty line, so lines.last() and lines.lastIndex elsewhere
        // never see an empty list; a trailing newline in body yields a trailing empty line.
        if (draft.body.isEmpty()) lines.add("")
        else draft.body.split("\n").forEach { lines.add(it) }
    }

    // 拼回 draft
    private fun flushLines() {
        draft.body = lines.joinToString("\n")
    }

    override fun onRefresh() {
        // Every edit is flushed at once, so resyncing loses nothing and picks up any change made
        // to draft.body elsewhere.
        syncLines()
    }

    override fun onBack(): Boolean {
        (ui as GamepadOverlay).popPage()
        return true
    }

    override fun onKeyDown(keyCode: Int): Boolean {
        when (keyCode) {
            // Left and right keep the row base (cursor / 4) * 4 and wrap within the row: from
            // cursor 4 (row 1, col 0), left gives 4 + 3 = 7, and right from 7 gives 4 + 0 = 4.
            KeyEvent.KEYCODE_DPAD_LEFT -> { cursor = (cursor / 4) * 4 + (cursor % 4 + 3) % 4; (ui as GamepadOverlay).cue(Cue.FOCUS); (ui as GamepadOverlay).refresh() }
            KeyEvent.KEYCODE_DPAD_RIGHT -> { cursor = (cursor / 4) * 4 + (cursor % 4 + 1) % 4; (ui as GamepadOverlay).cue(Cue.FOCUS); (ui as GamepadOverlay).refresh() }
            // Adding 12 mod 16 moves up one row with wraparound, so 2 becomes 14; down adds 4, so
            // 14 becomes 2. Any other key returns false and is left to the caller.
            KeyEvent.KEYCODE_DPAD_UP -> { cursor = (cursor + 12) % 16; (ui as GamepadOverlay).cue(Cue.FOCUS); (ui as GamepadOverlay).refresh() }
            KeyEvent.KEYCODE_DPAD_DOWN -> { cursor = (cursor + 4) % 16; (ui as GamepadOverlay).cue(Cue.FOCUS); (ui as GamepadOverlay).refresh() }
            else -> return false
        }
        return true
    }

    override fun onConfirm() {
        enterDigit(cursor)
    }

    override fun onSpecial(code: Int): Boolean {
        val overlay = ui as GamepadOverlay
        return when (code) {
            100 -> {  // Y = 换行
                // Spaces are not counted, so "12345678 1234" has 12 digits. A new line is allowed
                // only after exactly 12 or 16 digits; otherwise lines stay unchanged. The code is
                // consumed (true) either way.
                val currentLen = lines.last().count { it.isHexDigit() }
                if (currentLen != 12 && currentLen != 16) {
                    overlay.cue(Cue.DENY)
                } else {
                    lines.add(""); flushLines()
                    overlay.cue(Cue.CONFIRM); overlay.refresh()
                }
                true
            }
            99 -> {  // X = 退格
                val cur = lines.last()
                if (cur.isEmpty()) {
                    // Backspace on an empty line removes that line and returns to the previous one
                    // without shortening it; the last remaining line is never removed, which keeps
                    // lines non-empty.
                    if (lines.size == 1) { overlay.cue(Cue.DENY); true }
                    else { lines.removeAt(lines.lastIndex); flushLines(); overlay.cue(Cue.ADJUST); overlay.refresh(); true }
                } else {
                    // 退格：去掉最后一位，并去掉因此留在末尾的空格
                    lines[lines.lastIndex] = cur.dropLast(1).trimEnd()
                    // For example "12345678 9" drops to "12345678 ", and trimEnd leaves
                    // "12345678", so the next digit re-inserts the separator space.
                    flushLines(); overlay.cue(Cue.ADJUST); overlay.refresh(); true
                }
            }
            else -> false
        }
    }

    // 在最后一行追加一位十六进制码，满 8 位时先补一个空格
    fun enterDigit(i: Int) {
        // Moving the cursor here makes the pad highlight follow taps as well as D-pad moves.
        cursor = i
        val currentLen = lines.last().count { it.isHexDigit() }
        val overlay = ui as GamepadOverlay
        // Lines are capped at 16 hex digits, so a 17th is refused with DENY.
        if (currentLen >= 16) { overlay.cue(Cue.DENY); overlay.refresh(); return }
        // The separator goes in only before the 9th digit: "12345678" plus A gives "12345678 A".
        // At 9 or more digits the count is no longer 8, so no second space is added.
        val isFull = lines.last().count { it.isHexDigit() } == 8
        lines[lines.lastIndex] += (if (isFull) " " else "") + hexDigits[i]
        flushLines()
        overlay.cue(Cue.ADJUST); overlay.refresh()
    }

    override fun draw(canvas: Canvas, r: MenuRenderer, c: ShadedColor?, panelAlpha: Float, offsetX: Float, time: Float, tilePx: Float, onCard: MetricsDrag?) {
        // Nothing is drawn without a colour set or when the panel is almost fully transparent.
        if (c == null || panelAlpha <= 0.01f) return
        val x = c.x + offsetX

        // 1) 与 draft.tag 的审阅结果比对：文本未变时沿用审阅标记，否则重新解析
        val review = CheatUtils.reviewCode(draft.tag)
        val editedText = lines.joinToString("\n")
        // Both texts pass through CheatUtils.normalizeBody, so only differences that survive it
        // cause a re-parse; an empty review line list also forces parsing.
        val previewComment = CheatUtils.normalizeBody(editedText) == CheatUtils.normalizeBody(review.text) && review.lines.isNotEmpty()
        val previewLines = if (previewComment) null else CheatUtils.parseEditForm(editedText)

        // 2) 逐行取状态标记
        val normalized = lines.mapIndexed { idx, line ->
            when {
                // Marks are looked up by line index, so a line with no matching entry gets an
                // empty mark.
                line.isBlank() -> ""
                previewComment -> review.lines.getOrNull(idx)?.mark.orEmpty()
                else -> previewLines?.lines?.getOrNull(idx)?.mark.orEmpty()
            }
        }

        // 3) 画编辑区：最多 MAX 行，最后一行高亮
        val MAX = 4; val startFrom = maxOf(0, lines.size - MAX)
        for (idx in startFrom until lines.size) {
            val row = idx - startFrom
            val top = row * 34f + 204f
            val line = lines[idx]
            val isLast = idx == lines.lastIndex

            // 左边行号
            r.drawText(canvas, x + 2f, top, (idx + 1).toString(), r.fontPixel, 14f, 0xFFAAA4D0.toInt(), alpha = panelAlpha * 0.8f)

            // 行内十六进制渲染：空格宽 14，码字宽 18
            var xPos = x + 30f
            // xPos moves 18 per digit and 14 per space, so the caret lands after the text:
            // "12345678 A" puts it 9*18 + 14 = 176 past x + 30.
            line.forEach { char ->
                if (char != ' ') {
                    r.drawText(canvas, xPos + 9f, top, char.toString(), r.fontDisplay, 30f,
                        if (isLast) 0xFFFBF8FF.toInt() else 0xFFAAA4D0.toInt(), panelAlpha, 1f, TextAlign.CENTER)
                }
                xPos += if (char == ' ') 14f else 18f
            }
            // The caret's alpha scales with time, between half and full panel alpha as time goes
            // from 0 to 1.
            if (isLast) {
                // 最后一行的光标闪动
                r.fillRect(canvas, xPos + 2f, top - 13f, 3f, 26f, c.baseColor, panelAlpha * (0.5f + 0.5f * time))
            }

            // 右边注释标记
            val mark = when (normalized[idx]) {
                "" -> context.getString(R.string.cheat_line_ok)
                "ROM 补丁类，不收" -> context.getString(R.string.cheat_line_rom)
                "" -> context.getString(R.string.cheat_line_bad)
                else -> CheatUtils.translateMark(context, normalized[idx]) ?: normalized[idx]
            }
            r.drawText(canvas, c.y + offsetX, top, mark, r.fontBody, 15f,
                if (normalized[idx] == "") 0xFFDCB96A.toInt() else 0xFFAAA4D0.toInt(),
                panelAlpha, 1f, TextAlign.RIGHT)
        }

        r.drawRuler(canvas, x, c.y + offsetX, 344f, panelAlpha, main = false)

        // 4) 底部 4x4 十六进制面板
        val surfaceOriginX = x + 20f; val surfaceOriginY = 360f; val size = 38f; val gap = 8f
        // Each cell uses the same indexing as cursor, with a 46px pitch (38 size + 8 gap). For
        // example, idx 6 is column 2, row 1, at left x + 20 + 92 and top 406.
        for (idx in 0 until 16) {
            val col = idx % 4; val row = idx / 4
            val left = surfaceOriginX + col * (size + gap); val top = surfaceOriginY + row * (size + gap)
            val isCursor = idx == cursor

            if (isCursor) {
                // A negative tilePx is clamped to 0, so it can only raise the glow alpha.
                val lift = maxOf(tilePx, 0f)
                // 外层光晕，透明度随 time 呼吸
                r.drawGlow(canvas, left - 70f, top - 30f, 178f, 98f, c.shadeColor, panelAlpha * (0.5f + 0.06f * time + 0.2f * lift))
                // 内层光晕
                r.drawGlow(canvas, left - 18f, top - 18f, 74f, 74f, c.baseColor, panelAlpha * (0.4f + 0.3f * lift))
            }

            // 按钮底阴
            r.fillRoundRect(canvas, left, top + 3f, size, size, 0xFF8A80B4.toInt(), panelAlpha * (if (isCursor) 1f else 0.75f), size / 2f)
            // 按钮主体
            r.fillRoundRect(canvas, left, top, size, size, if (isCursor) 0xFFFFFFFF.toInt() else 0xFFCFC8E8.toInt(), panelAlpha * (if (isCursor) 1f else 0.75f), size / 2f)
            r.drawText(canvas, left + size / 2f, top + size / 2f - 0.5f, hexDigits[idx].toString(), r.fontPrimary, 18f, 0xFF4B4370.toInt(), panelAlpha, 1f, TextAlign.CENTER)

            // Registers each cell's rectangle for touch; tapping calls enterDigit(idx), which also
            // moves the cursor there.
            onCard?.invoke(left, top, size, size) { enterDigit(idx) }
        }

        // 5) 右侧说明面板
        val panelLeft = surfaceOriginX + 4 * (size + gap) + 26f; val panelTop = 380f
        // The legend column sits right of the pad at x + 20 + 4*46 + 26 = x + 230.
        r.drawText(canvas, panelLeft, panelTop, "", r.fontDisplay, 22f, 0xFFDCB96A.toInt(), panelAlpha * 0.9f, 1f, TextAlign.LEFT, 1f)
        r.drawText(canvas, panelLeft, panelTop + 24f, "CodeBreaker", r.fontBody, 15f, 0xFFAAA4D0.toInt(), alpha = panelAlpha)
        r.drawText(canvas, panelLeft, panelTop + 66f, "", r.fontDisplay, 22f, 0xFFDCB96A.toInt(), panelAlpha * 0.9f, 1f, TextAlign.LEFT, 1f)
        r.drawText(canvas, panelLeft, panelTop + 90f, "GameShark / Action Replay", r.fontBody, 15f, 0xFFAAA4D0.toInt(), alpha = panelAlpha)
    }

    companion object {
        /**
         * Accepts both letter cases, though the pad enters only uppercase; used to count digits so
         * that separator spaces are ignored.
         */
        @JvmStatic
        fun Char.isHexDigit(): Boolean = this in '0'..'9' || this in 'A'..'F' || this in 'a'..'f'
    }
}
