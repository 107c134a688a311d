package app.cheats

import android.content.Context
import app.bridge.actionsFor
import app.bridge.slotLabel
import app.lorbetix.SaveSlot
import com.rallezo.app.R

// One save slot: its status card and the actions it offers (load, save, delete). Saving over a
// filled manual slot asks first; the quick slot and empty slots are written straight away.
class SaveSlotPresenter(
    context: Context, ui: GamepadOverlay,
    @JvmField val kind: SaveSlot,
    private val saves: SaveStatesScreen
) : MenuScreen(context, ui) {

    /**
     * Both are vars because onRefresh replaces them after a load, save or delete changes the slot.
     */
    private var slot: SlotFace = saves.getSlotState(kind)
    private var actions: List<SlotAction> = slot.status.actionsFor()
    val label = slotLabel(context, kind)
    /** The overlay, as the page's Java actions (HostCallback) name it. */
    @JvmField val host = ui

    override val title get() = label
    override val heading get() = saves.describeSlot(slot)

    /**
     * Declared after slot and actions because buildMenuItems reads both, and initializers run in
     * order.
     */
    override val page = ListScroller(false, buildMenuItems(), true)

    private fun buildMenuItems() = actions.map { action ->
        when (action) {
            SlotAction.LOAD -> CheatRow(text(R.string.menu_load), text(R.string.load_sub))
            SlotAction.SAVE -> CheatRow(
                text(R.string.menu_save),
                text(if (slot.status == SlotStatus.EMPTY) R.string.save_sub_empty else R.string.save_sub)
            )
            SlotAction.DELETE -> CheatRow(text(R.string.menu_delete), text(R.string.delete_sub))
        }
    }

    // The slot's screenshot card; none while the save row is selected or when the slot has no picture.
    override val imageCard: ImageCard? get() {
        if (actions.getOrNull(page.selected) == SlotAction.SAVE) return null
        val shot = saves.bitmaps[kind] ?: return null
        return ImageCard(
            shot,
            slot.status == SlotStatus.UNREADABLE, label, heading
        )
    }

    override val hints get() = listOf(selectHint(), okHint(), backHint())

    override fun onConfirm() {
        when (actions[page.selected]) {
            SlotAction.LOAD -> {
                ui.cue(Cue.CONFIRM)
                val onLoaded = { saves.ui.dismiss() }
                // The cached slots are refreshed before the screen is dismissed, so it reopens
                // with the loaded state.
                saves.ui.host.loadSlot(kind) {
                    saves.reloadSlots()
                    onLoaded()
                }
            }
            SlotAction.SAVE -> {
                // The quick slot never asks before overwriting, even when it is filled.
                if (kind == SaveSlot.QUICK || slot.status == SlotStatus.EMPTY) {
                    ui.host.saveSlot(kind) { saved() }
                } else {
                    ui.showDialog(
                        context.getString(R.string.ask_overwrite_title, label),
                        listOf(text(R.string.ask_lost)),
                        text(R.string.menu_save),
                        false,
                        ::save
                    )
                }
            }
            SlotAction.DELETE -> {
                ui.showDialog(
                    context.getString(R.string.ask_delete_title, label),
                    listOf(text(R.string.delete_sub)),
                    text(R.string.menu_delete),
                    false
                ) {
                    // The delete runs on the writer and is done when deleteSlot returns.
                    ui.host.deleteSlot(kind)
                    // Refresh the cached slots first: onRefresh reads the slot back through
                    // getSlotState.
                    saves.reloadSlots()
                    ui.cue(Cue.CONFIRM)
                    onRefresh()
                }
            }
        }
    }

    private fun save() {
        ui.host.saveSlot(kind) { saved() }
    }

    // The host reports the write as done: refresh the cached slots and repaint this panel.
    private fun saved() {
        // Must come before onRefresh, which rebuilds the menu from getSlotState.
        saves.reloadSlots()
        onRefresh()
    }

    // Re-reads the slot and keeps the cursor on the action it sat over; if that action is gone
    // (a delete emptied the slot), back to the top.
    override fun onRefresh() {
        // Taken before actions is replaced, while page.selected still indexes the old list.
        val current = actions.getOrNull(page.selected)
        slot = saves.getSlotState(kind)
        actions = slot.status.actionsFor()
        page.items = buildMenuItems()
        // indexOf gives -1 for a missing action; takeIf turns that into 0 rather than an invalid
        // selection.
        page.select(current?.let { actions.indexOf(it) }?.takeIf { it >= 0 } ?: 0)
        ui.redraw()
    }
}
