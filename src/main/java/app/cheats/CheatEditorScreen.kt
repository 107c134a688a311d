/*
 * Presents a four-row gamepad menu for one custom cheat held in a CheatEditState: name, code
 * lines, save and delete, indexed 0 to 3 in that order in both refreshRows and onConfirm. The name
 * row hands off to the host's name editor, and the codes row pushes CheatCodeScreen on the same
 * state object, so edits made there appear when this page refreshes. Saving parses the body, picks
 * either the trimmed body or the converted codebreaker text, and skips the write when an existing
 * cheat is unchanged. Leaving with unsaved changes, whether by back or by drag, first goes through
 * a confirmation dialog.
 */
package app.cheats

import android.content.Context
import app.bridge.CheatUtils
import app.bridge.formatSummary
import app.bridge.analyzeCodes
import app.bridge.parseEditForm
import app.lorbetix.EmuHelpers
import com.rallezo.app.R

/** Edit or create one local Custom Cheat: name, code lines, save, delete. */
internal class CheatEditorScreen(context: Context, ui: GamepadOverlay, initial: CheatEditState) :
    MenuScreen(context, ui) {

    val cheat = initial
    /**
     * Set while the host's name editor is open so that the name row shows an empty value; the
     * editor's callback clears it again.
     */
    var nameEdited = false

    override val page = ListScroller(false, emptyList())

    /**
     * A null id means the cheat has never been saved, which also dims the delete row and makes
     * delete refuse.
     */
    override val heading get() = if (cheat.id == null) "NEW CHEAT" else "EDIT"
    override val title get() = cheat.name.ifBlank { text(R.string.cheat_name) }

    init {
        refreshRows()
    }

    override val helpText: String get() {
        // Help is chosen in this order: the parse problem when the body still matches the tag and
        // cannot be saved; the conversion note when the body matches the tag and the parsed form
        // both saves and explains a conversion; the default help when analysis finds codebreaker
        // text or no lines; otherwise the analysis problem summary.
        val form = CheatUtils.parseEditForm(cheat.body)
        if (CheatUtils.normalizeForCompare(cheat.body) ==
            CheatUtils.normalizeForCompare(cheat.tag) &&
            !form.canSave && form.lines.isNotEmpty()) {
            return CheatUtils.formatSummary(context, form.problem)
        }
        val result = CheatUtils.analyzeCodes(cheat.body)
        if (result.codebreaker != null || result.lines.isEmpty()) {
            if (CheatUtils.normalizeForCompare(cheat.body) ==
                CheatUtils.normalizeForCompare(cheat.tag) &&
                form.canSave && form.explainConversion
            ) {
                return text(R.string.cheat_converted)
            }
            return super.helpText
        }
        return CheatUtils.formatSummary(context, result.problem)
    }

    override val hints get() = hintsOf(selectHint(), okHint(), backHint())

    override fun onConfirm() {
        val view = ui as GamepadOverlay
        when (page.selected) {
            0 -> {
                nameEdited = true
                refreshRows()
                // A null name from the callback leaves the current name as it was, but in either
                // case the flag is cleared and the rows are redrawn.
                view.host.editCustomName(cheat.name) { newName ->
                    nameEdited = false
                    if (newName != null) cheat.name = newName
                    refreshRows()
                }
            }
            1 -> view.pushPage(CheatCodeScreen(context, ui, cheat))
            2 -> {
                val draft = CheatUtils.parseEditForm(cheat.body)
                // Same code lines as the parsed form: save the form's text; otherwise
                // fall back to the converted codebreaker text.
                val sameCodes =
                    EmuHelpers.splitLines(cheat.body).joinToString("\n", transform = CheatUtils::normalizeBody) ==
                        EmuHelpers.splitLines(draft.text).joinToString("\n", transform = CheatUtils::normalizeBody)
                // If the body's normalized lines differ from the parsed form's text, the
                // codebreaker conversion is saved with each '+' turned into a line break. A null
                // result, from an unsavable form or a missing conversion, plays the deny cue and
                // writes nothing.
                val text = when {
                    sameCodes ->
                        if (draft.canSave) cheat.body.trim() else null
                    else -> CheatUtils.analyzeCodes(cheat.body).codebreaker?.replace('+', '\n')
                }
                if (text == null) view.cue2(Cue.DENY)
                else {
                    val cheatName = cheat.name.trim()
                    val diskName = cheat.id
                    // An existing cheat whose trimmed name and chosen text both equal the
                    // originals closes the page without a write, so no confirm cue plays.
                    val unchanged = diskName != null &&
                        cheatName == cheat.originalName.trim() &&
                        text == cheat.originalBody.trim()
                    if (unchanged) view.popPage()
                    else if (view.host.saveCustomCheat(diskName, cheatName, text) != null) view.apply {
                        cue2(Cue.CONFIRM)
                        popPage()
                    } else view.cue2(Cue.DENY)
                }
            }
            // Delete acts only on a saved cheat; the dialog's action removes it by id and then
            // closes this page.
            3 -> cheat.id?.let { id ->
                view.showDialog(
                    title = context.getString(R.string.ask_delete_title, cheat.name.ifBlank { text(R.string.cheat_name) }),
                    lines = listOf(text(R.string.ask_lost)),
                    confirm = text(R.string.menu_delete), destructive = false,
                ) {
                    view.host.deleteCustomCheat(id)
                    view.popPage()
                }
            } ?: view.cue2(Cue.DENY)
        }
    }

    override fun onRefresh() = refreshRows()

    override fun onBack(): Boolean {
        val view = ui as GamepadOverlay
        // Back is always consumed. With no changes the page closes at once; otherwise it closes
        // only if the dialog is confirmed.
        if (!cheat.hasChanged()) { view.popPage(); return true }
        view.showDialog(
            title = text(R.string.cheat_unsaved_title),
            lines = listOf(text(R.string.cheat_unsaved)),
            confirm = text(R.string.cheat_leave), destructive = false,
        ) { view.popPage() }
        return true
    }

    override fun onDrag(target: MenuAction): Boolean {
        // Returning false when nothing changed lets the caller carry out the drag itself. With
        // changes, navigation to the target waits for the dialog and runs after this page is
        // popped.
        if (!cheat.hasChanged()) return false
        val view = ui as GamepadOverlay
        view.showDialog(
            title = text(R.string.cheat_unsaved_title),
            lines = listOf(text(R.string.cheat_unsaved)),
            confirm = text(R.string.cheat_leave), destructive = false,
        ) { view.popPage(); view.navigate(target) }
        return true
    }

    // The names SessionTask kind 15 uses: the edited cheat and the row refresh.
    val session: CheatEditState get() = cheat

    fun refreshEntries() = refreshRows()

    fun refreshRows() {
        // Only non-blank lines are counted, so a body "A\n\nB" shows two lines.
        val count = cheat.body.split('\n').count { it.isNotBlank() }
        // True when the body holds no code; in that case the save row carries the no-code help.
        val name = cheat.body.isBlank()
        page.items = listOf(
            CheatRow(
                title = text(R.string.cheat_name),
                valueText = if (nameEdited) "" else cheat.name.ifEmpty { " " },
                hidden = false, dimmed = false, highlighted = true,
                help = text(R.string.cheat_name_help),
            ),
            CheatRow(
                title = text(R.string.cheat_codes),
                valueText = context.getString(R.string.cheat_lines, count),
                help = text(R.string.cheat_code_help),
            ),
            CheatRow(
                title = text(R.string.cheat_save),
                help = if (name) text(R.string.cheat_no_code) else "",
                hidden = false, dimmed = false, bold = true,
            ),
            CheatRow(
                title = text(R.string.menu_delete),
                dimmed = cheat.id == null,
                hidden = false, bold = true,
            ),
        )
        // The list is replaced wholesale, so the previous index is selected again against the new
        // rows before the overlay redraws.
        if (page.items.isNotEmpty()) page.select(page.selected)
        (ui as GamepadOverlay).invalidate()
    }
}
