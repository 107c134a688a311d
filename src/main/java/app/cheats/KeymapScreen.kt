/*
 * Lists each mappable button with the label the current key map gives it, followed by a last row
 * that restores the default map. The map is parsed from the host layer's "keymap" entry; when that
 * entry is absent, the screen follows the device's own mapping. refreshRows compares every row
 * with KeyMap.defaultMap and asks the overlay to redraw, both at construction and on each
 * onRefresh. A opens a per-button mapping page, or a confirm dialog on the restore row.
 */
package app.cheats

import android.content.Context
import android.view.KeyEvent
import app.bridge.CheatUtils
import app.lorbetix.KeyMap
import com.rallezo.app.R

/** The physical-button mapping screen. */
class KeymapScreen(context: Context, ui: GamepadOverlay) : MenuScreen(context, ui) {
    override val heading = "BUTTON MAPPING"
    override val title = text(R.string.set_keymap)

    /**
     * When parsing gives null, this falls back to a map with no bindings.
     */
    @JvmField var keyMap = CheatUtils.parseKeyMap((ui as GamepadOverlay).host.layer()["keymap"]) ?: KeyMap(emptyList())
    val restoreRow = CheatRow(
        text(R.string.key_restore_default), help = text(R.string.key_lost_default), bold = true,
    )
    /**
     * Rows follow KeyMaps.keyRows in order and restoreRow comes last, so index keyRows.size is the
     * restore row; refreshRows and onConfirm both rely on this order.
     */
    override val page = ListScroller(
        false, KeyMaps.keyRows.map { row ->
            CheatRow("", capabilities = labelsOf(row))
        } + restoreRow,
    )

    /**
     * This sits after page, so page.items already exists when the rows are filled.
     */
    init {
        refreshRows()
    }

    fun followingDevice(): Boolean = !(ui as GamepadOverlay).host.layer().contains("keymap")

    fun mappedLabel(row: KeyRow): String = keyMap.labelFor(row.code, row.withSelect).orEmpty()

    fun refreshRows() {
        KeyMaps.keyRows.forEachIndexed { index, row ->
            val mapped = mappedLabel(row)
            val descension = KeyMap.defaultMap.labelFor(row.code, row.withSelect).orEmpty()
            page.items[index].apply {
                valueText = CheatUtils.displayName(context, mapped)
                // A row counts as set whenever its mapped label is non-empty. The tag and help
                // compare it with the default label, so a row that matches the default shows no
                // changed tag.
                checked = mapped.isNotEmpty()
                tags = if (mapped != descension) listOf(text(R.string.key_changed)) else emptyList()
                help = if (mapped != descension) context.getString(
                    R.string.key_help_default, CheatUtils.displayName(context, descension),
                ) else text(R.string.key_help_pick)
            }
        }
        (ui as GamepadOverlay).refresh()
    }

    /**
     * A reads as pick on key rows and as OK on the trailing restore row.
     */
    override val hints get() = hintsOf(
        MenuHint("A", text(if (page.selected < KeyMaps.keyRows.size) R.string.key_pick else R.string.nav_ok)),
        // Y returns to the device's mapping; offered only while a custom map is in use.
        if (followingDevice()) null else MenuHint("Y", text(R.string.tag_follow)),
        pageHint(), backHint(),
    )

    override fun onConfirm() {
        val row = KeyMaps.keyRows.getOrNull(page.selected)
        // A selection past the key rows lands on restoreRow; the reset runs only through the
        // dialog's KeymapReset.
        if (row == null) { // Restore default mapping
            (ui as GamepadOverlay).showDialog(
                context.getString(R.string.ask_title, text(R.string.key_restore_default)),
                listOf(text(R.string.key_lost_default)), text(R.string.key_restore_default),
                false, KeymapReset(this, 1),
            )
            return
        }
        (ui as GamepadOverlay).pushPage(ButtonMappingScreen(context, ui, row, this))
    }

    /** Y: return to following the device's own mapping, after a confirm. */
    override fun onSpecial(code: Int): Boolean {
        if (code != KeyEvent.KEYCODE_BUTTON_Y) return false
        // Without a custom map there is nothing to undo, so Y only plays the deny cue; in both
        // cases Y counts as consumed.
        if (!followingDevice()) {
            (ui as GamepadOverlay).showDialog(
                context.getString(R.string.ask_title, text(R.string.key_restore_follow)),
                listOf(text(R.string.key_lost_follow)), text(R.string.key_restore_follow),
                false, KeymapReset(this, 0),
            )
        } else (ui as GamepadOverlay).cue(Cue.DENY)
        return true
    }

    override val footer: Pair<String, String>?
        get() {
            val named = keyMap.bindings.map { it.action }.toSet()
            // Unbound actions take priority over the follow or own note, and empty action names
            // are skipped.
            val missing = KeyMaps.keyNames.filter { it.isNotEmpty() && it !in named }
            return if (missing.isNotEmpty()) {
                text(R.string.tag_unbound) to context.getString(
                    R.string.key_missing,
                    missing.joinToString(text(R.string.list_sep)) { CheatUtils.displayName(context, it) },
                )
            } else if (followingDevice()) {
                text(R.string.tag_follow) to text(R.string.key_note_follow)
            } else {
                text(R.string.tag_own) to text(R.string.key_note_own)
            }
        }

    override fun onRefresh() = refreshRows()

    override val detail: HintPanel? get() {
        // The restore row has no key to show, so no panel opens for it.
        val row = KeyMaps.keyRows.getOrNull(page.selected) ?: return null
        return HintPanel(
            keyCodesOf(row), highlight = true,
            work = joinedLabel(row) to CheatUtils.displayName(context, mappedLabel(row)),
        )
    }

    companion object {
        // Display names for gamepad key codes; codes without one show as numbers.
        val keyLabels = mapOf(
            KeyEvent.KEYCODE_DPAD_UP to "↑", KeyEvent.KEYCODE_DPAD_DOWN to "↓",
            KeyEvent.KEYCODE_DPAD_LEFT to "←", KeyEvent.KEYCODE_DPAD_RIGHT to "→",
            KeyEvent.KEYCODE_BUTTON_A to "A", KeyEvent.KEYCODE_BUTTON_B to "B",
            KeyEvent.KEYCODE_BUTTON_X to "X", KeyEvent.KEYCODE_BUTTON_Y to "Y",
            KeyEvent.KEYCODE_BUTTON_L1 to "L1", KeyEvent.KEYCODE_BUTTON_R1 to "R1",
            KeyEvent.KEYCODE_BUTTON_L2 to "L2", KeyEvent.KEYCODE_BUTTON_R2 to "R2",
            KeyEvent.KEYCODE_BUTTON_START to "ST", KeyEvent.KEYCODE_BUTTON_SELECT to "SE",
        )
        /**
         * Select comes first for combo rows. For example, a BUTTON_A row with withSelect gives
         * codes SELECT then A, labels SE and A, and the joined label "SE + A". Codes missing from
         * keyLabels show as their decimal number.
         */
        fun keyCodesOf(row: KeyRow): List<Int> =
            if (row.withSelect) listOf(KeyEvent.KEYCODE_BUTTON_SELECT, row.code) else listOf(row.code)
        fun labelsOf(row: KeyRow): List<String> =
            keyCodesOf(row).map { keyLabels[it] ?: it.toString() }
        fun joinedLabel(row: KeyRow): String = labelsOf(row).joinToString(" + ")
    }
}
