/*
 * A two-mode menu page for importing cheats from a file. In mode 0 it browses folders, starting at
 * the host's ROM folder, with an "up" row above a folders-first listing. Confirming a folder moves
 * into it. Confirming a file reads and parses it, rejects duplicates, and pushes a mode 1 page
 * that previews every parsed cheat. On that page, confirming imports the accepted cheats through
 * the host and pops both pages. The fields mean different things in each mode, so every property
 * branches on mode before casting them.
 */
package app.cheats

import android.content.Context
import app.bridge.CheatUtils
import app.bridge.cheatKey
import app.parse.CheatParser
import app.parse.ImportPreview
import app.parse.ImportedCheat
import com.rallezo.app.R
import java.io.File
import java.io.FileInputStream

internal class CheatImportPage : MenuScreen {
    /**
     * 0 for the folder browser, 1 for the import preview; fixed per instance by the chosen
     * constructor.
     */
    private val mode: Int
    private val ownTitle: String
    /**
     * A caption String in mode 0 and an ImportPreview in mode 1; heading, helpText and hints cast
     * it to match the mode.
     */
    private val payload: Any
    private val list: ListScroller
    /**
     * In mode 1 this holds the page title text rather than a path, which is why title returns it
     * there.
     */
    private var currentDir = ""
    /**
     * In mode 0 these are the sorted Files, offset by one from the list rows because row 0 is
     * "up". In mode 1 they are only the non-rejected ImportedCheats, so their size is the import
     * count and they do not line up with rows.
     */
    private var entries: List<*> = emptyList<Any>()

    constructor(context: Context, ui: GamepadOverlay) : super(context, ui) {
        mode = 0
        // If this is empty, reloadEntries lists only the up row, and confirming it plays the deny
        // cue.
        currentDir = (ui as GamepadOverlay).host.romFolder()
        ownTitle = text(R.string.cheat_import)
        payload = text(R.string.cheat_files_caption)
        list = ListScroller(false, emptyList())
        reloadEntries()
    }

    constructor(context: Context, ui: GamepadOverlay, fileName: String, preview: ImportPreview) : super(context, ui) {
        mode = 1
        payload = preview
        currentDir = text(R.string.cheat_import_title)
        ownTitle = fileName
        list = ListScroller(false, emptyList())
        // Rejected cheats still get rows below, but they are kept out of entries so they are never
        // imported.
        entries = preview.entries.filterNot { it.rejected }
        val rows = preview.entries.map { imported ->
            if (imported.rejected) {
                CheatRow(
                    CheatUtils.displayName(context, imported.description),
                    null,
                    listOf(text(R.string.cheat_reject)),
                    null,
                    false,
                    true,
                    false,
                    when (imported.reason) {
                        "这一份里已经有" -> context.getString(R.string.cheat_reason_already)
                        "ROM 补丁类", "ROM 补丁类，不收" -> context.getString(R.string.cheat_reason_rom)
                        else -> context.getString(R.string.cheat_reason_bad)
                    },
                    true,
                    false,
                    emptyList()
                )
            } else {
                CheatRow(
                    CheatUtils.displayName(context, imported.description),
                    context.getString(R.string.cheat_lines, imported.lineCount),
                    emptyList(),
                    null,
                    false,
                    false,
                    false,
                    "",
                    true,
                    false,
                    emptyList()
                )
            }
        }
        list.items = rows
        if (list.items.isNotEmpty()) list.selected = 0
    }

    /**
     * In mode 0 the title is the import label, the heading is the caption and the subtitle is the
     * current path. In mode 1 the title is the stored title text and the heading is the file name.
     */
    override val title: String get() = if (mode == 0) ownTitle else currentDir
    override val heading: String get() = if (mode == 0) payload as String else ownTitle
    override val page: ListScroller get() = list
    override val subtitle: String? get() = if (mode == 0) currentDir else super.subtitle

    override val helpText: String get() = when {
        mode != 1 -> super.helpText
        (payload as ImportPreview).fileError != null -> text(R.string.cheat_file_unknown)
        else -> super.helpText
    }

    override fun onConfirm() {
        val menu = ui as GamepadOverlay
        if (mode == 0) {
            val index = list.selected
            // Row 0 is the up row; File.parent is null at the filesystem root, which gives the
            // deny cue instead of navigation.
            if (index == 0) {
                val parent = if (currentDir.isEmpty()) null else File(currentDir).parent
                if (parent == null) menu.cue(Cue.DENY) else { currentDir = parent; reloadEntries() }
                return
            }
            // Subtracting 1 skips the up row; getOrNull guards a selection past the end, and a
            // null result returns quietly.
            val file = entries.getOrNull(index - 1) as File? ?: return
            if (file.isDirectory) {
                currentDir = file.absolutePath
                reloadEntries()
                return
            }
            // The inner catches turn read or parse failures into an unreadable-file preview,
            // including OutOfMemoryError and StackOverflowError, which catching Exception alone
            // would miss. The outer catch covers the stream failing to open and builds a preview
            // with a fixed fileError.
            val preview = try {
                FileInputStream(file).use { input ->
                    try {
                        // The read is capped at 1 shl 20 = 1,048,576.
                        CheatParser.parseSafely(CheatUtils.readLimited(input, 1 shl 20))
                    } catch (e: Exception) {
                        CheatParser.unreadableFile()
                    } catch (e: OutOfMemoryError) {
                        CheatParser.unreadableFile()
                    } catch (e: StackOverflowError) {
                        CheatParser.unreadableFile()
                    }
                }
            } catch (e: Exception) {
                ImportPreview("看不懂这个文件", emptyList())
            }
            // A preview that already carries a fileError skips the duplicate check.
            val result = if (preview.fileError != null) preview else {
                // Keys of the cheats the host already has; cheats whose cheatKey is null are
                // dropped from this set.
                val owned = menu.host.customCheats().mapNotNull { CheatUtils.cheatKey(it.name, it.original) }.toSet()
                // Reject cheats already in the custom list or repeated earlier in this file.
                val seen = HashSet(owned)
                // A cheat with a null key is never marked duplicate, and already-rejected cheats
                // are not added to seen. For example, if the file holds A, B, A and A is not
                // owned, only the second A is rejected; if A is owned, both are.
                val checked = preview.entries.map { cheat ->
                    if (!cheat.rejected) {
                        val key = CheatUtils.cheatKey(cheat.description, cheat.originalText)
                        if (key != null && !seen.add(key)) {
                            return@map ImportedCheat(
                                cheat.description,
                                cheat.groupName,
                                cheat.originalText,
                                cheat.lineCount,
                                true,
                                "这一份里已经有",
                                cheat.codebreaker
                            )
                        }
                    }
                    cheat
                }
                ImportPreview(preview.fileError, checked)
            }
            // The browser stays on the stack under the preview page, which is why a successful
            // import pops twice.
            menu.pushPage(CheatImportPage(context, ui, file.name, result))
            return
        }
        val picked = entries
        // An empty accepted list or a false return from the host gives the deny cue and leaves the
        // preview open.
        if (picked.isNotEmpty() && menu.host.importCustomCheats(picked.filterIsInstance<ImportedCheat>())) {
            menu.cue(Cue.CONFIRM)
            // The first pop closes the preview and the second closes the browser.
            menu.popPage()
            menu.popPage()
        } else {
            menu.cue(Cue.DENY)
        }
    }

    private fun reloadEntries() {
        val dir = File(currentDir)
        // Folders first, then by name.
        entries = if (currentDir.isEmpty() || !dir.isDirectory) emptyList()
        else dir.listFiles().orEmpty().sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase() }))
        // The up row is always prepended, so row indices are entries indices plus one.
        list.items = listOf(CheatRow(text(R.string.cheat_up), null, emptyList(), null, false, false, true, "", false, false, emptyList())) +
            entries.map {
                val file = it as File
                CheatRow(file.name, null, emptyList(), null, false, false, file.isDirectory, "", true, false, emptyList())
            }
        if (list.items.isNotEmpty()) list.selected = 0
        (ui as GamepadOverlay).refreshLayout()
    }

    /**
     * Mode 0 uses the standard browse hints.
     */
    override val hints: List<MenuHint> get() = if (mode == 0) {
        listOfNotNull(
            selectHint(),
            okHint(),
            if (hasMorePages()) pageHint() else null,
            backHint()
        )
    } else {
        val cancel = MenuHint("B", text(R.string.menu_cancel))
        // The A hint, showing the accepted count, appears only when the file parsed and at least
        // one cheat survived; otherwise only cancel is offered. The select hint appears only with
        // more than one row.
        if ((payload as ImportPreview).fileError == null && entries.isNotEmpty()) {
            listOfNotNull(
                if (list.items.size > 1) selectHint() else null,
                MenuHint("A", context.getString(R.string.cheat_import_do, entries.size)),
                if (hasMorePages()) pageHint() else null,
                cancel
            )
        } else {
            listOfNotNull(
                if (list.items.size > 1) selectHint() else null,
                cancel
            )
        }
    }
}
