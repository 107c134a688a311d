/*
 * Builds the pause page, whose fixed rows map by position to actions in onConfirm: continue, save
 * states, settings, cheats, hotkeys, restart and exit. The heading reads the session clock each
 * time it is fetched. The cheats row's subtitle is recomputed on onRefresh.
 */
package app.cheats

import android.content.Context
import com.rallezo.app.R
import java.util.Locale

/** The in-game pause menu, with the session time in its heading. D-pad to move, A to enter,
 * B to continue. */
class PauseMenu(context: Context, ui: GamepadOverlay) : MenuScreen(context, ui) {
    override val heading: String
        get() {
            // For example, 3,725,400 ms gives 3725 s, shown as 1:02:05; hours keep counting past
            // 24 rather than wrapping.
            val seconds = (ui as GamepadOverlay).host.sessionMs() / 1000
            return "PAUSED  " + String.format(
                Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60,
            )
        }
    override val title = text(R.string.menu_paused)

    /**
     * Kept as a field so onRefresh can rewrite its subtitle without rebuilding the list.
     */
    val cheatsRow = CheatRow(text(R.string.menu_cheats), cheatSummary())
    override val page = ListScroller(true, listOf(
        CheatRow(text(R.string.menu_continue), text(R.string.menu_continue_sub)),
        CheatRow(text(R.string.menu_saves), text(R.string.menu_saves_sub)),
        CheatRow(text(R.string.menu_settings), text(R.string.menu_settings_sub)),
        cheatsRow,
        CheatRow(text(R.string.menu_hotkeys), text(R.string.menu_hotkeys_sub)),
        CheatRow(text(R.string.menu_restart), text(R.string.menu_restart_sub)),
        CheatRow(text(R.string.menu_exit), text(R.string.menu_exit_sub)),
    ))

    fun cheatSummary(): String {
        val list = (ui as GamepadOverlay).host.cheats()
        // With no cheats the row says so; otherwise it passes the enabled count and the total,
        // such as 2 and 5.
        return if (list.isEmpty()) text(R.string.cheat_empty)
        else context.getString(R.string.cheat_count, list.count { it.enabled }, list.size)
    }

    override fun onRefresh() { cheatsRow.subtitle = cheatSummary() }

    override val hints get() = listOf(selectHint(), okHint(), MenuHint("B", text(R.string.menu_continue)))

    override fun onConfirm() {
        val overlay = ui as GamepadOverlay
        // These indexes must match the row order above. Restart and exit go through a confirm
        // dialog rather than acting at once, and any index past 5 is treated as exit.
        when (page.selected) {
            0 -> overlay.dismiss()
            1 -> overlay.pushPage(SaveStatesScreen(context, ui))
            2 -> overlay.pushPage(SettingsMenu(context, ui))
            3 -> overlay.pushPage(CheatPage(context, ui, emptyList()))
            4 -> overlay.pushPage(CheatScreen(context, ui, 1))
            5 -> overlay.showDialog(overlay.getResString(R.string.menu_restart_title), listOf(overlay.getResString(R.string.menu_restart_sub)),
                overlay.getResString(R.string.menu_restart), false, MenuAction(overlay, 3))
            else -> overlay.showDialog(overlay.getResString(R.string.menu_exit_title), listOf(overlay.getResString(R.string.menu_exit_sub)),
                overlay.getResString(R.string.menu_exit_do), true, MenuAction(overlay, 1))
        }
    }
}
