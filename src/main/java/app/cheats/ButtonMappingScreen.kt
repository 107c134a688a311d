/*
 * Lets the user pick the key name bound to one keymap row. Each entry in the list names the other
 * rows that already use that key and tags the row's present key. Confirming rewrites the parent
 * screen's key map, saves it as the "keymap" setting, refreshes the parent's rows and closes this
 * screen.
 */
package app.cheats

import android.content.Context
import app.lorbetix.KeyBinding
import app.lorbetix.KeyMap
import app.bridge.CheatUtils
import com.rallezo.app.R

class ButtonMappingScreen(
    host: Context,
    ui: GamepadOverlay,
    val action: KeyRow,
    val keymap: KeymapScreen,
) : MenuScreen(host, ui) {
    override val title = text(R.string.key_pick)
    override val heading = "BUTTON MAPPING"
    /** 当前映射到该行的键名；列表以此为初始光标并标记“当前” */
    val current: String = keymap.mappedLabel(action)
    /**
     * Rows follow KeyMaps.keyNames one to one, so page.selected indexes straight into that list in
     * detail and onConfirm. If the present label is not in the list, indexOf returns -1 and the
     * cursor falls back to the first entry.
     */
    override val page: ListScroller = ListScroller(
        false,
        KeyMaps.keyNames.map { keyName ->
            val takenBy = if (keyName.isEmpty()) {
                emptyList()
            } else {
                KeyMaps.keyRows.filter {
                    it != action && keymap.mappedLabel(it) == keyName
                }
            }
            CheatRow(
                title = CheatUtils.displayName(host, keyName),
                valueText = takenBy
                    .takeIf { it.isNotEmpty() }
                    ?.let { another ->
                        host.getString(
                            R.string.key_also,
                            another.joinToString(text(R.string.list_sep)) { KeymapScreen.joinedLabel(it) },
                        )
                    },
                tags = if (keyName == current) listOf(text(R.string.slot_now)) else emptyList(),
                help = text(R.string.key_help_action),
            )
        },
    ).apply { selected = KeyMaps.keyNames.indexOf(current).coerceAtLeast(0) }

    override val hints
        get() = listOf(selectHint(), okHint(), backHint())

    override val detail
        get() = HintPanel(
            KeymapScreen.keyCodesOf(action),
            highlight = true,
            work = Pair(
                KeymapScreen.joinedLabel(action),
                CheatUtils.displayName(context, KeyMaps.keyNames[page.selected]),
            ),
        )

    override fun onConfirm() {
        val navigator = ui as GamepadOverlay
        navigator.cue(Cue.CONFIRM)
        val keyName = KeyMaps.keyNames[page.selected]
        // 去掉该行原有的绑定，再按所选键名重新绑定；空串表示解绑
        val binding = keyName.takeIf { it.isNotEmpty() }
        val kept = keymap.keyMap.bindings.filterNot {
            it.keyCode == action.code && it.withSelect == action.withSelect
        }
        // An empty name leaves the row with no binding; otherwise exactly one binding for this
        // code and select flag remains.
        keymap.keyMap = if (binding != null && binding.isNotEmpty()) {
            KeyMap(kept + KeyBinding(action.code, action.withSelect, binding))
        } else {
            KeyMap(kept)
        }
        val host = (keymap.ui as GamepadOverlay).host
        // This reads keymap.keyMap after the reassignment, so the new choice is in the saved
        // string. For example, code 96 with select bound to A gives 96+select=A, and unbound rows
        // are dropped.
        val entries = KeyMaps.keyRows.mapNotNull { row ->
            keymap.keyMap.labelFor(row.code, row.withSelect)?.let { bound ->
                (if (row.withSelect) "${row.code}+select" else row.code.toString()) + "=" + bound
            }
        }
        host.applySetting("keymap", entries.joinToString(","))
        keymap.refreshRows()
        navigator.popPage()
    }
}
