/*
 * Draws a 524x340-unit pad of 40 character keys plus hint rows, and edits the bound text field
 * from touches or gamepad keys. Each draw rebuilds the list of key rects with ids (0–39
 * characters, 40 next table, 41 delete, 42 done, 43 cancel, 44 type), and touch-up looks up that
 * list, so a touch works against the last drawn layout. The selected table and key come from
 * characters; both input paths end in insertCurrentChar or deleteSelection, then report a Cue
 * through onAction.
 */
package app.lorbetix

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import app.bridge.CheatUtils
import app.bridge.ViewUpdateRunnable
import app.cheats.Cue
import app.cheats.CursorMapper
import app.cheats.MenuHint
import app.cheats.MenuRenderer
import com.rallezo.app.R
import com.rallezo.emu.EmuActivity
import kotlin.math.sin

/** On-screen character pad for typing a cheat name by touch or gamepad. */
class LorbeTixView(
    activity: EmuActivity,
    val input: KeyAwareEditText,
    val colorSupplier: () -> Int,
    val onCommit: () -> Unit,
    val onAction: (Cue) -> Unit,
    val onResult: (Boolean) -> Unit
) : View(activity) {
    // Cursor position and selected character table.
    internal val characters = TextCursor()

    private val renderer = MenuRenderer(activity)
    /**
     * Cleared at the start of each onDraw and filled in draw order, so where rects overlap the
     * first added wins.
     */
    private val hitAreas = mutableListOf<Pair<RectF, Int>>()
    /** The key rects with their key index (-1: none), as a hint row's touch callback adds them. */
    val touchAreas: MutableList<Pair<RectF, Int>> get() = hitAreas
    /**
     * One paint serves keys and labels, with color and text size set before each use; centered
     * alignment makes the x given to drawText the key's middle.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = EmuHelpers.getMenuFont(activity)
        textAlign = Paint.Align.CENTER
    }
    /**
     * Key id seen at ACTION_DOWN, or -1; a tap counts only if ACTION_UP lands on the same id.
     */
    private var pressedKey = -1

    /**
     * Replaces the selection, or inserts at the caret, with the cursor key's character and puts
     * the caret after it; e.g. a selection from 5 back to 2 becomes one character at 2 with the
     * caret at 3.
     */
    private fun insertCurrentChar() {
        val start = minOf(input.selectionStart, input.selectionEnd).coerceAtLeast(0)
        val end = maxOf(input.selectionStart, input.selectionEnd).coerceAtLeast(start)
        input.text.replace(start, end, characters.alphabets[characters.tableIndex][characters.digit].toString())
        input.setSelection(start + 1)
    }

    /**
     * A collapsed caret deletes the one code point before it, so a surrogate pair goes as a whole,
     * and at position 0 nothing changes; a non-empty selection is removed and the caret set to its
     * start.
     */
    private fun deleteSelection() {
        val start = minOf(input.selectionStart, input.selectionEnd).coerceAtLeast(0)
        val end = maxOf(input.selectionStart, input.selectionEnd).coerceAtLeast(start)
        if (start == end && start > 0) {
            val previous = Character.offsetByCodePoints(input.text, start, -1)
            input.text.delete(previous, end)
            input.setSelection(previous)
        } else {
            input.text.delete(start, end)
            input.setSelection(start)
        }
    }

    // Draws a row of key hints at the given height, in 524x340 design units.
    private fun drawKeyGroup(canvas: Canvas, centerY: Float, keys: List<Pair<MenuHint, Int>>) {
        // Each drawn tag becomes the touch area of its key id.
        @Suppress("UNCHECKED_CAST")
        renderer.drawTagRow(canvas, 518f, centerY, keys.map { it.first }, 1f,
            CursorMapper(1) as (String) -> Float) { hint, x, y, w, h -> hitAreas += RectF(x, y, x + w, y + h) to keys.first { it.first === hint }.second }
    }

    val repeat = ViewUpdateRunnable(1, this)
    var heldCount = 0

    /**
     * Drops any pending repeat post and clears the held count so nothing fires after the view
     * leaves the window.
     */
    override fun onDetachedFromWindow() {
        removeCallbacks(repeat)
        heldCount = 0
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val save = canvas.save()
        // All later coordinates are design units; onTouchEvent applies the inverse of this scale.
        canvas.scale(width / 524f, height / 340f)
        canvas.drawColor(0xFF0B0A16.toInt())
        hitAreas.clear()
        val pick = MenuHint(context.getString(R.string.cheat_pad_pick), listOf("↕", "↔"))
        val type = MenuHint("X", context.getString(R.string.cheat_name_pad_type))
        drawKeyGroup(canvas, 22f, listOf(pick to -1, type to 44))
        // 4 rows of 10 keys, 52x48 key pitch; the cursor key gets a pulsing glow.
        for (index in 0 until 40) {
            // Example: index 23 sits in column 3, row 2, at x = 158, y = 144.
            val x = 2f + (index % 10) * 52f
            val y = 48f + (index / 10) * 48f
            if (index == characters.digit) {
                // Sine of uptime with a period of about 4.1 s, mapped to 0..1, so the outer glow
                // alpha swings between 0.45 and 0.55.
                val pulse = ((sin(SystemClock.uptimeMillis() / 650.0) * 0.5 + 0.5).toFloat())
                val color = colorSupplier()
                renderer.drawGlow(canvas, x - 30f, y - 16f, 106f, 72f, color, 0.45f + pulse * 0.10f)
                // Sets the RGB bits to white while keeping the color's alpha; the blends below
                // lighten the color toward it.
                val bright = color or 0x00FFFFFF
                renderer.drawGlow(canvas, x - 10f, y - 8f, 66f, 56f, CheatUtils.blend(color, bright, 0.4f), 0.40f)
                renderer.fillRect(canvas, x - 3f, y + 6f, 3f, 28f, CheatUtils.blend(color, bright, 0.6f), 1f)
            }
            paint.color = if (index == characters.digit) Color.WHITE else 0xFFCFC8E8.toInt()
            canvas.drawRoundRect(RectF(x, y, x + 46f, y + 40f), 12f, 12f, paint)
            paint.color = 0xFF4B4370.toInt()
            paint.textSize = 20f
            val ch = characters.alphabets[characters.tableIndex][index]
            // Space is shown as a visible symbol so its key does not look empty.
            val label = if (ch == ' ') "␣" else ch.toString()
            canvas.drawText(label, x + 23f, y + 27f, paint)
            hitAreas += RectF(x, y, x + 46f, y + 40f) to index
        }
        drawKeyGroup(canvas, 266f, listOf(
            MenuHint(context.getString(R.string.cheat_name_pad_group), listOf("LB", "RB")) to 40,
            MenuHint("Y", context.getString(R.string.cheat_pad_back)) to 41))
        drawKeyGroup(canvas, 310f, listOf(
            MenuHint("A", context.getString(R.string.cheat_pad_done)) to 42,
            MenuHint("B", context.getString(R.string.menu_cancel)) to 43))
        canvas.restoreToCount(save)
        // Keep redrawing so the cursor glow pulses.
        postInvalidateDelayed(100L)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x * 524f / width
        val y = event.y * 340f / height
        // A point on no rect gives -1, as does the pick hint row, so neither triggers anything.
        val key = hitAreas.firstOrNull { it.first.contains(x, y) }?.second ?: -1
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> pressedKey = key
            MotionEvent.ACTION_UP -> {
                if (key >= 0 && key == pressedKey) {
                    when (key) {
                        in 0..39 -> { characters.digit = key; insertCurrentChar() }
                        40 -> characters.cycleAlphabet(1)
                        41 -> deleteSelection()
                        42 -> onResult(true)
                        43 -> onResult(false)
                        44 -> insertCurrentChar()
                    }
                    // Done and cancel go to onResult without an adjust cue; unlike handleKey, taps
                    // never call onCommit.
                    if (key != 42 && key != 43) onAction(Cue.ADJUST)
                    invalidate()
                    super.performClick()
                }
                pressedKey = -1
            }
            MotionEvent.ACTION_CANCEL -> pressedKey = -1
        }
        // Always consumed so the view keeps getting the rest of each gesture.
        return true
    }

    /**
     * Returns false for any key it does not map, A and B included, so the caller can handle them.
     */
    fun handleKey(keyCode: Int): Boolean {
        val changed = when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> { characters.adjustDigit(0, -1); true }
            KeyEvent.KEYCODE_DPAD_DOWN -> { characters.adjustDigit(0, 1); true }
            KeyEvent.KEYCODE_DPAD_LEFT -> { characters.adjustDigit(-1, 0); true }
            KeyEvent.KEYCODE_DPAD_RIGHT -> { characters.adjustDigit(1, 0); true }
            KeyEvent.KEYCODE_BUTTON_L1 -> { characters.cycleAlphabet(-1); true }
            KeyEvent.KEYCODE_BUTTON_R1 -> { characters.cycleAlphabet(1); true }
            KeyEvent.KEYCODE_BUTTON_X -> { insertCurrentChar(); true }
            KeyEvent.KEYCODE_BUTTON_Y -> { deleteSelection(); true }
            else -> false
        }
        if (changed) {
            // The four d-pad codes are contiguous, so this range gives cursor moves the FOCUS cue
            // and every other handled key ADJUST.
            onAction(if (keyCode in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_RIGHT) Cue.FOCUS else Cue.ADJUST)
            onCommit(); invalidate()
        }
        return changed
    }
}
