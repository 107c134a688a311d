/*
 * Turns the one-argument callbacks the library, cheat and sync screens pass around into branches
 * of a single function object. The branch is chosen by the index it was built with, and the
 * captured object is cast to the type that branch expects. Some branches copy a row's fields into
 * ContentValues or a statement binder for SQLite. Others check a file or zip entry, format a key
 * label, compare service names, or update shared session or store state under that object's own
 * lock. Each branch casts without checking, so a mismatched index, argument or captured value
 * fails with ClassCastException.
 */
package app.bridge

import android.content.ContentValues
import android.database.Cursor
import android.net.nsd.NsdServiceInfo
import android.os.SystemClock
import android.view.KeyEvent
import app.lorbetix.CustomCheat
import app.lorbetix.CustomChange
import app.lorbetix.KeyBinding
import app.cheats.Cue
import app.cheats.CheatEditorScreen
import app.cheats.GamepadOverlay
import app.cheats.KeyRow
import app.cheats.KeymapScreen
import app.cheats.MenuScreen
import app.cheats.SaveSlotPresenter
import app.library.CustomCheatRow
import app.library.DisplayNames
import app.library.LanServiceDiscovery
import app.library.LockKind
import app.library.NewFileLocation
import app.library.OpState
import app.library.PackedFile
import app.library.PairingSession
import app.bridge.CommandTask as HintItem
import app.library.PlaySessionRow
import app.library.ItemStatus
import app.library.ScanCounters
import app.library.ScanProgress
import app.library.SaveFiles
import app.library.SaveSyncManager
import app.library.SeenFilenameRow
import app.library.SqliteHelpers
import app.library.StatementBinder
import app.library.SyncConnection
import app.library.SyncLanPacket
import app.library.SyncLanUnitResult
import app.library.SyncPhase
import app.library.SyncUnit2
import app.library.SyncUtils
import app.library.VideoPackStore
import app.library.VideoProgress
import app.library.VideoResult
import app.library.VideoSnapshot
import app.library.WebDavClient
import com.rallezo.app.R
import org.json.JSONObject
import java.io.File
import java.util.zip.ZipFile
import app.library.decodeSyncPacket

/**
 * A two-field callback: caseIndex picks a branch in invoke and captured is the state that branch
 * reads or changes.
 */
class DispatchFunction2(
    val caseIndex: Int,
    val captured: Any?
) : (Any?) -> Any? {
    /**
     * Returns Unit for branches that only cause side effects; other branches return a Boolean, a
     * String, a Float, bytes or a decoded value.
     */
    override fun invoke(p1: Any?): Any? =
        when (caseIndex) {
            // Stores the newest scan progress under the session lock on every call, but notifies
            // at most once per 180 ms of elapsedRealtime. For example, with stamp 1000, a call at
            // 1150 only stores; a call at 1180 also notifies and moves stamp to 1180.
            0 -> {
                val newProgress = p1 as ScanProgress
                val session = captured as FolderSession
                synchronized(session.stateLock) { session.progress = newProgress }
                val now = SystemClock.elapsedRealtime()
                if (now - session.stamp >= 180L) {
                    session.stamp = now
                    session.notifier("scan_changed")
                }
                Unit
            }
            1 -> {
                val snapshot = p1 as VideoSnapshot
                // The captured callback is called with the snapshot's revision number.
                val cancelMarker = captured as HintItem
                cancelMarker(snapshot.revision)
                Unit
            }
            // True only when the cheat's path is "u/" followed by the change's key; key "abc"
            // matches path "u/abc".
            2 -> (p1 as CustomCheat).path == "u/${(captured as CustomChange).key}"
            3 -> {
                val css = p1 as String
                val screenRef = captured as CheatEditorScreen
                screenRef.nameEdited = false
                screenRef.cheat.config = css
                // Clears the name-edited flag and stores the new text before the rows are rebuilt,
                // so the rebuilt rows show the new text; the branch returns whatever refreshRows
                // returns.
                screenRef.refreshRows()
            }
            4 -> {
                val binding = p1 as KeyBinding
                (captured as MenuScreen).run {
                    // Face buttons, d-pad, shoulders, triggers, start and select get a localized
                    // label; any other key code is shown as its number.
                    val btnLabel = when (binding.keyCode) {
                        KeyEvent.KEYCODE_BUTTON_Y -> context.getString(R.string.pad_y)
                        KeyEvent.KEYCODE_BUTTON_B -> context.getString(R.string.pad_b)
                        KeyEvent.KEYCODE_BUTTON_A -> context.getString(R.string.pad_a)
                        KeyEvent.KEYCODE_BUTTON_X -> context.getString(R.string.pad_x)
                        KeyEvent.KEYCODE_DPAD_UP -> context.getString(R.string.pad_up)
                        KeyEvent.KEYCODE_DPAD_DOWN -> context.getString(R.string.pad_down)
                        KeyEvent.KEYCODE_DPAD_LEFT -> context.getString(R.string.pad_left)
                        KeyEvent.KEYCODE_DPAD_RIGHT -> context.getString(R.string.pad_right)
                        KeyEvent.KEYCODE_BUTTON_L1 -> context.getString(R.string.pad_lb)
                        KeyEvent.KEYCODE_BUTTON_R1 -> context.getString(R.string.pad_rb)
                        KeyEvent.KEYCODE_BUTTON_L2 -> context.getString(R.string.pad_lt)
                        KeyEvent.KEYCODE_BUTTON_R2 -> context.getString(R.string.pad_rt)
                        KeyEvent.KEYCODE_BUTTON_START -> context.getString(R.string.pad_start)
                        KeyEvent.KEYCODE_BUTTON_SELECT -> context.getString(R.string.pad_select)
                        else -> "${binding.keyCode}"
                    }
                    // A binding held together with select is wrapped in the combo format string
                    // around the same label.
                    if (binding.withSelect) context.getString(R.string.key_select_combo, btnLabel) else btnLabel
                }
            }
            // Highlight strength that fades linearly from 1 to 0 over 0.16 units after the key's
            // last press. Pressed 0.08 ago gives 1 - 0.5 = 0.5. A key with no recorded press uses
            // -10, so for any non-negative now the value is clamped to 0.
            5 -> {
                val key = p1 as String
                val overlay = captured as GamepadOverlay
                val now = overlay.now
                val last = overlay.pressTimes[key] ?: -10f
                AppHelpers.clampFloat(1f - (now - last) / 0.16f, 0f, 1f)
            }
            6 -> KeymapScreen.joinedLabel(p1 as KeyRow)
            7 -> CandidateGroup.findByName((captured as KeymapScreen).group, p1 as String)
            // On a successful write, plays the confirm cue, clears the rejected mark for this slot
            // kind, shows a saved toast with the slot label and leaves the page. A failed write
            // only plays the deny cue and stays on the page.
            8 -> {
                val written = p1 as Boolean
                val presenter = captured as SaveSlotPresenter
                if (written) {
                    (presenter.ui as GamepadOverlay).cue2(Cue.CONFIRM)
                    val ui = presenter.ui as GamepadOverlay
                    ui.host.clearRejected(presenter.kind)
                    ui.showToast(presenter.context.getString(R.string.status_saved, presenter.label))
                    ui.popPage()
                } else {
                    (presenter.ui as GamepadOverlay).cue2(Cue.DENY)
                }
            }
            // Accepts a cursor row only if column 0 equals the fixed tag, column 1 is exactly 1
            // and column 2 equals the client's save endpoint. The first mismatch returns false.
            9 -> {
                val client = captured as WebDavClient
                val endpoint = client.save
                val cursor = p1 as Cursor
                when {
                    cursor.getString(0) != "influence-v1" -> false
                    cursor.getInt(1) != 1 -> false
                    cursor.getString(2) != endpoint -> false
                    else -> true
                }
            }
            10 -> {
                val bind = captured as CustomCheatRow
                val values = p1 as ContentValues
                values.put("cheat_id", bind.cheatId)
                values.put("rom_file_id", bind.romFileId)
                values.put("group_name", bind.groupName)
                values.put("description", bind.description)
                values.put("original_text", bind.originalText)
                values.put("sort_order", bind.sortOrder)
                // SQLite has no boolean type here, so enabled is stored as 1 or 0.
                values.put("enabled", if (bind.enabled) 1 else 0)
                values.put("modified_at", bind.modifiedAt)
            }
            11 -> {
                val binder = p1 as StatementBinder
                val captures = captured as SeenFilenameRow
                // Binds the file id and then the name, in that order, to match the statement's
                // placeholders.
                binder.bindLong(captures.romFileId)
                binder.bindString(captures.fileName)
            }
            12 -> {
                val values = p1 as ContentValues
                val bindings = captured as NewFileLocation
                values.put("rom_folder_id", bindings.romFolderId)
                values.put("document_uri", bindings.documentUri)
                values.put("member_path", bindings.memberPath)
                values.put("file_name", bindings.fileName)
                values.put("size", bindings.size)
                values.put("modified_at", bindings.modifiedAt)
                values.put("status", bindings.status)
                values.put("last_seen_at", bindings.lastSeenAt)
                values.put(
                    "archive_member_rules_version",
                    bindings.archiveMemberRulesVersion
                )

                // A null rom file id or empty reason is put as an explicit NULL, so the column is
                // still written rather than left out.
                val rm = bindings.romFileId
                if (rm == null) {
                    values.putNull("rom_file_id")
                } else {
                    values.put("rom_file_id", rm)
                }

                val emptyReason = bindings.emptyReason
                if (emptyReason == null) {
                    values.putNull("empty_reason")
                } else {
                    values.put("empty_reason", emptyReason)
                }
            }
            13 -> {
                val relative = p1 as String
                val root = captured as File
                // Comparing canonical paths resolves ".." and links first, so a relative path like
                // "../x" that ends outside the root is rejected.
                val target = File(root, relative)
                // 只接受根目录内、不超过 32 MiB 的普通文件
                target.canonicalFile.toPath().startsWith(root.canonicalFile.toPath()) &&
                    target.isFile && target.length() <= 33554432L
            }
            14 -> {
                val relative = p1 as String
                val entry = (captured as ZipFile).getEntry(relative)
                // 大小未知（负数）或超过 32 MiB 的条目不接受
                if (entry != null && !entry.isDirectory) {
                    val size = entry.size
                    size in 0L..33554432L
                } else {
                    false
                }
            }
            15 -> {
                val values = p1 as ContentValues
                val bindings = captured as PlaySessionRow
                values.put("session_id", bindings.sessionId)
                val coreType = bindings.contentKind
                // Only the "cartridge" content kind keeps its SHA-1; every other kind stores NULL
                // there.
                val isCartridge = coreType == "cartridge"
                val contentSha1 = bindings.sha1
                if (isCartridge) {
                    values.put("sha1", contentSha1)
                } else {
                    values.putNull("sha1")
                }
                val sz = bindings.size
                // 仅卡带内容记录 size；缺失时存 NULL。
                if (isCartridge) {
                    if (sz == null) values.putNull("size") else values.put("size", sz)
                } else {
                    values.putNull("size")
                }
                values.put("source_device", bindings.sourceDevice)
                val launchType = bindings.launchKind
                values.put("launch_kind", launchType)
                val retroarchPackage = bindings.retroarchPackage
                if (retroarchPackage == null) {
                    values.putNull("retroarch_package")
                } else {
                    values.put("retroarch_package", retroarchPackage)
                }

                val coreHint = bindings.core
                if (coreHint == null) {
                    values.putNull("core")
                } else {
                    values.put("core", coreHint)
                }

                values.put("started_at", bindings.startedAt)
                val duration = bindings.playDurationMs
                if (duration == null) {
                    values.putNull("play_duration_ms")
                } else {
                    values.put("play_duration_ms", duration)
                }

                values.put("settled", if (bindings.settled) 1 else 0)
                val endSignal = bindings.endMethod
                if (endSignal == null) {
                    values.putNull("end_method")
                } else {
                    values.put("end_method", endSignal)
                }

                values.put("content_kind", coreType)
                // 未提供内容键时，卡带记录按 SHA-1 与大小生成内容键。
                var contentKey = bindings.contentKey
                // A 20-byte sha1 is the length of a full SHA-1 digest; shorter or longer arrays
                // and non-cartridge rows never get a generated key.
                val notEmpty = isCartridge && contentSha1.size == 20
                if (contentKey == null && notEmpty) {
                    contentKey = SyncUtils.buildCartridgeKey(contentSha1, sz)
                }

                if (contentKey == null) {
                    values.putNull("content_key")
                } else {
                    values.put("content_key", contentKey)
                }

                val builtinCore = bindings.builtinCore
                if (builtinCore == null) {
                    values.putNull("builtin_core")
                } else {
                    values.put("builtin_core", builtinCore)
                }

                // 未提供启动后端时按启动方式回填。
                val backend = bindings.launchBackend
                    ?: if (launchType == "外部") "retroarch" else "builtin_libretro"
                // The launch_kind value "外部" maps to "retroarch" and any other value maps to
                // "builtin_libretro", but only when launchBackend is null.
                values.put("launch_backend", backend)
            }
            16 -> {
                // Passes the names to pick in the order zh, en, base. Missing zh or en names
                // become empty strings, and the base name is read with getStringOrThrow.
                val cursor = p1 as Cursor
                (captured as DisplayNames).pick(
                    arrayOf(
                        SqliteHelpers.getNullableString(cursor, "display_name_zh") ?: "",
                        SqliteHelpers.getNullableString(cursor, "display_name_en") ?: "",
                        SqliteHelpers.getStringOrThrow(cursor, "display_name"),
                    ),
                )
            }
            // Reads the whole file named by the argument, relative to the manager's device
            // directory.
            17 -> SaveFiles.readAllBytes(File((captured as SaveSyncManager).deviceDir(), p1 as String))
            // Returns null when the name is not in the map or its value is null.
            18 -> ((captured as Map<*, *>)[p1 as String] as PackedFile?)?.bytes
            // Enum valueOf throws IllegalArgumentException when the "unit" text names no SyncUnit2
            // constant.
            19 -> SyncUnit2.valueOf((captured as JSONObject).getJSONObject(p1 as String).getString("unit"))
            // Adds each LockKind's count into the slot at that kind's ordinal. The array must have
            // at least as many elements as there are LockKind entries, and null counters make this
            // branch do nothing.
            20 -> {
                val values = p1 as LongArray
                val counts = captured as ScanCounters?
                if (counts != null) {
                    LockKind.entries.forEach { kind ->
                        counts.cheatCounts[kind.ordinal] += values[kind.ordinal]
                    }
                }
                Unit
            }
            // Matches two discovered services by name alone; host and port are not compared.
            21 -> (p1 as NsdServiceInfo).serviceName == (captured as NsdServiceInfo).serviceName
            22 -> {
                val own = captured as LanServiceDiscovery
                own.isOwnService((p1 as NsdServiceInfo).serviceName)
            }
            // Sends one request frame and reads the reply. The plan confirmation is checked before
            // writing and again after, so a confirmation lost while the frame was sent stops the
            // exchange before it waits for a reply.
            23 -> {
                val request = p1 as SyncLanPacket
                val payload = request.toBytes()
                val connection = captured as SyncConnection
                if (!connection.isPlanConfirmed()) {
                    throw IllegalStateException("both devices must confirm the same plan")
                }
                connection.writeFrame(payload, 4)
                if (!connection.isPlanConfirmed()) {
                    throw IllegalStateException("both devices must confirm the same plan")
                }
                decodeSyncPacket(connection.readFrame(4, 33619968))
            }
            // Records every unit result by id, so a repeated id replaces the earlier result. Only
            // results whose local status is COMMITTED go into completedItems. A new state is
            // published from all results only while the session is open and in the TRANSFERRING
            // phase.
            24 -> {
                val session = captured as PairingSession
                val result = p1 as SyncLanUnitResult
                synchronized(session.lock) {
                    session.resolutions[result.id] = result
                    if (result.local == ItemStatus.COMMITTED) session.completedItems[result.id] = result
                    if (!session.closed && session.state.phase == SyncPhase.TRANSFERRING) {
                        val outcomes = session.resolutions.values.toList()
                        session.publishState(session.withDiff(session.state, outcomes))
                    }
                }
                Unit
            }
            25 -> {
                // Under the store lock, marks the task as committing and notifies listeners before
                // the pointer is cleared and an empty generation is installed. Once these calls
                // return, the removal is reported as successful.
                val store = captured as VideoPackStore
                val taskId = p1 as String
                synchronized(store.lock) {
                    store.pendingOp = VideoProgress(taskId, OpState.COMMITTING, 0L, null)
                    store.notifyListeners()
                    store.commitPointer(taskId, null)
                    store.installGeneration(null, emptyMap())
                }
                VideoResult(taskId, "remove", true)
            }
            else -> if (p1 === captured) "(this Collection)" else p1?.toString() ?: "null"
        }
}

// A custom cheat's code text, under the name the editor's config callback writes it by.
private var app.cheats.CheatEditState.config: String
    get() = body
    set(value) { body = value }

// The key bindings the mapping screen shows, as kind 7's action lookup reads them.
private val KeymapScreen.group: List<app.lorbetix.KeyBinding> get() = keyMap.bindings
