/*
 * Lists the save-state slots (the five in slotOrder, plus UNDO and QUICK_PREV) with their status,
 * write time and decoded screenshot, all read through the overlay host. reloadSlots rebuilds
 * slotStates, bitmaps and the list rows together, so a row index from panel.selected maps straight
 * into slots. It runs at construction, on refresh and after a successful QUICK_PREV swap. Confirm
 * swaps quick save and previous on QUICK_PREV, loads the undo slot on UNDO, and pushes a
 * SaveSlotPresenter for any other slot. helpText and imageCard read the cached state of the
 * selected slot.
 */
package app.cheats

import android.content.Context
import android.graphics.Bitmap
import app.bridge.CheatUtils
import app.bridge.decodeShot
import app.bridge.CommandTask
import app.bridge.LazyInitializer
import app.lorbetix.SaveSlot
import com.rallezo.app.R
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class SaveStatesScreen(context: Context, ui: GamepadOverlay) : MenuScreen(context, ui) {

    override val title = text(R.string.menu_saves)
    override val heading: String get() = header

    private val header = "SAVE STATES"
    private val panel = ListScroller(false, emptyList(), true)
    /**
     * Filled by reloadSlots for every slot; getSlotState falls back to the host when an entry is
     * absent.
     */
    private val slotStates = mutableMapOf<SaveSlot, SlotFace>()  // slot -> face
    /**
     * Cleared on every reload and holds only slots whose screenshot decoded, so a missing entry
     * means no thumbnail.
     */
    val bitmaps = mutableMapOf<SaveSlot, Bitmap>()  // slot -> bitmap

    // 槽位顺序：五个常规槽 + UNDO + QUICK_PREV
    private val slots = slotOrder + SaveSlot.UNDO + SaveSlot.QUICK_PREV

    init {
        // Calling this in init relies on panel, slotStates, bitmaps and slots being declared above
        // it, since properties initialize in order.
        reloadSlots()
    }

    override val page: ListScroller get() = panel

    override val helpText: String get() {
        // getOrNull covers a selection outside slots; UNDO and QUICK_PREV get their own message
        // only while empty.
        val slot = slots.getOrNull(panel.selected)
        val state = slot?.let { slotStates[it] }
        return when {
            slot == SaveSlot.UNDO && state?.status == SlotStatus.EMPTY ->
                text(R.string.slot_undo_empty)
            slot == SaveSlot.QUICK_PREV && state?.status == SlotStatus.EMPTY ->
                text(R.string.slot_prev_empty)
            else -> text(R.string.saves_help_layer)
        }
    }

    override val hints: List<MenuHint> get() =
        hintsOf(selectHint(), backHint(), if (hasMorePages()) pageHint() else null, okHint())

    override fun onConfirm() {
        // Direct indexing relies on panel.items having been built from slots in the same order.
        val slot = slots[panel.selected]
        when (slot) {
            SaveSlot.QUICK_PREV -> {
                // 回退上一次，不是"从最近槽读取"
                val state = getSlotState(SaveSlot.QUICK_PREV)
                // Denied when the cached QUICK_PREV state is empty or the host swap returns false.
                // On success, rejected marks are cleared for both QUICK and QUICK_PREV, and the
                // list reloads because both slots changed.
                if (state.status != SlotStatus.EMPTY && (ui as GamepadOverlay).host.swapQuickWithPrevious()) {
                    (ui as GamepadOverlay).cue(Cue.CONFIRM)
                    (ui as GamepadOverlay).host.clearRejected(SaveSlot.QUICK); (ui as GamepadOverlay).host.clearRejected(SaveSlot.QUICK_PREV)
                    (ui as GamepadOverlay).showToast(text(R.string.status_restored))
                    reloadSlots()
                } else {
                    (ui as GamepadOverlay).cue(Cue.DENY)
                }
            }
            SaveSlot.UNDO -> {
                val status = getSlotState(SaveSlot.UNDO).status
                // Undo is loadable only in READY or NO_SHOT; EMPTY and both unreadable states are
                // refused with DENY.
                val ok = status == SlotStatus.READY || status == SlotStatus.NO_SHOT
                (ui as GamepadOverlay).cue(if (ok) Cue.CONFIRM else Cue.DENY)
                if (ok) (ui as GamepadOverlay).host.loadSlot(SaveSlot.UNDO, CommandTask(SaveSlot.UNDO, this, LazyInitializer(6), 3) as (LoadResult) -> Unit)
            }
            else -> (ui as GamepadOverlay).pushPage(SaveSlotPresenter(context, ui, slot, this))
        }
    }

    override fun onRefresh() {
        reloadSlots()
    }

    // 重新读取各槽位状态和缩略图，并重建列表
    fun reloadSlots() {
        // Bitmaps are cleared first, so a slot whose shot no longer decodes loses its old
        // thumbnail; slotStates needs no clearing because every slot is rewritten below.
        bitmaps.clear()
        panel.items = slots.map { slot ->
            val state = (ui as GamepadOverlay).host.readSlot(slot)
            slotStates[slot] = state
            state.shot?.let { shotData ->
                CheatUtils.decodeShot(shotData)?.let { bitmap -> bitmaps[slot] = bitmap }
            }
            // QUICK_PREV gets its short label instead of CheatUtils.slotLabel, the same choice
            // imageCard makes.
            val isLocked = slot == SaveSlot.QUICK_PREV
            val index = if (isLocked) text(R.string.slot_prev_short) else CheatUtils.slotLabel(context, slot)
            val preview = describeSlot(state)

            val bitmap = bitmaps[slot]
            val item = CheatRow(title = index, subtitle = preview)

            when (state.status) {
                // An empty slot is highlighted, and its subtitle is replaced, so the blank from
                // describeSlot is not shown.
                SlotStatus.EMPTY -> {
                    item.kind = ItemKind.EMPTY
                    item.hint = text(R.string.slot_empty)
                    item.highlighted = true
                    item.subtitle = text(R.string.slot_empty)
                }
                SlotStatus.READY -> {
                    item.kind = ItemKind.SHOT
                    item.thumbnail = bitmap
                }
                SlotStatus.NO_SHOT -> {
                    item.kind = ItemKind.NONE
                    item.hint = text(R.string.slot_no_shot)
                }
                SlotStatus.UNREADABLE, SlotStatus.UNREADABLE_BARE -> {
                    // An unreadable slot still shows a dimmed thumbnail if its shot decoded;
                    // otherwise it shows none.
                    item.kind = if (bitmap != null) ItemKind.DIM else ItemKind.NONE
                    item.hint = text(R.string.slot_no_shot)
                    item.thumbnail = bitmap

                    // 标记为坏
                    item.tags = listOf(text(R.string.slot_unreadable))
                    // Among unreadable slots only UNDO is highlighted.
                    item.highlighted = slot == SaveSlot.UNDO
                }
            }
            item
        }
        panel.select(panel.selected)  // 重新校正焦点
        (ui as GamepadOverlay).refresh()
    }

    /**
     * The fallback reads from the host without caching the result.
     */
    fun getSlotState(kind: SaveSlot): SlotFace = slotStates[kind] ?: (ui as GamepadOverlay).host.readSlot(kind)

    fun describeSlot(face: SlotFace): String = when {
        face.status == SlotStatus.EMPTY -> ""
        // A missing timestamp or UNREADABLE_BARE shows the unknown label; otherwise the epoch
        // millis are formatted in the device's time zone as year-month-day hour:minute.
        face.status == SlotStatus.UNREADABLE_BARE || face.writtenAt == null ->
            text(R.string.slot_unknown)
        else -> Instant.ofEpochMilli(face.writtenAt)
            .atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
    }

    /** 小预览区。 */
    override val imageCard: ImageCard? get() {
        // No card unless the selected slot has cached state and a decoded bitmap; only UNREADABLE,
        // not UNREADABLE_BARE, is drawn dimmed.
        val slot = slots.getOrNull(panel.selected) ?: return null
        val state = slotStates[slot] ?: return null
        val bmp = bitmaps[slot] ?: return null
        val dim = state.status == SlotStatus.UNREADABLE
        val label = if (slot == SaveSlot.QUICK_PREV) text(R.string.slot_prev_short) else CheatUtils.slotLabel(context, slot)
        val tagText = describeSlot(state)
        return ImageCard(bmp, dim, label, tagText)
    }

    companion object {
        /**
         * This order sets the first five rows, ahead of UNDO and QUICK_PREV.
         */
        val slotOrder = listOf(SaveSlot.QUICK, SaveSlot.SLOT1, SaveSlot.SLOT2, SaveSlot.SLOT3, SaveSlot.SLOT4)
    }
}
