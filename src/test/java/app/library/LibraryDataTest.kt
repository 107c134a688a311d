/*
 * Drives the library data layer end to end under Robolectric. Each test installs a small catalog
 * pack, opens a library in a temporary folder, adds a folder of synthetic ROM images and scans it.
 * It then checks identification, showcase lists, favourites, save pages and history, sync key
 * checks, setting overrides and failure reports. The images come from rom(), so their SHA-1s match
 * the rows installCatalog writes. A session must be open before folders are added, and a folder
 * must be added before a scan finds anything.
 */
package app.library

import android.database.sqlite.SQLiteDatabase
import app.bridge.DispatchFunction2
import app.bridge.RomAction
import app.bridge.ScanProbe
import app.bridge.ShelfAction
import com.rallezo.bridge.BridgePlugin
import java.io.File
import java.security.MessageDigest
import org.godotengine.godot.Godot
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import support.ShowcaseCall

/**
 * The library data layer as the bridge drives it: a new library opened over a catalog pack
 * installed the way the app installs its bundled one, a ROM folder scanned and its cartridges
 * identified, listed, marked favourite, saved and configured.
 */
@RunWith(RobolectricTestRunner::class)
class LibraryDataTest {
    /**
     * The rule gives each test a fresh root, so library, saves, catalog, staging and media files
     * never carry over from one test to the next.
     */
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var libraryDir: File
    private lateinit var savesDir: File
    private lateinit var catalogDb: File
    /**
     * Set only by openSession; close() blocks on the future that shutdown returns, so the
     * session's work has ended before the test returns.
     */
    private var session: LibrarySession? = null
    private val plugin by lazy { BridgePlugin(Godot(null)) }

    /**
     * Three images with different seeds, so their bytes and SHA-1s differ. The catalog holds
     * knownRom's hash as a version and toolRom's hash as a non-game, while unknownRom matches no
     * row.
     */
    private val knownRom = rom("TEST QUEST", "ATQE", 1)
    private val unknownRom = rom("HOMEBREW", "AHBE", 2)
    private val toolRom = rom("TOOL", "ATLE", 4)

    /**
     * Builds the pack from the bundled schema script and fills in one game with its series, shell
     * version, region set, version, game code and alias, plus one non-game row. It then installs
     * the pack at catalogDb.
     */
    @Before fun installCatalog() {
        libraryDir = tmp.newFolder("library")
        savesDir = tmp.newFolder("saves")
        catalogDb = File(tmp.root, "catalog/catalog.sqlite")
        val pack = File(tmp.root, "pack.sqlite")
        // The pack is first written as a plain SQLite file; installFromPackage reads it back
        // through the stream supplier passed below.
        SQLiteDatabase.openOrCreateDatabase(pack, null).use { db ->
            SqliteHelpers.executeScript(db, SqliteHelpers.readResourceText("library-schema/catalog.sql"))
            db.execSQL("UPDATE pack_info SET data_version = 1")
            db.execSQL(
                "INSERT INTO game (game_id, display_name, display_name_zh, display_name_en, original_name, series_id) VALUES (1, 'Test Quest', '测试冒险', 'Test Quest', 'Test Quest', 5)",
            )
            db.execSQL("INSERT INTO series (series_id, name_zh, name_en, name_original) VALUES (5, '冒险', 'Quest', 'Quest')")
            db.execSQL("INSERT INTO shell_version (version_id, shell_front, shell_back, shell_material) VALUES (10, '#112233', '#445566', 'clear')")
            db.execSQL("INSERT INTO region_set (game_id, region) VALUES (1, 'us')")
            // The version row carries knownRom's exact SHA-1 and size with code ATQE, so that file
            // matches by hash. The hack image in romFolder shares only the header code.
            db.execSQL(
                "INSERT INTO game_version (version_id, game_id, kind, region, rev, sha1, size, game_code, nointro_name) VALUES (10, 1, '官方版本', 'USA', 0, ?, ?, 'ATQE', 'Test Quest (USA)')",
                arrayOf<Any>(sha1(knownRom), knownRom.size.toLong()),
            )
            db.execSQL("INSERT INTO game_code (code, game_id) VALUES ('ATQE', 1)")
            // This alias lets the showcase query "legend" find game 1 even though no title
            // contains that word.
            db.execSQL("INSERT INTO alias (normalized_key, game_id, text) VALUES ('questlegend', 1, 'Quest Legend')")
            // The tool image's hash and size are recorded as a non-game, so the showcase test can
            // check that it is left out of the list.
            db.execSQL("INSERT INTO non_game (sha1, size, name, category) VALUES (?, ?, 'Tool', 'tool')", arrayOf<Any>(sha1(toolRom), toolRom.size.toLong()))
        }
        // The content pack goes in through the same install the app runs for its bundled catalog.
        SyncCodec.installFromPackage(catalogDb, "目录数据包") { pack.inputStream() }
    }

    @After fun close() {
        session?.shutdown()?.get()
    }

    private fun open(): SessionOpenResult = LibraryStore.openOrCreateLibrary(
        libraryDir, catalogDb, savesDir, "install-1", File(tmp.root, "staging"),
        File(tmp.root, "cheats/cheats.sqlite"), File(tmp.root, "media"), null, null, 528,
    )

    /**
     * The open result is read as SetChangeError and its cause is the session; any other result
     * type throws ClassCastException here. Storing the session lets close() shut it down.
     */
    private fun openSession(): LibrarySession =
        ((open() as SetChangeError).cause).also { session = it }

    /**
     * Scans through the catalog holder, using the plugin's folder session for both the probe and
     * the dispatch function, and keeps only the notice.
     */
    private fun scan(lib: LibrarySession): ScanNotice {
        val folders = plugin.folderSession
        return lib.catalogHolder.scan(null, false, ScanProbe(folders, 0), DispatchFunction2(0, folders)).notice
    }

    /**
     * The third file uses the known title and code with seed 3, so its header names game 1 while
     * its hash matches no version row.
     */
    private fun romFolder(): File = tmp.newFolder("roms").also {
        File(it, "Test Quest (USA).gba").writeBytes(knownRom)
        File(it, "homebrew.gba").writeBytes(unknownRom)
        File(it, "Test Quest (Hack).gba").writeBytes(rom("TEST QUEST", "ATQE", 3))
    }

    @Test fun newLibraryScansIdentifiesAndForgetsRemovedFiles() {
        val lib = openSession()
        // Before any folder is added, a settings library pointed at the session's storage already
        // reports ok.
        val status = JSONObject(RomLibrary2(libraryDir, "1.0", SystemClock2.Default).also { it.database = lib.storage }.scanRoms().payload)
        assertTrue(status.getBoolean("ok"))
        assertTrue(lib.addFolder(romFolder().path) is DefaultSession)

        val first = scan(lib)
        assertTrue(first.firstScan)
        // Three files make two cartridges, because the known dump and the hack both resolve to
        // game 1.
        assertEquals(2, first.cartridges)
        val dao = lib.storage.catalogCache
        val roms = dao.listCartridgeRomFiles()
        // Every scanned file gets a rom_file row, whether or not it was identified.
        assertEquals(3, roms.size)
        val known = roms.single { it.sha1.contentEquals(sha1(knownRom)) }
        // Header and SHA-1 match the catalog's version row.
        val result = dao.findIdentificationResult(known.romFileId)!!
        assertEquals("版本", result.outcome)
        assertEquals(10L, result.versionId)
        assertEquals("哈希", result.matchMethod)
        val unknown = roms.single { it.sha1.contentEquals(sha1(unknownRom)) }
        assertEquals("未识别", dao.findIdentificationResult(unknown.romFileId)!!.outcome)
        // A changed dump with the catalog's game code in its header is that game, marked modified.
        val hack = dao.findIdentificationResult(roms.single { it != known && it != unknown }.romFileId)!!
        assertEquals(1L, hack.gameId)
        assertEquals("游戏代码", hack.matchMethod)
        assertTrue(hack.suspectedModified)
        // The game's detail page lists both files; its catalog version has no flags or note.
        assertEquals(2, JSONArray(RomAction("game:1", 2).invoke(lib.romLibrary) as String).length())
        // Reads scan_platform straight from rom_file, so the check doesn't depend on any DAO
        // mapping.
        val platforms = lib.storage.database.rawQuery("SELECT DISTINCT scan_platform FROM rom_file", null).use { it.moveToFirst(); it.getString(0) }
        assertEquals("gba", platforms)

        // After the homebrew file is deleted, the second scan is not a first scan. The file's row
        // stays and is listed as unlocated under the id rom:<romFileId>.
        File(tmp.root, "roms/homebrew.gba").delete()
        val second = scan(lib)
        assertFalse(second.firstScan)
        val unlocated = JSONArray(lib.executor.unlocatedRoms())
        assertEquals(1, unlocated.length())
        assertEquals("rom:${unknown.romFileId}", unlocated.getJSONObject(0).getString("id"))
    }

    @Test fun showcaseListsSortedTitlesAndTogglesAFavourite() {
        val lib = openSession()
        // tool.gba is added so the non-game row has a file that the list must leave out.
        lib.addFolder(romFolder().also { File(it, "tool.gba").writeBytes(toolRom) }.path)
        scan(lib)
        val shelf = lib.shelf
        // The bridge's list, one cartridge per game (as the scan counts them): both Test Quest files are one, a non-game is left out; only homebrew has no game.
        val carts = JSONObject(plugin.also { it.library = lib }.cartridges()).getJSONArray("cartridges")
        assertEquals(listOf("Test Quest", "homebrew.gba"), (0 until carts.length()).map { carts.getJSONObject(it).getString("name") })
        assertEquals(listOf("homebrew.gba"), (0 until carts.length()).map(carts::getJSONObject).filter { it.getBoolean("unidentified") }.map { it.getString("name") })
        // ShowcaseCall with a non-empty locale also sets shelf.shelfLang to "en". The
        // showcase_media ordering checked below depends on that.
        fun list(tab: String, filters: String = "{}"): List<JSONObject> =
            JSONArray(ShowcaseCall(tab, "", filters, "name", "en", 0).invoke(shelf) as String).let { a -> (0 until a.length()).map(a::getJSONObject) }
        val listed = list("all")
        assertEquals("game:1", listed[0].getString("id"))
        assertTrue(listed[1].getString("id").startsWith("rom:"))
        // showcase_media orders the cards in the language the showcase was listed in (homebrew before testquest).
        val media = JSONArray(ShelfAction(plugin, "[\"game:1\",\"${listed[1].getString("id")}\"]").invoke(shelf) as String)
        assertEquals(listed[1].getString("id"), media.getJSONObject(0).getString("id"))
        assertEquals(listOf("Test Quest", "homebrew"), listed.map { it.getString("display_name_en") })
        // Influence order: approved games by their sort index (1 first), then the rest.
        val (rom, game) = shelf.collectCartridges() // in the English order the showcase was listed in
        val first = game.copy(influenceStatus = "approved", influenceSortIndex = 1)
        // The list mixes three entries: the rom with no influence, game:2 approved at index 2, and
        // game:1 approved at index 1. The sort gives game:1, then game:2, then the rom.
        val byInfluence = sortGames("influence", "en", listOf(rom, first.copy(id = "game:2", influenceSortIndex = 2), first), false)
        assertEquals(listOf("game:1", "game:2", rom.id), byInfluence.map { it.id })
        assertEquals(listOf("game:1"), list("all", "{\"query\":\"legend\"}").map { it.getString("id") })
        // A series hall previews its games.
        val hall = JSONArray(app.bridge.ShowcaseTask<Shelf>(1, "series", "en").invoke(shelf) as String).getJSONObject(0)
        val card = hall.getJSONArray("preview").getJSONObject(0)
        assertEquals("game:1", card.getString("id"))
        // Its catalog version's rom wears the catalog's shell colour.
        assertEquals(listOf("#112233"), card.getJSONArray("roms").let { r -> (0 until r.length()).map { r.getJSONObject(it).getString("shell_front") } }.filter { it != "#4B4C4E" })
        // showcase_media's card of the game wears it too.
        val mediaRoms = JSONArray(ShelfAction(plugin, "[\"game:1\"]").invoke(shelf) as String).getJSONObject(0).getJSONArray("roms")
        assertEquals(listOf("#112233"), (0 until mediaRoms.length()).map { mediaRoms.getJSONObject(it).getString("shell_front") }.filter { it != "#4B4C4E" })
        // detail_media_sets offers the media pack's art of the game's declared region sets (region_set "us", not its versions' "USA").
        val packZip = File(tmp.root, "media.zip").also { z ->
            java.util.zip.ZipOutputStream(z.outputStream()).use { out ->
                out.putNextEntry(java.util.zip.ZipEntry("manifest.json"))
                out.write("{\"pack_info\":{\"schema_version\":1,\"data_version\":3,\"catalog_schema_version\":4,\"catalog_data_version\":1,\"built_on\":\"2026-01-01\",\"catalog_built_on\":\"2026-01-01\",\"platform\":\"gba\"},\"sets\":[{\"game_id\":1,\"region\":\"us\",\"files\":[{\"kind\":\"label\",\"path\":\"1/us/label.webp\"}]}]}".toByteArray())
                out.putNextEntry(java.util.zip.ZipEntry("1/us/label.webp")); out.write(ByteArray(300))
            }
        }
        // Of the three callbacks passed to importPack, the first always answers false and the
        // other two do nothing.
        shelf.mediaPack = MediaPack(tmp.newFolder("documents"), "media").also { it.importPack(FileInputReader(packZip), { false }, { _, _, _ -> }, {}) }
        assertEquals("us", JSONArray(app.bridge.ShellRegionLookup(0, 1).invoke(shelf) as String).getJSONObject(0).getString("region"))
        // Each ShelfAction(id, plugin) call flips the favourite mark: the first call sets it and
        // the second clears it. An id that resolves to nothing returns a toggle with known false.
        assertTrue((ShelfAction("game:1", plugin).invoke(shelf) as FavoriteToggle).favorite)
        assertEquals(listOf("game:1"), list("favorites").map { it.getString("id") })
        assertFalse((ShelfAction("game:1", plugin).invoke(shelf) as FavoriteToggle).favorite)
        assertTrue(list("favorites").isEmpty())
        assertFalse((ShelfAction("nonsense", plugin).invoke(shelf) as FavoriteToggle).known)
    }

    @Test fun sessionSaveShowsOnItsPageAndInItsHistory() {
        val lib = openSession()
        lib.addFolder(romFolder().path)
        scan(lib)
        val rom = lib.storage.catalogCache.listCartridgeRomFiles().first { it.sha1.contentEquals(sha1(knownRom)) }
        // The save folder and file names are the lowercase hex of the ROM's SHA-1, and the save is
        // 8192 bytes of 7.
        val base = FileNames.hexOf(rom.sha1)
        val dir = File(savesDir, base).also { it.mkdirs() }
        File(dir, "$base.srm").writeBytes(ByteArray(8192) { 7 })

        // Backs up the save as it stands for a finished builtin play session of this ROM; the .srm
        // is overwritten only after this call.
        lib.executor.backupSave(
            PlaySessionRow("s1", rom.sha1, rom.size, "install-1", "builtin", null, null, 1_700_000_000_000L, 1000L, true, "exit"),
            null,
        )
        // The game saves on over the session's start: the start stays restorable in the history.
        File(dir, "$base.srm").writeBytes(ByteArray(8192) { 8 })
        // The hacked dump of the same game (matched by game code) offers its in-game save to copy.
        val hackRom = lib.storage.catalogCache.listCartridgeRomFiles().first { it.romFileId != rom.romFileId && lib.storage.catalogCache.findIdentificationResult(it.romFileId)?.gameId == 1L }
        val hack = FileNames.hexOf(hackRom.sha1)
        File(File(savesDir, hack).also { it.mkdirs() }, "$hack.srm").writeBytes(ByteArray(8192) { 9 })
        // This first page is fetched before the name and correction changes. The in_game and
        // history checks at the end read this page.
        val page = JSONObject(lib.executor.savePage(rom.romFileId.toString()))
        assertEquals(1, page.getJSONArray("copy_sources").length())
        // A catalog game with no Chinese or English name goes by its display name.
        lib.storage.database.execSQL("UPDATE catalog.game SET display_name_zh = NULL, display_name_en = ''")
        assertEquals("Test Quest", JSONObject(lib.executor.savePage(rom.romFileId.toString())).getJSONArray("copy_sources").getJSONObject(0).getString("label"))
        // A dump the user took off its game is no longer one of the game's.
        lib.storage.database.execSQL("INSERT INTO user_correction (rom_file_id, unassigned) VALUES (?, 1)", arrayOf<Any>(hackRom.romFileId))
        assertEquals(0, JSONObject(lib.executor.savePage(rom.romFileId.toString())).getJSONArray("copy_sources").length())
        assertTrue(page.getJSONObject("in_game").getBoolean("present"))
        assertEquals(page.toString(), 1, page.getJSONArray("history").length())
        // An id with no rom file row answers with code "missing".
        assertEquals("missing", JSONObject(lib.executor.savePage("999")).getString("code"))
    }

    @Test fun externalPlayTimeGoesToAPeerUnderItsFolderHash() {
        val lib = openSession()
        // One external_playtime row that uses a content tree URI as its folder and knownRom's
        // hash.
        lib.storage.database.execSQL(
            "INSERT INTO external_playtime VALUES ('phone', 'content://tree/primary%3ARetroArch', 'mgba', ?, 5000, 7, 7)",
            arrayOf<Any>(sha1(knownRom)),
        )
        // The play unit's cell is the folder's hash (which a peer's import requires), not its path.
        val play = SaveManager(lib.storage, savesDir, Any(), { true }) { null }.playSnapshot().external.single()
        assertTrue(play.cell, Regex("[0-9a-f]{64}").matches(play.cell))
    }

    @Test fun debugSyncAcceptsThePeersCoreSavesOfItsGame() {
        val lib = openSession()
        val base = FileNames.hexOf(sha1(knownRom))
        // The session is bound to the known ROM's hex name and the size 4096.
        val sync = SyncSession(SaveManager(lib.storage, savesDir, Any(), { true }) { null }, base to 4096L)
        fun peer(key: String) = SyncLanManifest("tablet", mapOf(key to SyncLanStamp(ItemKind.SAVE, "t", null)), emptyMap(), true, emptySet(), true, true, true, emptyMap(), true, true)
        // A peer key with the session's size 4096 is accepted. The same key with 8192 is refused
        // with IllegalArgumentException.
        sync.verifyPeerManifest(peer("save:$base:4096:SLOT1:mgba"))
        assertThrows(IllegalArgumentException::class.java) { sync.verifyPeerManifest(peer("save:$base:8192:SLOT1:mgba")) }
    }

    @Test fun aSlotsLatestReplacedCopyComesFirst() {
        val lib = openSession()
        val base = FileNames.hexOf(sha1(knownRom))
        // Each state wraps a payload made entirely of the fill byte, so the copies differ by
        // content as well as by their at timestamp.
        fun state(fill: Int, at: Long) = com.rallezo.state.StateContainer.encode(
            app.capture.StateImage("mgba", "0.10.5", 0x01000000L, at, app.capture.SramFingerprint.ABSENT, ByteArray(397312) { fill.toByte() }, null),
        )
        val dir = File(savesDir, base).also { it.mkdirs() }
        // The current slot is stamped 1_900_000_000_000 ms, and the local replaced copy is stamped
        // 1_800_000_000_000 ms.
        File(dir, "$base.slot1").writeBytes(state(3, 1_900_000_000_000L))
        File(dir, "$base.slot1.replaced").writeBytes(state(2, 1_800_000_000_000L))
        // Another device's older replaced copy of the slot, in the history.
        val older = SyncUnit(SaveUnit.SLOT1, mapOf("slot1" to state(1, 1_700_000_000_000L)))
        val entry = SyncHistoryEntry(SyncHistoryGroup(base, "tablet", "slot1-replaced"), 1, older.digest()!!, 1_700_000_000_000L)
        SaveSyncManager(savesDir, base, "x").publishArchive(SyncHistoryArchive(SyncHistory(setOf(entry)), mapOf(older.digest()!! to older)), emptyMap(), null)
        // restore_replaced_slot restores the first replaced copy of the slot it finds: the latest.
        val first = lib.executor.openLibrary(base).history.first { it.record.label == "slot:1" && it.record.action == "replaced" }
        // 1_800_000_000_000 ms divided by 1000 gives 1_800_000_000, so the view reports seconds
        // and the local replaced copy wins over the history's 1_700_000_000_000 one.
        assertEquals(1_800_000_000L, first.item.view.writtenAt)
    }

    @Test fun restoringIdentificationDropsTheCorrectionAndAFilenameGuess() {
        val lib = openSession()
        lib.addFolder(romFolder().path)
        scan(lib)
        plugin.library = lib
        val dao = lib.storage.catalogCache
        val homebrew = dao.listCartridgeRomFiles().single { it.sha1.contentEquals(sha1(unknownRom)) }.romFileId
        // The homebrew result is rewritten as a filename guess of game 1, so the restore below has
        // a guessed result to drop.
        dao.saveIdentificationResult(dao.findIdentificationResult(homebrew)!!.copy(outcome = "游戏", gameId = 1, matchMethod = "按文件名推测"))
        // Setting the kind creates the user correction that the restore must remove.
        plugin.detail_set_kind("rom:$homebrew", "改版")
        assertEquals("改版", dao.findUserCorrection(homebrew)!!.kind)
        plugin.detail_restore_identification("rom:$homebrew")
        assertNull(dao.findUserCorrection(homebrew))
        assertNull(dao.findIdentificationResult(homebrew))
    }

    @Test fun settingOverrideIsSetAndCleared() {
        val lib = openSession()
        lib.addFolder(romFolder().path)
        scan(lib)
        val romId = lib.storage.catalogCache.listCartridgeRomFiles().first().romFileId
        val details = lib.romLibrary
        // Setting the same value a second time reports false. The override is stored per rom file
        // id under the key 回溯, and an unknown rom id is refused.
        assertTrue(details.setSetting("rom:$romId", "rewind", "off"))
        assertFalse(details.setSetting("rom:$romId", "rewind", "off"))
        assertNotNull(lib.storage.appSettings.getOverride("回溯", romId))
        assertTrue(details.clearSetting("rom:$romId", "rewind"))
        assertNull(lib.storage.appSettings.getOverride("回溯", romId))
        assertFalse(details.setSetting("rom:99999", "rewind", "off"))
    }

    @Test fun unreadableFolderIsRefusedAndAVanishedOneReported() {
        val lib = openSession()
        // A missing path gives NotADirectory, and adding the same folder twice gives ExtraSession.
        // Once the folder is deleted, the scan lists it among absent folders and adds nothing.
        assertTrue(lib.addFolder(File(tmp.root, "nowhere").path) is NotADirectory)
        val roms = romFolder()
        lib.addFolder(roms.path)
        assertTrue(lib.addFolder(roms.path) is ExtraSession)
        roms.deleteRecursively()
        val notice = scan(lib)
        assertEquals(1, notice.absentFolders.size)
        assertEquals(0, notice.added)
    }

    @Test fun corruptDatabaseIsReportedForRebuildOrRestore() {
        // 4096 bytes of 0x5a make a file that can't be opened as a database, so open returns
        // LinkChangeError with status CANNOT_OPEN.
        File(libraryDir, "library.db").writeBytes(ByteArray(4096) { 0x5a })
        val problem = (open() as LinkChangeError).link
        assertEquals(ProblemStatus.CANNOT_OPEN, problem.status)
        // The settings library gets the problem but no database. Its status reports the reason
        // unreadable, and the bad file is left in place.
        val settings = RomLibrary2(libraryDir, "1.0", SystemClock2.Default).also { it.versionProblem = problem }
        val status = JSONObject(settings.scanRoms().payload)
        assertFalse(status.getBoolean("ok"))
        assertEquals("unreadable", status.getString("reason"))
        assertTrue(File(libraryDir, "library.db").isFile)
    }

    private fun rom(title: String, code: String, seed: Int): ByteArray {
        // Filler is (i * 31 + seed) mod 256; for example, byte 1 is 32 with seed 1 and 33 with
        // seed 2, so each seed yields a different hash.
        val bytes = ByteArray(4096) { (it * 31 + seed).toByte() }
        // Clears 0xA0..0xBF, then writes the title at 0xA0, the four-byte code at 0xAC and "01" at
        // 0xB0.
        for (i in 0xA0 until 0xC0) bytes[i] = 0
        title.toByteArray().copyInto(bytes, 0xA0)
        code.toByteArray().copyInto(bytes, 0xAC)
        "01".toByteArray().copyInto(bytes, 0xB0)
        bytes[0xB2] = 0x96.toByte()
        // Sums bytes 0xA0..0xBC and stores (-sum - 0x19) & 0xFF at 0xBD, so sum + check + 0x19 ≡ 0
        // mod 256. For example, a sum of 0x2A0 gives 0x47, and 0x2A0 + 0x47 + 0x19 = 0x300.
        val sum = (0xA0 until 0xBD).sumOf { bytes[it].toInt() and 0xFF }
        bytes[0xBD] = ((-sum - 0x19) and 0xFF).toByte()
        return bytes
    }

    /**
     * Returns the raw 20-byte digest. Tests compare it with contentEquals and turn it into folder
     * names with hexOf.
     */
    private fun sha1(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-1").digest(bytes)
}
