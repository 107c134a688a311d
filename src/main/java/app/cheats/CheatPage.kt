/*
 * Menu screen that walks the host's cheats, grouped by EmuHelpers.groupEntries, down a path of
 * selected indices and toggles individual cheats. Each reload re-resolves the path into a
 * CheatPageState: a version list, a group set, one group's cheats, or empty. Confirming on a list
 * pushes a deeper CheatPage with the chosen index appended. Confirming on a cheat flips it through
 * the host and reloads. At the root, an extra custom-cheats row is appended that opens
 * CheatScreen.
 */
package app.cheats

import android.content.Context
import app.bridge.CheatUtils
import app.bridge.codeError
import app.lorbetix.EmuHelpers
import com.rallezo.app.R

/**
 * path holds one index per level: with versions, the first picks the version and the next the
 * group; without them, the first picks the group.
 */
class CheatPage(context: Context, ui: GamepadOverlay, private val path: List<Int>) : MenuScreen(context, ui) {
    override val heading = "CHEATS"
    override val title: String
    override val page = ListScroller(false, emptyList())

    private var state: CheatPageState
    /**
     * Index of the appended custom row, or -1 when the page has none.
     */
    private var selected = -1

    init {
        state = resolveState()
        // The title comes from the open group, where blank means ungrouped, or from the chosen
        // version's title; the root and missing titles fall back to the cheats label.
        title = when (val s = state) {
            is MenuSection -> s.title?.takeIf { path.isNotEmpty() }?.let { it.ifBlank { text(R.string.cheat_ungrouped) } }
            is CheatGroupSet -> if (path.isNotEmpty()) {
                val controller = ui as GamepadOverlay
                EmuHelpers.groupEntries(controller.host.cheats(), controller.host.chinese()).versions
                    ?.getOrNull(path.first())?.title?.takeIf { it.isNotBlank() }
            } else null
            else -> null
        } ?: text(R.string.menu_cheats)
        reloadItems()
    }

    override fun onConfirm() {
        // The custom row is checked first because its index lies past every state row.
        if (selected >= 0 && page.selected == selected) {
            (ui as GamepadOverlay).pushPage(CheatScreen(context, ui, 0))
            return
        }
        when (val s = state) {
            is CheatGroupSet -> (ui as GamepadOverlay).pushPage(CheatPage(context, ui, path + page.selected))
            is MenuSection -> {
                val cheat = s.items.getOrNull(page.selected) ?: return
                val controller = ui as GamepadOverlay
                // Toggles through the host, then reloads so the row shows the new on or off value.
                controller.host.setCheatEnabled(cheat.key, !cheat.enabled)
                controller.playCue(Cue.ADJUST); controller.flashFocus(1)
                reloadItems()
            }
            is VersionList -> (ui as GamepadOverlay).pushPage(CheatPage(context, ui, path + page.selected))
            EmptyState -> Unit
        }
    }

    override fun onRefresh() = reloadItems()

    override val hints: List<MenuHint> get() {
        if (selected >= 0 && page.selected == selected)
            return hintsOf(selectHint(), okHint(), if (hasMorePages()) pageHint() else null, backHint())
        val s = state
        return when {
            s === EmptyState -> listOf(backHint())
            s is MenuSection -> hintsOf(selectHint(), MenuHint("A", text(R.string.cheat_toggle)), if (hasMorePages()) pageHint() else null, backHint())
            else -> hintsOf(selectHint(), okHint(), if (hasMorePages()) pageHint() else null, backHint())
        }
    }

    override val footer: Pair<String, String>? get() {
        val s = state
        if (s === EmptyState) return "" to text(R.string.cheat_empty)
        // Non-empty states show a borrowed tag with the group set's title or the section's
        // dataRef, and no footer when that is null.
        val i = when (s) {
            is CheatGroupSet -> s.title
            is MenuSection -> s.dataRef
            else -> null
        } ?: return null
        return text(R.string.tag_borrowed) to context.getString(R.string.cheat_borrowed, i)
    }

    private fun reloadItems() {
        state = resolveState()
        val rows = when (val s = state) {
            is MenuSection -> s.items.map {
                // Help shows the original text when showOriginal is set, else the title when it is
                // longer than 24 characters, else nothing.
                CheatRow(it.title, valueText = text(if (it.enabled) R.string.set_on else R.string.set_off),
                    help = it.original.takeIf { _ -> it.showOriginal } ?: it.title.takeIf { t -> t.length > 24 }.orEmpty(), hidden = true, checked = it.enabled)
            }
            is CheatGroupSet -> s.groups.map { CheatRow(it.title.ifBlank { text(R.string.cheat_ungrouped) }, formatCount(it.leaves), hidden = true) }
            is VersionList -> s.versions.map { CheatRow(it.title.ifBlank { " " }, formatCount(ArrayList<CheatLeaf>().apply { it.groups.forEach { g -> addAll(g.leaves) } }), hidden = true) }
            else -> emptyList()
        }
        selected = -1
        page.items =
            if (path.isEmpty()) {
                val cheats = (ui as GamepadOverlay).host.customCheats()
                // Counts custom cheats that are enabled and whose code gets no codeError, against
                // the total.
                val enabled = cheats.count { it.enabled && CheatUtils.codeError(it.original) == null }
                selected = rows.size
                rows + CheatRow(text(R.string.cheat_custom),
                    context.getString(R.string.cheat_count, enabled, cheats.size),
                    tags = listOf(text(R.string.tag_custom)), help = text(R.string.cheat_custom_help),
                    hidden = true)
            } else rows
        if (page.items.isNotEmpty()) page.select(page.selected)
        (ui as GamepadOverlay).refresh()
    }

    private fun resolveState(): CheatPageState {
        val controller = ui as GamepadOverlay
        val groups = EmuHelpers.groupEntries(controller.host.cheats(), controller.host.chinese())
        if (groups.groups.isEmpty() && groups.versions.isNullOrEmpty()) return EmptyState
        val versions = groups.versions ?: return createState(groups.bannerName, groups.groups, path)
        if (path.isEmpty()) return VersionList(versions)
        // An out-of-range version index falls back to the version list; otherwise the rest of the
        // path is resolved inside that version. Example: path [1, 2] opens group 2 of version 1.
        val version = versions.getOrNull(path.first()) ?: return VersionList(versions)
        return createState(version.bannerName, version.groups, path.drop(1))
    }

    private fun formatCount(leaves: List<CheatLeaf>) =
        context.getString(R.string.cheat_count, leaves.count { it.enabled }, leaves.size)

    companion object {
        fun createState(bannerName: String?, groups: List<CheatGroupNode>, path: List<Int>): CheatPageState {
            // A single group opens straight to its cheats and ignores the path; otherwise the
            // first path index picks a group, and a missing or out-of-range index shows the group
            // set.
            if (groups.size == 1) return MenuSection(groups.first().title, bannerName, groups.first().leaves)
            val group = path.firstOrNull()?.let(groups::getOrNull) ?: return CheatGroupSet(bannerName, groups)
            return MenuSection(group.title, bannerName, group.leaves)
        }
    }
}
