/*
 * Shows one of two gamepad menu lists chosen by the mode passed in: a read-only listing of hotkey
 * bindings, or the list of custom cheats followed by an add row and an import row. The constructor
 * fills the fields both modes share: the title, the subtitle and the ListScroller, plus the cheats
 * list, whose elements differ by mode. In hotkey mode, cheats holds one key-code list per row,
 * which the detail panel reads. In cheat mode, cheats holds the host's custom cheats. reloadCheats
 * rebuilds the rows from them after each toggle or refresh. The selected index decides which
 * action confirm, the special button and the hints take.
 */
package app.cheats

import android.content.Context
import android.view.KeyEvent
import com.rallezo.app.R
import app.bridge.CheatUtils
import app.bridge.parseCode
import app.bridge.codeError
import app.bridge.AppHelpers.findMatchingEntries
import app.lorbetix.ConfigLayer
import app.lorbetix.KeyMap

/**
 * The mode is expected to be MODE_CHEATS or MODE_HOTKEYS.
 */
class CheatScreen(context: Context, ui: GamepadOverlay, private val mode: Int) :
    MenuScreen(context, ui) {

    override val title: String
    override val subtitle: String
    private val listState: ListScroller
    /**
     * In hotkey mode this holds List<Int> key codes, one per row. In cheat mode it holds
     * CustomCheatFace objects. Each reader casts to the type its mode implies.
     */
    private var cheats: List<Any> = emptyList()

    init {
        if (mode == MODE_HOTKEYS) {
            title = text(R.string.menu_hotkeys)
            subtitle = "CONTROLS"
            val layer = (ui as GamepadOverlay).host.layer()
            // A keymap that fails to parse falls back to an empty KeyMap, so every action then
            // shows as unbound.
            val binds = CheatUtils.parseKeyMap(
                layer.read("keymap"),
            ) ?: KeyMap(emptyList())
            val factory =
                CheatUtils.parseKeyMap(
                    ConfigLayer.defaultValue("keymap", layer.base),
                )
                    ?: KeyMap(emptyList())
            // A row can be tagged as customised only when the keymap setting is overridden at all.
            val custom = layer.isOverridden("keymap")
            // Blank action names are dropped, so each row of entries lines up with one KeyMaps
            // name that is not empty.
            val entries = KeyMaps.keyNames.filter { !it.isEmpty() }.map { action ->
                val mine = binds.findMatchingEntries(action)
                val fact = factory.findMatchingEntries(action)
                HotkeyLine(
                    action,
                    mine.flatMap {
                        // A select-combo binding expands to SELECT followed by its key. For
                        // example, one combo plus one plain key gives three codes.
                        if (it.withSelect)
                            listOf(KeyEvent.KEYCODE_BUTTON_SELECT, it.keyCode)
                        else listOf(it.keyCode)
                    },
                    custom &&
                        (mine.size != fact.size ||
                            mine
                                .zip(fact)
                                .any {
                                    (a, b) ->
                                    a.keyCode != b.keyCode ||
                                        a.withSelect != b.withSelect
                                }),
                    mine,
                )
            }
            val rows = entries.map {
                CheatRow(
                    CheatUtils.actionName(context, it.action),
                    if (it.bindings.isEmpty()) {
                        text(R.string.key_none)
                    } else {
                        it.bindings.joinToString(text(R.string.list_sep)) { mapping ->
                            buildString {
                                if (mapping.withSelect) {
                                    append(KeyEvent.keyCodeToString(
                                        KeyEvent.KEYCODE_BUTTON_SELECT))
                                    append(" + ")
                                }
                                append(KeyEvent.keyCodeToString(mapping.keyCode))
                            }
                        }
                    },
                    tags = if (it.custom) listOf(text(R.string.tag_own)) else emptyList(),
                    dimmed = it.bindings.isEmpty(),
                    help =
                        text(
                            when (it.action) {
                                "rewind" -> R.string.hotkey_rewind_note
                                "fast_forward" -> R.string.hotkey_ff_note
                                else -> R.string.hotkey_select_note
                            },
                        ),
                )
            }
            // The final row, for opening the menu, has no binding entry behind it.
            listState =
                ListScroller(
                    false,
                    rows +
                        CheatRow(
                            text(R.string.hotkey_open_menu),
                            text(
                                R.string.hotkey_back,
                            ),
                            help = text( R.string.hotkey_menu_keys)),
                )
            // An empty list is added for that final row, so cheats has as many entries as
            // listState has rows.
            cheats = entries.map<HotkeyLine, List<Int>> { line -> line.codes } +
                listOf<List<Int>>(emptyList<Int>())
        } else {
            title = text(R.string.cheat_custom)
            subtitle = text(R.string.cheat_custom_caption)
            listState = ListScroller(false, emptyList<CheatRow>())
            // The list starts empty and reloadCheats fills it from the host.
            reloadCheats()
        }
    }

    override val heading: String get() = subtitle

    val titleText: String get() = title

    override val page: ListScroller get() = listState

    override val detail: HintPanel?
        get() {
            if (mode != MODE_HOTKEYS) return super.detail
            val key = listState.selected
            // An out-of-range selection gives an empty code list rather than failing.
            val codes = if (key in cheats.indices) (cheats[key] as List<Int>) else emptyList<Int>()
            return HintPanel(codes)
        }

    override fun onConfirm() {
        if (mode != MODE_CHEATS) {
            super.onConfirm()
            return
        }
        // The rows are the cheats, then add, then import. For example, with 3 cheats, index 3
        // gives 0 (add), index 4 gives 1 (import), and index 1 gives -2 (toggle cheat 1).
        val count = listState.selected - cheats.size
        when {
            count == 0 -> {
                // Names are trimmed before comparing, so a stored name with extra spaces still
                // counts as taken.
                val taken = cheats!!.map { (it as CustomCheatFace).name.trim() }.toSet()
                // The loop finds the lowest n whose formatted default name is free. For example,
                // if the names for 1 and 2 exist, the new cheat gets 3.
                var n = 1
                while (context.getString( R.string.cheat_new,
                        n,
                    ) in taken
                ) {
                    n++
                }
                (ui as GamepadOverlay).pushPage(
                    CheatEditorScreen(
                        context,
                        ui,
                        CheatEditState(
                            null,
                            context.getString( R.string.cheat_new,
                                n,
                            ),
                            "",
                            "",
                        ),
                    ),
                )
            }
            count == 1 -> (ui as GamepadOverlay).pushPage(CheatImportPage(context, ui))
            else -> {
                // The selection is looked up by its plain index, and a missing or non-cheat
                // element ends the method.
                val cheat = cheats!!.getOrNull(listState.selected) as CustomCheatFace? ?: return
                // A cheat whose code reports an error cannot be toggled.
                val readonly = CheatUtils.codeError(cheat.original) != null
                val gp = ui as GamepadOverlay
                // The toggle is also denied when the host returns false. Reloading happens only
                // after a successful change.
                if (readonly || !gp.host.setCustomEnabled(cheat.id, !cheat.enabled)) {
                    gp.cue2(Cue.DENY)
                } else {
                    gp.cue2(Cue.ADJUST)
                    gp.flashFocus(1)
                    reloadCheats()
                }
            }
        }
    }

    override fun onSpecial(index: Int): Boolean =
        if (mode != MODE_CHEATS) {
            super.onSpecial(index)
        } else if (index != 100) {
            false
        } else {
            // On the add or import rows, getOrNull finds nothing and the call returns false.
            val cheat = cheats!!.getOrNull(listState.selected) as CustomCheatFace?
            if (cheat == null) false
            else {
                (ui as GamepadOverlay).pushPage(
                    CheatEditorScreen(
                        context,
                        ui,
                        CheatEditState(
                            cheat.id,
                            cheat.name,
                            CheatUtils.parseCode(cheat.original).description,
                            cheat.original,
                        ),
                    ),
                )
                true
            }
        }

    override fun onRefresh() {
        // Hotkey mode keeps the rows built in the constructor.
        if (mode == MODE_CHEATS) reloadCheats()
    }

    private fun reloadCheats() {
        cheats = (ui as GamepadOverlay).host.customCheats()
        val footer = text( R.string.cheat_custom_help)
        listState.items =
            cheats
                .map {
                    // codeError decides the partial mark, the help text, the dimming and the
                    // checked state together, and checked requires enabled with no error.
                    it as CustomCheatFace
                    val note = CheatUtils.codeError(it.original)
                    CheatRow(
                        CheatUtils.displayName(context, it.name),
                        valueText =
                            text(
                                  if (note != null) R.string.cheat_partial_mark else if (it.enabled) R.string.set_on else R.string.set_off),
                        help = if (note != null) text(R.string.cheat_partial) else footer,
                        dimmed = note != null,
                        checked = it.enabled && note == null,
                    )
                } +
                CheatRow(text( R.string.cheat_add), help = footer, bold = true) +
                CheatRow(
                    text(
                        R.string.cheat_import,
                    ),
                    help = footer,
                    bold = true,
                )
        // The current index is applied again so the selection matches the new items.
        if (listState.items.isNotEmpty()) {
            listState.select(
                listState.selected,
            )
        }
        (ui as GamepadOverlay).requestFrame2()
    }

    override val hints: List<MenuHint>
        get() =
            if (mode != MODE_CHEATS) {
                hintsOf(
                    selectHint(),
                    if (hasMorePages()) pageHint() else null,
                    backHint(),
                )
            } else if (listState.selected >= cheats!!.size) {
                hintsOf(
                    selectHint(),
                    okHint(),
                    if (hasMorePages()) pageHint() else null,
                    backHint(),
                )
            } else {
                val readonly = CheatUtils.codeError(
                    (cheats!![listState.selected] as CustomCheatFace).original,
                ) != null
                hintsOf(
                    if (readonly) null else MenuHint("A", text( R.string.cheat_toggle)),
                    MenuHint("Y", text( R.string.cheat_edit)),
                    if (hasMorePages()) pageHint() else null,
                    backHint(),
                )
            }

    /**
     * The modes are identified by these two constant values.
     */
    companion object {
        const val MODE_CHEATS = 0
        const val MODE_HOTKEYS = 1

    }
}
