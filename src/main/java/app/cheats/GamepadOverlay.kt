package app.cheats

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import app.bridge.DispatchFunction2
import com.rallezo.app.R
import com.rallezo.emu.EmuActivity

/**
 * The in-game menu: a stack of [MenuScreen] pages drawn over the paused game, driven by the pad
 * keys (D-pad moves the focus, left/right adjusts, A confirms, B goes back) and by taps on the
 * hit targets it draws. It also holds the yes/no dialog the pages and the host ask through.
 */
class GamepadOverlay(activity: EmuActivity, val host: GameHost) : BaseOverlayView(activity) {
    /** A running fade: 0 hidden, 1 fully shown. */
    class Fade {
        var progress = 0f
    }

    class ScrollHold {
        var lock = 0f
    }

    private class Dialog(
        val title: String,
        val lines: List<String>,
        val confirm: String,
        val action: () -> Unit,
    )

    /** The open pages, the top one last. */
    val items = ArrayList<MenuScreen>()
    val pages: List<MenuScreen> get() = items

    private var dialog: Dialog? = null
    val asking: Boolean get() = dialog != null

    /** The dialog's focused choice: 0 cancel, 1 confirm. */
    @JvmField var dialogDefault = 0
    var pendingChoice: ChoiceRequest? = null
    var backConsumed = false
    @JvmField var closingMenu = false
    var busy = false

    var focusAccent = 0xFF6C5CE7.toInt()
    var focusColor = focusAccent
    var focusPoint = Point()
    val menuAnim = Fade()
    val focusAnim = Fade()
    val scroll = ScrollHold()
    val pressTimes = HashMap<String, Float>()
    private var flashIndex = -1
    private var toast: String? = null
    private var toastUntil = 0f

    /** The game frame behind the menu; [frameSeq] tells a late frame from the current one. */
    var frame: Bitmap? = null
    var frameSeq = 0
    var layerKey = ""
    var preview: FrameBuffers? = null

    var heldKey = 0
    val repeatHandler = Handler(Looper.getMainLooper())
    val repeatStep: Runnable = object : Runnable {
        override fun run() {
            if (heldKey == 0) return
            move(heldKey, true)
            repeatHandler.postDelayed(this, 80L)
        }
    }

    init {
        visibility = View.GONE
    }

    /** Opens the menu at the pause page over a fresh picture of the game. */
    fun show() {
        reset()
        items.add(PauseMenu(context, this))
        frameSeq++
        menuAnim.progress = 0f
        host.requestFrame(SlotTask(frameSeq, 0, this))
        visibility = View.VISIBLE
        bringToFront()
        requestFrame()
    }

    fun hide() {
        stopRepeat()
        visibility = View.GONE
    }

    fun reveal() {
        visibility = View.VISIBLE
        requestFrame()
    }

    /** Drops every page, dialog and held key. */
    fun reset() {
        stopRepeat()
        items.clear()
        dialog = null
        pendingChoice = null
        backConsumed = false
        closingMenu = false
        toast = null
        preview?.recycle()
        preview = null
    }

    /** Leaves the menu; the host resumes the game. */
    fun dismiss() {
        if (closingMenu) return
        closingMenu = true
        stopRepeat()
        host.closeMenu()
        closingMenu = false
    }

    fun pushPage(page: MenuScreen) {
        items.add(page)
        cue(Cue.PAGE)
        requestFrame()
    }

    fun popPage() {
        if (items.size <= 1) {
            dismiss()
            return
        }
        items.removeAt(items.size - 1)
        items.last().onRefresh()
        cue(Cue.PAGE_BACK)
        requestFrame()
    }

    fun navigate(action: MenuAction) {
        action.invoke()
    }

    fun cue(cue: Cue) = host.cue(cue)

    fun cue2(cue: Cue) = cue(cue)

    fun playCue(cue: Cue) = cue(cue)

    /** Asks [title] with [lines]; [action] runs when the user picks [confirm]. */
    fun showDialog(title: String, lines: List<String>, confirm: String, destructive: Boolean, action: () -> Unit) {
        dialog = Dialog(title, lines, confirm, action)
        // A destructive question starts on cancel, any other on confirm.
        dialogDefault = if (destructive) 0 else 1
        cue(Cue.DIALOG)
        requestFrame()
    }

    fun showChoice(title: String, options: List<String>, confirm: String, danger: Boolean, action: () -> Unit) =
        showDialog(title, options, confirm, danger, action)

    private fun closeDialog(confirmed: Boolean) {
        val open = dialog ?: return
        val choice = pendingChoice
        dialog = null
        pendingChoice = null
        if (confirmed) {
            cue(Cue.CONFIRM)
            open.action()
        } else {
            cue(Cue.BACK)
            choice?.onCancel?.invoke()
        }
        requestFrame()
    }

    fun showToast(text: String) {
        toast = text
        toastUntil = now + 1.5f
        requestFrame()
    }

    fun getResString(id: Int): String = context.getString(id)

    fun refresh() {
        requestFrame()
    }

    fun redraw() = requestFrame()

    fun refreshLayout() = refresh()

    fun requestFrame2() = requestFrame()

    fun refreshBattery() = requestFrame()

    /** Lights the top page's selected row for a moment after a change stepped by [direction]. */
    fun flashFocus(direction: Int) {
        flashIndex = items.lastOrNull()?.page?.selected ?: -1
        focusAnim.progress = 0f
        requestFrame()
    }

    fun addHitTarget(x: Float, y: Float, w: Float, h: Float, action: () -> Any?) = addHit(x, y, w, h) { action() }

    /** A row's touch target; the action is a Java Function0 (a list row's select/confirm). */
    fun addTouchArea(x: Float, y: Float, w: Float, h: Float, action: () -> Any?) = addHit(x, y, w, h) { action() }

    /** The key code a footer hint's button label stands for; 0 for none. */
    fun keyCodeForButton(button: String?): Int = when (button) {
        "A" -> KeyEvent.KEYCODE_BUTTON_A
        "B" -> KeyEvent.KEYCODE_BUTTON_B
        "X" -> KeyEvent.KEYCODE_BUTTON_X
        "Y" -> KeyEvent.KEYCODE_BUTTON_Y
        "L1" -> KeyEvent.KEYCODE_BUTTON_L1
        "R1" -> KeyEvent.KEYCODE_BUTTON_R1
        "START" -> KeyEvent.KEYCODE_BUTTON_START
        "SELECT" -> KeyEvent.KEYCODE_BUTTON_SELECT
        else -> 0
    }

    fun stopRepeat() {
        heldKey = 0
        repeatHandler.removeCallbacks(repeatStep)
    }

    fun cancelTick() = stopRepeat()

    /** One D-pad step: up/down move the focus (a held key stops at the ends), left/right adjust. */
    fun move(key: Int, repeat: Boolean) {
        if (asking) {
            if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                dialogDefault = if (key == KeyEvent.KEYCODE_DPAD_LEFT) 0 else 1
                cue(Cue.FOCUS)
                requestFrame()
            }
            return
        }
        val page = items.lastOrNull() ?: return
        when (key) {
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                val delta = if (key == KeyEvent.KEYCODE_DPAD_UP) -1 else 1
                if (page.page.moveSelection(delta, repeat)) {
                    page.page.clampScroll()
                    cue(Cue.FOCUS)
                } else if (repeat) {
                    stopRepeat()
                }
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> page.onAdjust(-1)
            KeyEvent.KEYCODE_DPAD_RIGHT -> page.onAdjust(1)
        }
        requestFrame()
    }

    /** A pad key pressed while the menu is open; [repeat] marks a held key's repeats. */
    fun handleKeyInput(code: Int, repeat: Boolean) {
        pressTimes[buttonName(code)] = now
        if (asking) {
            when (code) {
                KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER ->
                    if (!repeat) closeDialog(dialogDefault == 1)
                KeyEvent.KEYCODE_BUTTON_B -> if (!repeat) closeDialog(false)
                else -> move(code, repeat)
            }
            return
        }
        val page = items.lastOrNull() ?: return
        if (page.onKeyDown(code)) {
            requestFrame()
            return
        }
        when (code) {
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> move(code, repeat)
            KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1 -> {
                val step = page.page.visibleCount()
                if (page.page.moveSelection(if (code == KeyEvent.KEYCODE_BUTTON_L1) -step else step, true)) {
                    page.page.clampScroll()
                    cue(Cue.PAGE)
                }
            }
            KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER ->
                if (!repeat) page.onConfirm()
            KeyEvent.KEYCODE_BUTTON_B -> if (!repeat && !page.onBack()) popPage()
            else -> if (!repeat && !page.onSpecial(code)) cue(Cue.DENY)
        }
        requestFrame()
    }

    private fun buttonName(code: Int): String = when (code) {
        KeyEvent.KEYCODE_BUTTON_A -> "A"
        KeyEvent.KEYCODE_BUTTON_B -> "B"
        KeyEvent.KEYCODE_BUTTON_X -> "X"
        KeyEvent.KEYCODE_BUTTON_Y -> "Y"
        KeyEvent.KEYCODE_BUTTON_L1 -> "L1"
        KeyEvent.KEYCODE_BUTTON_R1 -> "R1"
        else -> "↕"
    }

    override fun step(delta: Float): RepeatState {
        var moving = false
        if (menuAnim.progress < 1f) {
            menuAnim.progress = (menuAnim.progress + delta * 6f).coerceAtMost(1f)
            moving = true
        }
        if (focusAnim.progress < 1f) {
            focusAnim.progress = (focusAnim.progress + delta * 4f).coerceAtMost(1f)
            moving = true
        }
        if (scroll.lock > 0f) scroll.lock = (scroll.lock - delta).coerceAtLeast(0f)
        if (toast != null && now >= toastUntil) toast = null
        return when {
            moving -> RepeatState.MOVING
            toast != null -> RepeatState.BREATHING
            else -> RepeatState.STILL
        }
    }

    override fun render(canvas: Canvas, wide: Float) {
        val tall = logicalTall
        val shown = menuAnim.progress
        val backdrop = frame
        if (backdrop != null) brush.drawBitmap(canvas, backdrop, 0f, 0f, wide, tall, 1f, true)
        brush.fillRect(canvas, 0f, 0f, wide, tall, 0xFF0B0A16.toInt(), 0.55f + 0.3f * shown)
        val page = items.lastOrNull() ?: return
        brush.drawText(canvas, 60f, 56f, page.heading, brush.fontPixel, 14f, GOLD)
        brush.drawText(canvas, 60f, 96f, page.title, brush.fontPrimary, 30f, WHITE)
        page.subtitle?.let { brush.drawText(canvas, 60f, 122f, it, brush.fontBody, 15f, DIM) }

        val list = page.page
        val rowH = list.rowHeight()
        val first = list.scroll.toInt().coerceAtLeast(0)
        var y = 150f
        for (index in first until minOf(list.items.size, first + list.visibleCount())) {
            val row = list.items[index] as? CheatRow ?: continue
            if (row.hidden && row.title.isBlank()) continue
            val focused = index == list.selected
            if (focused) {
                val flash = if (index == flashIndex) 1f - focusAnim.progress else 0f
                brush.fillRoundRect(canvas, 48f, y, wide - 96f, rowH - 4f, focusAccent, 0.35f + 0.4f * flash, 6f)
            }
            val alpha = if (row.dimmed) 0.45f else 1f
            // A row's subtitle (a slot's time or "Empty") sits under its title; its tags follow the title.
            val titleY = if (row.subtitle.isNullOrEmpty()) y + rowH * 0.5f else y + rowH * 0.5f - 10f
            var chipX = 74f + brush.drawText(canvas, 64f, titleY, row.title, brush.fontPrimary, 20f, if (focused) WHITE else DIM, alpha)
            row.subtitle?.let { brush.drawText(canvas, 64f, y + rowH * 0.5f + 12f, it, brush.fontBody, 14f, DIM, alpha) }
            for (tag in row.tags) chipX += brush.drawChip(canvas, chipX, titleY, tag, alpha) + 6f
            // A row named by its keys (the key map's rows) shows them as key cells.
            var keyX = 64f
            for (label in row.capabilities) keyX += brush.drawGlyphCell(canvas, keyX, y + rowH * 0.5f, label, alpha, 0f) + 4f
            row.valueText?.let {
                brush.drawText(canvas, wide - 64f, y + rowH * 0.5f, it, brush.fontBody, 18f, GOLD, alpha, 1f, TextAlign.RIGHT)
            }
            val target = index
            // While a dialog is open only its choices take taps, not the rows behind it.
            if (!asking) addHitTarget(48f, y, wide - 96f, rowH - 4f) {
                if (list.selected == target) handleKeyInput(KeyEvent.KEYCODE_BUTTON_A, false)
                else {
                    list.select(target)
                    cue(Cue.FOCUS)
                }
            }
            y += rowH
        }
        // A page's image card (the selected slot's picture) stands at the right of the list.
        page.imageCard?.let { card ->
            val image = card.image ?: return@let
            brush.drawFramedBitmap(canvas, image, wide - 424f, 150f, 360f, 240f, shown, card.selected, true)
            brush.drawText(canvas, wide - 424f, 414f, card.title, brush.fontPrimary, 18f, WHITE)
            card.total?.let { brush.drawText(canvas, wide - 64f, 414f, it, brush.fontBody, 15f, DIM, 1f, 1f, TextAlign.RIGHT) }
        }
        // A page that draws its own body gets the card's edges and accent, its fade, a 0..1
        // blink phase, the focus lift and the hit-target registrar.
        page.draw(canvas, brush, ShadedColor(focusAccent, page.heading, 48f, wide - 48f), shown, 0f,
            0.5f + 0.5f * kotlin.math.sin(now * 6f), focusAnim.progress, MetricsDrag(!asking, this))
        // A page's footer: a label chip and its note (the key map's follow/own or unbound keys).
        page.footer?.let { (label, note) ->
            val noteX = 70f + brush.drawChip(canvas, 60f, tall - 118f, label, 1f)
            brush.drawText(canvas, noteX, tall - 118f, note, brush.fontBody, 15f, DIM)
        }
        page.helpText.takeIf { it.isNotEmpty() }?.let {
            brush.drawText(canvas, 60f, tall - 86f, it, brush.fontBody, 15f, DIM)
        }
        brush.drawTagRow(canvas, wide - 40f, tall - 44f, page.hints, 1f, DispatchFunction2(5, this) as (String) -> Float, SelectionHandler(this, 1))

        toast?.let { brush.drawText(canvas, wide * 0.5f, tall - 130f, it, brush.fontPrimary, 20f, WHITE, 1f, 1f, TextAlign.CENTER) }

        val open = dialog ?: return
        brush.drawChoiceScreen(
            canvas, wide, 1f, focusAccent, GOLD, open.title, open.lines,
            listOf(context.getString(R.string.menu_cancel), open.confirm),
            dialogDefault, 0f, tall, 0f, SelectionHandler(this, 0),
        )
    }

    private companion object {
        const val WHITE = 0xFFFBF8FF.toInt()
        const val DIM = 0xFFAAA4D0.toInt()
        const val GOLD = 0xFFDCB96A.toInt()
    }
}
