/*
 * The one-argument counterpart of the zero-argument dispatcher: invoke uses opcode to cast p1, and
 * usually the receiver, to the types that branch needs. Its actions include ending a play session,
 * reading a system property through a child process, forcing a file or directory to storage, and
 * turning a cursor row into a HallGameRow or a map. It also reads and deletes global settings and
 * encodes records for a sync socket. Opcodes with no branch of their own go to the else branch,
 * which decodes a byte array through StateContainer.
 */
package app.bridge

import android.database.Cursor
import android.system.Os
import android.system.OsConstants
import app.cheats.Cue
import app.library.CoverGlyph
import app.library.CursorJson
import app.library.HallGameRow
import app.library.InstallResult
import app.library.LanPeer
import app.library.ShowcaseRom as LibraryEntry
import app.library.Proto
import app.library.SaveRecord
import app.library.Duplicate as SessionRejected
import app.library.WrongOwner as SessionStarted
import app.library.SettingsDao as SettingsStore
import app.library.SqliteHelpers
import app.library.SyncFileUtils
import app.library.SyncSocket
import app.library.TitleSorter
import app.library.UpdateTask
import com.rallezo.bridge.BridgePlugin
import com.rallezo.emu.EmuActivity
import com.rallezo.state.StateContainer
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import kotlin.jvm.internal.FunctionReferenceImpl
import app.bridge.TaskRunner2 as LeaseRelease
import app.bridge.SessionTask as SessionLease

class OperationFunction1(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    val opcode: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = when (opcode) {
        0 -> {
            val command = p1 as SessionResult
            val handler = receiver as BridgePlugin
            // The lease wraps the plugin and the command and serves as the () -> Boolean that
            // guardedRun executes for this token and session.
            val lease = SessionLease(handler, 5, command)
            val origin = handler.sessionTokens
            // The not-found play result is queued on the host thread only when the owner changed
            // (settlePlay then reports nothing). The session is ended for any outcome except
            // rejection, and only when sessionId is not null.
            val outcome = origin.guardedRun(command.hostToken, command.sessionId, lease as () -> Boolean)
            val opened = outcome is SessionStarted
            if (opened) handler.runOnHostThread(LeaseRelease(handler, 2, command))
            // The opened flag tells endSession whether guardedRun returned SessionStarted.
            if (outcome !is SessionRejected) command.sessionId?.let { origin.endSession(it, opened) }
            Unit
        }
        1 -> {
            val n = p1 as String
            // The property name is passed as a single argument, so getprop receives it unchanged.
            val process = ProcessBuilder("/system/bin/getprop", n).start()
            try {
                // readText blocks until getprop closes its output. Trimming removes the trailing
                // newline, so a property with no value gives an empty string.
                BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8), 8192).use {
                    it.readText().trim()
                }
            } finally {
                // The child process is destroyed in finally, so it ends even when reading throws.
                process.destroy()
            }
        }
        2 -> {
            val entry = p1 as LibraryEntry
            JsonCodec.fileToJson(entry)
        }
        3 -> {
            val shim = p1 as Cue
            (receiver as EmuActivity).cue(shim)
            Unit
        }
        4 -> {
            val arg = p1 as InstallResult
            (receiver as UpdateTask).onInstallResult(arg)
            Unit
        }
        5 -> {
            val m = p1 as String
            (receiver as LanPeer).help(m)
            Unit
        }
        6 -> {
            val t = p1 as String
            (receiver as LanPeer).help(t)
            Unit
        }
        7 -> {
            val file = p1 as File
            // The file is opened read-only only to get a descriptor for fsync, which pushes its
            // written data to storage.
            val descriptor = Os.open(file.absolutePath, OsConstants.O_RDONLY, 0)
            try {
                Os.fsync(descriptor)
            } finally {
                // The close sits in finally, so the descriptor is released even when fsync throws
                // ErrnoException.
                Os.close(descriptor)
            }
            Unit
        }
        8 -> {
            val cursor = p1 as Cursor
            // The series and genre columns are read once here because several fields below derive
            // from them.
            val series = SqliteHelpers.getNullableString(cursor, "series_summary").orEmpty()
            val genre = SqliteHelpers.getNullableString(cursor, "primary_genre").orEmpty()
            // display_name must be present, or getStringOrThrow throws. Other text columns that
            // are null become "", a null release_year becomes 0, and preferredRegion, seriesId and
            // publisherId stay null. For example, a series of "Zelda" gives seriesSummaryZh "" and
            // seriesSummaryEn "Zelda", and an empty series leaves both "".
            HallGameRow(
                gameId = SqliteHelpers.getLong(cursor, "game_id"),
                displayName = SqliteHelpers.getStringOrThrow(cursor, "display_name"),
                displayNameZh = SqliteHelpers.getNullableString(cursor, "display_name_zh").orEmpty(),
                displayNameEn = SqliteHelpers.getNullableString(cursor, "display_name_en").orEmpty(),
                originalName = SqliteHelpers.getNullableString(cursor, "original_name").orEmpty(),
                year = SqliteHelpers.getNullableLong(cursor, "release_year")?.toInt() ?: 0,
                preferredRegion = SqliteHelpers.getNullableString(cursor, "preferred_region"),
                seriesId = SqliteHelpers.getNullableLong(cursor, "series_id"),
                seriesNameZh = SqliteHelpers.getNullableString(cursor, "series_name_zh").orEmpty(),
                seriesNameEn = SqliteHelpers.getNullableString(cursor, "series_name_en").orEmpty(),
                seriesOriginal = SqliteHelpers.getNullableString(cursor, "series_original").orEmpty(),
                // the summary goes to the Chinese or the English field by its script
                seriesSummaryZh = if (TitleSorter.containsHan(series)) series else "",
                seriesSummaryEn = if (series.isEmpty() || TitleSorter.containsHan(series)) "" else series,
                seriesPinyin = SqliteHelpers.getNullableString(cursor, "series_pinyin").orEmpty(),
                subseriesZh = SqliteHelpers.getNullableString(cursor, "subseries_name_zh").orEmpty(),
                subseriesEn = SqliteHelpers.getNullableString(cursor, "subseries_name_en").orEmpty(),
                // only genres from the known set are kept
                primaryGenre = genre.takeIf {
                    // The match must be exact, so an empty or unknown genre becomes "".
                    TitleSorter.chineseGenres.contains(it)
                } ?: "",
                publisherId = SqliteHelpers.getNullableLong(cursor, "publisher_id"),
                publisherNameZh = SqliteHelpers.getNullableString(cursor, "publisher_name_zh").orEmpty(),
                publisherNameEn = SqliteHelpers.getNullableString(cursor, "publisher_name_en").orEmpty(),
                publisherOriginal = SqliteHelpers.getNullableString(cursor, "publisher_original").orEmpty(),
                publisherPinyin = SqliteHelpers.getNullableString(cursor, "publisher_pinyin").orEmpty(),
                // a missing or blank platform falls back to gba
                platform = SqliteHelpers.getNullableString(cursor, "platform")?.takeIf { it.isNotBlank() } ?: "gba",
            )
        }
        9 -> {
            val file = p1 as File
            // Syncing the directory makes its entries, such as newly created or renamed files,
            // durable; opcodes 7 and 17 sync only a file's own data.
            SyncFileUtils.syncDirectory(file)
            Unit
        }
        10 -> {
            val key = p1 as String
            (receiver as SettingsStore).getGlobalSetting(key)
        }
        11 -> {
            val key = p1 as String
            (receiver as SettingsStore).deleteGlobalSetting(key)
            Unit
        }
        12 -> {
            val archive = p1 as SaveRecord
            (receiver as SyncSocket).encodeArchive(archive)
        }
        13 -> {
            val proto = p1 as Proto
            (receiver as SyncSocket).encodePlay2(proto)
        }
        14 -> {
            val a = p1 as String
            (receiver as CoverGlyph).encrypt(a)
        }
        15 -> {
            // Converts the cursor's current row; it does not move the cursor.
            CursorJson.cursorToMap(p1 as Cursor)
        }
        16 -> {
            CursorJson.cursorToMap(p1 as Cursor)
        }
        17 -> {
            val file = p1 as File
            val descriptor = Os.open(file.absolutePath, OsConstants.O_RDONLY, 0)
            try {
                Os.fsync(descriptor)
            } finally {
                Os.close(descriptor)
            }
            Unit
        }
        else -> {
            // Every opcode above 17, and any negative one, lands here.
            val b = p1 as ByteArray
            (receiver as StateContainer).decode(b)
        }
    }
}
