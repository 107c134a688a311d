/*
 * Bundles many small callbacks into one function object: the constructor's kind picks a body in
 * invoke. Each body casts its argument to the type that kind needs, so a wrong argument fails with
 * a ClassCastException instead of falling back to a default. Kinds 0 and 1 reopen a RomLibrary2's
 * database, kind 0 only after rebuilding it from a fresh schema, and both return the ROM scan
 * payload. Other kinds read settings and cartridges from a Shelf, build JSON text from rows, give
 * ordering values for RomEntry, run lambdas or forward to emulator and state helpers. Kind 3
 * creates a kind-16 instance for each language, so those two bodies must agree.
 */
package app.bridge

import android.os.Environment
import app.cheats.DatabaseMigrator
import app.library.FileNames as ByteCodec
import app.library.DatabaseProblem
import app.library.LibraryFailed
import app.library.LibraryOpened
import app.library.PackUtils
import app.library.RepositoryGroup
import app.cheats.StartupMode as RetryPolicy
import app.library.RomFolderRow
import app.library.RomLibrary2
import app.library.SaveRow
import app.library.Shelf
import app.library.ShowcaseRom
import app.library.SortPreferences
import app.library.SyncCodec
import app.library.TitleSorter
import app.library.clearTempFiles
import app.library.libraryDbFile as databaseFile
import app.library.deleteDatabase as deleteDatabaseFiles
import app.library.LibraryStore
import app.library.openLibraryFolder
import app.library.openLibraryWithSchema
import app.library.createBackupFile as stampedFile
import app.parse.CodeLine
import com.rallezo.emu.EmuActivity
import com.rallezo.state.StateContainer
import java.io.File
import app.bridge.StorageVolumeEntry as StoragePlace
import app.bridge.AppHelpers.quoteJson
import app.bridge.JsonCodec.fileToJson
import app.bridge.JsonCodec.gameToJson

/** Callback bodies chosen by [kind]; each kind expects its own argument type. */
class Dispatcher(val kind: Int) : (Any?) -> Any? {

    /**
     * A kind outside 0 to 27 reaches the else branch, which expects a File.
     */
    override fun invoke(arg: Any?): Any? = when (kind) {
        0 -> {
            val library = arg as RomLibrary2
            // The open database is closed first so no handle stays on the files that the rebuild
            // below replaces.
            library.closeDatabase()
            val schema = PackUtils.loadLibrarySchema()
            val folder = library.directory
            val clock = library.clock
            // The folder must exist before the database path is derived and temporary files are
            // cleared; if it already exists, mkdirs returns false and that result is ignored.
            folder.mkdirs()
            val database = databaseFile(folder)
            clearTempFiles(folder)
            // Rebuilds the database through a temporary file before moving it into place.
            val restored = File(folder, "restore-tmp.db")
            // Any earlier restore file is cleared so the schema is applied to a fresh database,
            // not to leftovers of an interrupted run.
            deleteDatabaseFiles(restored)
            DatabaseMigrator(folder, schema, clock, RetryPolicy.RETRY, null, emptyList()).applySchema(restored)
            // A stamped "displaced" file is passed only when a database file already exists; with
            // none, null is passed because nothing needs keeping.
            LibraryStore.restoreDatabase(
                folder,
                restored,
                if (database.exists()) stampedFile(folder, "displaced", clock, "rebuild") else null,
            )
            // Exactly one of database and lastError ends up set: success stores the new store and
            // clears the error, failure records the problem and drops the store.
            when (val opened = openLibraryWithSchema(folder, schema, clock, RetryPolicy.RETRY, null, emptyList())) {
                is LibraryOpened -> {
                    library.database = opened.store
                    library.lastError = null
                }
                is LibraryFailed -> {
                    library.lastError = opened.problem
                    library.database = null
                }
            }
            // The scan runs after either branch, so a failed reopen still returns a payload.
            library.scanRoms().payload
        }
        1 -> {
            val library = arg as RomLibrary2
            library.closeDatabase()
            when (val opened = openLibraryFolder(library.directory, library.clock, RetryPolicy.RETRY, null, emptyList())) {
                is LibraryOpened -> {
                    library.database = opened.store
                    library.lastError = null
                }
                is LibraryFailed -> {
                    val problem = opened.problem
                    // Unlike kind 0, which keeps the problem as returned, this copies its status
                    // and both versions into a new DatabaseProblem with the reason "retry_failed".
                    library.lastError = DatabaseProblem(problem.status, problem.databaseVersion, problem.supportedVersion, "retry_failed")
                    library.database = null
                }
            }
            library.scanRoms().payload
        }
        2 -> {
            val shelf = arg as Shelf
            val database = shelf.database
            // Hashes are turned into hex strings because ByteArray keys compare by identity, so
            // lookups by content would miss.
            val totals = database.playtimeCache.listPlaytimeTotals()
                .associate { (hash, ms) -> ByteCodec.toHex(hash) to ms }
            val catalog = database.catalogCache
            // Only ROMs with positive playtime stay, most played first; for example totals A=500,
            // B=0, C=1200 give the order C, A, and B is dropped.
            val picked = catalog.listCartridgeRomFiles()
                .filter { (totals[ByteCodec.toHex(it.sha1)] ?: 0L) > 0L }
                .sortedByDescending { totals[ByteCodec.toHex(it.sha1)] ?: 0L }
                // The most played ROM file that is not marked as a non-game.
                .firstOrNull {
                    // Each candidate is checked in turn until one passes; a ROM with no
                    // identification result gives null, which differs from the string and so
                    // passes.
                    database.cheatsCache.findIdentificationResult(
                        it.romFileId,
                    )?.outcome != "\u975e\u6e38\u620f"
                }
                ?.let { rom ->
                    shelf.cartridgesFor(setOf(rom.romFileId), true, true).firstOrNull()?.let { cart ->
                        val locations = catalog.listFileLocationsByRomFile(rom.romFileId)
                        // With zero locations, any returns false, so the ROM ends up with
                        // hasLocation false and unavailable true.
                        val unavailable = !locations.any(SyncCodec::isStorageReadable)
                        cart.copy(roms = cart.roms.map {
                            it.copy(hasLocation = locations.isNotEmpty(), unavailable = unavailable)
                        })
                    }
                }
            // Without all-files access every ROM is reported as unavailable.
            val game = if (Environment.isExternalStorageManager()) {
                picked
            } else {
                picked?.let { cart -> cart.copy(roms = cart.roms.map { it.copy(unavailable = true) }) }
            }
            // If no ROM qualifies, the result is the empty JSON object "{}" and the stamp goes
            // unused.
            val stamp = shelf.stamp()
            if (game == null) "{}" else gameToJson(game, stamp)
        }
        3 -> {
            val shelf = arg as Shelf
            (if (shelf.database.catalogSource == null) shelf.loadCartridges()
            else shelf.cachedCartridges())
                .flatMap { it.roms.ifEmpty { it.previewRoms } }
                .flatMapTo(linkedSetOf(), ShowcaseRom::languages)
                .let { TitleSorter.sortLanguages(it) }
                .joinToString(separator = ",", prefix = "[", postfix = "]") { Dispatcher(16)(it) as String }
        }
        4 -> {
            val shelf = arg as Shelf
            // True only when the stored value is exactly "on"; a missing setting or any other text
            // gives false.
            shelf.database.syncTracker.getGlobalSetting("\u8bb0\u4f4f\u5217\u8868\u4f4d\u7f6e") == "on"
        }
        5 -> {
            val shelf = arg as Shelf
            val restored = shelf.database.syncTracker.getGlobalSetting(shelf.key)
            // A stored filter that is missing or not among TitleSorter.filterTypes falls back to
            // "all".
            if (restored != null && restored in TitleSorter.filterTypes) restored else "all"
        }
        6 -> {
            arg as RepositoryGroup
            // The comma goes before every name except the first, so names a and b give ["a","b"].
            TitleSorter.languageNames.withIndex().joinToString(separator = "", prefix = "[", postfix = "]") {
                (if (it.index > 0) "," else "") + it.value.quoteJson()
            }
        }
        7 -> {
            val shelf = arg as Shelf
            (shelf.sortPrefs.value as SortPreferences).rememberSort
        }
        8 -> {
            (arg as RomFolderRow).displayName
        }
        9 -> {
            (arg as String).quoteJson()
        }
        10 -> {
            (arg as StoragePlace).let { storage ->
                """{"name":${storage.name.quoteJson()},"path":${storage.path.quoteJson()},"removable":${storage.removable},"primary":${storage.primary},"state":${storage.state.quoteJson()},"mounted":${storage.mounted}}"""
            }
        }
        11 -> {
            (arg as RomEntry).let { rom ->
                """{"name":${rom.name.quoteJson()},"path":${rom.path.quoteJson()},"kind":${rom.kind.quoteJson()},"count":${rom.count},"mounted":${rom.mounted}}"""
            }
        }
        12 -> {
            (arg as SaveRow).let { save ->
                """{"file_name":${save.fileName.quoteJson()},"folder":${save.folderName.quoteJson()},"detail":${save.detail.quoteJson()},"path":${save.path.quoteJson()},"member":${save.memberPath.quoteJson()}}"""
            }
        }
        13 -> {
            // Returns the argument unchanged; the cast to a non-null String makes a null argument
            // fail.
            arg as String
        }
        14 -> {
            // The argument is only type-checked; the result is always the empty string.
            arg as String
            ""
        }
        15 -> {
            fileToJson(arg as ShowcaseRom)
        }
        16 -> {
            val folderName = arg as String
            folderName.quoteJson()
        }
        17 -> {
            val entry = arg as RomEntry
            // Folders give 0 and every other kind gives 1, so ascending order by this value puts
            // folders first.
            if (entry.kind == "folder") 0 else 1
        }
        18 -> {
            val entry = arg as RomEntry
            // Lowercasing lets names that differ only in case compare equal, such as "Zelda" and
            // "zelda".
            entry.name.lowercase()
        }
        19 -> {
            (arg as () -> Unit)()
            Unit
        }
        20 -> {
            (arg as () -> Unit)()
            Unit
        }
        21 -> {
            (arg as CodeLine).text
        }
        22 -> {
            // Each run of whitespace becomes one space, so "a \t\n b" gives "a b"; runs at either
            // end also become one space instead of being removed.
            Regex("\\s+").replace(arg as String, " ")
        }
        23 -> {
            EmuActivity.onCaptureRequest(arg as Int?)
        }
        24 -> {
            EmuActivity.bytesToPreview(arg as ByteArray?)
        }
        25 -> {
            arg as String
            Unit
        }
        26 -> {
            // Gives "0" for a null array and "1" for any array, including an empty one.
            if (arg as ByteArray? == null) "0" else "1"
        }
        27 -> {
            // The cast is to a non-null ByteArray, so a null argument fails here, unlike kinds 24
            // and 26.
            StateContainer.readSafely(arg as ByteArray)
        }
        else -> {
            // File.isDirectory is false for a path that does not exist, so a missing path also
            // gives true.
            !(arg as File).isDirectory
        }
    }
}

// Names this dispatcher reads the library database and nullable row fields by.
private val app.library.LibraryDatabase.playtimeCache: app.library.LibraryDao get() = playSessionDao

/**
 * A null string becomes the bare JSON literal null; any other string goes to the single-argument
 * quoteJson.
 */
private fun String?.quoteJson(): String = if (this == null) "null" else quoteJson(this)
