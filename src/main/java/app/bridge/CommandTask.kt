/*
 * Packs several unrelated callbacks into one Function1. The kind picks the branch, and the first,
 * second and third slots hold that branch's captured values, which are cast back on every call.
 * The branches cover these jobs: turning a changed button binding into a per-game override,
 * rendering a ROM folder row as JSON, queueing a lease task, reacting to a save-state load result,
 * recording an auto-backup failure, and checking a save restore plan. The secondary constructors
 * reorder their arguments into the slots, so each branch relies on being built with that exact
 * order. The private extensions at the end map the names these branches use onto the DAO and
 * manager members.
 */
package app.bridge

import app.capture.HistoryConfirmationException
import app.capture.HistoryRetention
import app.lorbetix.SaveSlot
import app.cheats.Cue
import app.cheats.GamepadOverlay
import app.cheats.HintPosition
import app.cheats.LoadResult
import app.cheats.SaveStatesScreen
import app.library.ButtonMapping
import app.library.LibraryDao
import app.library.LibraryDatabase
import app.library.SettingsDao
import app.library.LibrarySession
import app.library.RomFolderRow
import app.library.RomIds
import app.library.RomLibrary
import app.library.SaveSyncManager
import app.library.SyncSaveDocument
import app.library.SyncUtils
import com.rallezo.app.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import app.bridge.BackgroundTask2 as LeaseTask
import app.bridge.AppHelpers.quoteJson
import app.library.restorePlan
import app.library.targetsDigest

/** 按 kind 分派的多用途回调。 */
class CommandTask(val first: Any?, val second: Any?, val third: Any?, val kind: Int) : Function1<Any?, Any?> {
    /**
     * Kind 5 puts the save name in first and the manager in second, matching the casts in its
     * branch; the expected retention may be null.
     */
    internal constructor(exchange: SaveSyncManager, saveName: String, expected: HistoryRetention?) : this(saveName, exchange, expected, 5)

    /**
     * Kind 4 puts the session id first, the failure text second and the exception third, which is
     * not the order the arguments are passed in.
     */
    constructor(error: Exception, sessionId: String, failure: String) : this(sessionId, failure, error, 4)

    override fun invoke(p1: Any?): Any? = when (kind) {
    // Kind 0 does nothing unless both button names are known, the game id parses and the ROM file
    // is found; only then does it merge the new binding into the stored map and re-encode it.
    0 -> run {
        val library = p1 as RomLibrary
        val gameId = first as String
        val physical = second as String
        val virtualButton = third as String
        if (physical in ButtonMapping.BUTTON_NAMES && virtualButton in ButtonMapping.GBA_BUTTONS) {
            val rowId = RomIds.parseRomId(gameId)
            if (rowId != null && library.database.catalogCache.isGameInCatalog(rowId) != null) {
                val mapping = library.loadKeyMap(gameId).bindings.toMutableMap()
                mapping[physical] = virtualButton
                // Walking BUTTON_NAMES rather than the map keeps the preset in that list's order
                // and drops unbound, "none" or unknown entries. For example, a button "select+X"
                // bound to a name whose GBA key is K encodes as "<code of X>+select=K".
                val preset = ButtonMapping.BUTTON_NAMES.mapNotNull { button ->
                    val buttonName = mapping[button]
                    if (buttonName.isNullOrEmpty() || buttonName == "none") return@mapNotNull null
                    val gbaKey = ButtonMapping.GBA_BINDINGS[buttonName] ?: return@mapNotNull null
                    val combo = button.startsWith("select+")
                    val hardwareKey = ButtonMapping.KEY_CODES[if (combo) button.removePrefix("select+") else button] ?: return@mapNotNull null
                    if (combo) "$hardwareKey+select=$gbaKey" else "$hardwareKey=$gbaKey"
                }.joinToString(",")
                // An empty preset is not written, so removing every binding leaves the previously
                // stored override unchanged.
                if (preset.isNotBlank()) {
                    library.database.syncTracker.record(
                        rowId,
                        "按键映射表",
                        preset,
                    )
                }
            }
        }
    }
    // Kind 1 builds one folder's JSON object; file_count counts distinct document URIs among the
    // folder's locations, read while holding the folder lock.
    1 -> {
        val folder = first as FolderSession
        val entryFailures = second as Set<Long>
        val scopedSession = third as LibrarySession
        val row = p1 as RomFolderRow
        val catalogCount = synchronized(folder.lock) {
            scopedSession.storage.catalogHolder.listLocations(row.romFolderId).map {
                it.documentUri
            }.distinct().size
        }
        // Only the exact absent-medium status text becomes media_absent; every other status is
        // reported as ok.
        val accessKey = when (row.status) {
            "介质不在" -> "media_absent"
            else -> "ok"
        }
        buildString {
            append("{\"id\":")
            append("\"${row.romFolderId}\"")
            append(",\"name\":")
            append(quoteJson(row.displayName))
            append(",\"status\":")
            append("\"$accessKey\"")
            append(",\"file_count\":")
            append("$catalogCount")
            append(",\"last_scan\":")
            // last_scan is an empty string when no full scan is recorded; otherwise it is the
            // millis formatted as yyyy-MM-dd HH:mm in the default locale.
            append(
                quoteJson(
                    row.lastFullScanAt?.let { millis ->
                        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(millis.toLong()))
                    }.orEmpty(),
                ),
            )
            append(",\"read_error\":")
            // read_error is true only when this folder's id is in the set of entries that failed.
            append(row.romFolderId in entryFailures)
            append('}')
        }
    }
    // Kind 2 only checks that the argument is a Long, then hands a kind-3 lease task to the
    // holder's primary runner.
    2 -> run {
        p1 as Long
        val encrypted = first as LeaseHolder
        val reservation = third as Ref.LongRef
        val context = second as ClipJsonWriter
        encrypted.primaryRunner(LeaseTask(context, encrypted, reservation, 3))
        Unit
    }
    // Kind 3 has three outcomes. On success it shows the undo or slot hint for 1500 ms, clears
    // busy and closes the menu. On rejection it plays the deny cue, marks the slot, shows a toast,
    // runs the callback in third and reloads the slots. On failure it does nothing.
    3 -> {
        val result = p1 as LoadResult
        val automaticUndo = first as SaveSlot
        val callbacks = second as SaveStatesScreen
        when (result) {
            LoadResult.LOADED -> {
                val message = when (automaticUndo) {
                    SaveSlot.UNDO -> callbacks.getResString(R.string.hint_undone)
                    else -> callbacks.context.getString(R.string.hint_loaded, slotLabel(callbacks.context, automaticUndo))
                }
                (callbacks.ui as GamepadOverlay).host.hint(message, HintPosition.BOTTOM_START, 1500L)
                val overlay = callbacks.ui as GamepadOverlay
                overlay.busy = false
                overlay.host.closeMenu()
            }
            LoadResult.REJECTED -> {
                (callbacks.ui as GamepadOverlay).cue2(Cue.DENY)
                val overlay = callbacks.ui as GamepadOverlay
                overlay.host.markRejected(automaticUndo)
                overlay.showToast(callbacks.getResString(R.string.status_load_failed))
                (third as () -> Unit)()
                callbacks.reloadSlots()
            }
            LoadResult.FAILED -> Unit
        }
        Unit
    }
    // Kind 4 stores the exception message as the pending session's failure, or the exception's
    // simple class name when the message is null, then records the failure text as a global
    // setting.
    4 -> {
        val writer = p1 as LibraryDatabase
        val error = third as Exception
        writer.database.execSQL(
        "UPDATE auto_backup_pending SET failure = ? WHERE session_id = ?",
        arrayOf(error.message ?: error.javaClass.simpleName, first as String),
        )
        writer.syncTracker.recordGlobal("auto_backup_failure", second as String)
        Unit
    }
    // Kind 5 rebuilds the restore plan under a key made from the save name and a digest of the
    // targets, so different target maps give different keys.
    5 -> {
        val targets = p1 as Map<String, ByteArray?>
        val exchange = second as SaveSyncManager
        val saveName = first as String
        val digest = targetsDigest(targets)
        val syncKey = "sync-save:" + saveName + ":" + digest
        val plan = restorePlan(exchange.savesRoot, saveName, exchange.deviceId, syncKey, targets)
        val expected = third as HistoryRetention?
        plan.requireConfirmation(expected)
        // With a null expectation only requireConfirmation runs; a non-null one must also equal
        // the plan or the exception carries the plan back.
        if (expected != null && expected != plan) {
            throw HistoryConfirmationException(plan)
        }
        Unit
    }
    else -> {
        // Every other kind repeats kind 5, but takes the save name from the sync document in
        // second and the manager from first.
        val targets = p1 as Map<String, ByteArray?>
        val runtime = first as SaveSyncManager
        val document = second as SyncSaveDocument
        val digest = targetsDigest(targets)
        val saveName = document.saveBasename
        val syncKey = "sync-save:" + saveName + ":" + digest
        val plan = restorePlan(runtime.savesRoot, saveName, runtime.deviceId, syncKey, targets)
        val expected = third as HistoryRetention?
        plan.requireConfirmation(expected)
        if (expected != null && expected != plan) {
            throw HistoryConfirmationException(plan)
        }
        Unit
    }
}
}

// Library database helpers under the names these callbacks use.
private val LibraryDatabase.catalogHolder: LibraryDao get() = catalogCache

private fun LibraryDao.listLocations(romFolderId: Long) = listFolderLocations(romFolderId)

/** The ROM file when [romFileId] is a known cartridge ROM file, else null (as the default key map's reset checks). */
private fun LibraryDao.isGameInCatalog(romFileId: Long) = findCartridgeRomFile(romFileId)

/**
 * Per-ROM values go through putOverride, and global ones through putGlobalSetting below.
 */
private fun SettingsDao.record(romFileId: Long, key: String, value: String) = putOverride(romFileId, key, value)

private fun SettingsDao.recordGlobal(key: String, value: String) = putGlobalSetting(key, value)

// A save sync manager's saves root and device id (its storage and identity slots).
private val SaveSyncManager.savesRoot: java.io.File get() = storage as java.io.File

private val SaveSyncManager.deviceId: String get() = identity as String
