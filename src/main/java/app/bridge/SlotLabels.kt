package app.bridge

import android.content.Context
import app.cheats.SlotAction
import app.cheats.SlotStatus
import app.lorbetix.SaveSlot
import com.rallezo.app.R

/** What the menu may do with a slot in this state: an empty slot can only be saved into. */
fun SlotStatus.actionsFor(): List<SlotAction> = when (this) {
    SlotStatus.EMPTY -> listOf(SlotAction.SAVE)
    SlotStatus.READY, SlotStatus.NO_SHOT -> listOf(SlotAction.LOAD, SlotAction.SAVE, SlotAction.DELETE)
    SlotStatus.UNREADABLE, SlotStatus.UNREADABLE_BARE -> listOf(SlotAction.SAVE, SlotAction.DELETE)
}

/** A slot's name in the menu and its hints: the numbered slots by number. */
fun slotLabel(context: Context, slot: SaveSlot): String = when (slot) {
    SaveSlot.RESUME -> context.getString(R.string.slot_now)
    SaveSlot.QUICK -> context.getString(R.string.history_quick)
    SaveSlot.QUICK_PREV -> context.getString(R.string.slot_prev_short)
    SaveSlot.UNDO -> context.getString(R.string.history_undo)
    SaveSlot.SLOT1 -> "1"
    SaveSlot.SLOT2 -> "2"
    SaveSlot.SLOT3 -> "3"
    SaveSlot.SLOT4 -> "4"
}
