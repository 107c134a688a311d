package com.rallezo.bridge

import android.database.sqlite.SQLiteDatabase
import app.library.SqliteHelpers
import app.library.SyncCodec
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A scan through the Bridge identifies a plain, a zipped and a 7z-packed ROM by hash against the installed
 * catalog, and its notice counts the files removed, unreadable and non-game.
 */
@RunWith(RobolectricTestRunner::class)
class ScanIdentifyTest {
    @get:Rule val tmp = TemporaryFolder()

    /** Installs a catalog pack that [fill] writes rows into, as the app installs its bundled one. */
    private fun installCatalog(fill: (SQLiteDatabase) -> Unit) {
        val app = RuntimeEnvironment.getApplication()
        val pack = File(app.cacheDir, "catalog-pack.sqlite")
        SQLiteDatabase.openOrCreateDatabase(pack, null).use { db ->
            SqliteHelpers.executeScript(db, SqliteHelpers.readResourceText("library-schema/catalog.sql"))
            db.execSQL("UPDATE pack_info SET data_version = 1")
            fill(db)
        }
        SyncCodec.installFromPackage(File(app.filesDir, "catalog/catalog.sqlite"), "catalog") { pack.inputStream() }
    }

    @Test
    fun hashMatchedRomsAreIdentifiedCartridges() {
        val roms = tmp.newFolder("roms")
        val plain = LauncherHost.rom(roms, "Quest.gba", "ATQE").readBytes()
        val zipped = LauncherHost.rom(tmp.root, "Hero.gba", "AHRE").readBytes()
        ZipOutputStream(File(roms, "Hero.zip").outputStream()).use { it.putNextEntry(ZipEntry("Hero.gba")); it.write(zipped) }
        val packed = LauncherHost.rom(tmp.root, "Seven.gba", "ASVE")
        SevenZOutputFile(File(roms, "Seven.7z")).use { it.putArchiveEntry(it.createArchiveEntry(packed, "Seven.gba")); it.write(packed.readBytes()); it.closeArchiveEntry() }
        installCatalog { db ->
            for ((game, rom) in listOf(plain, zipped, packed.readBytes()).withIndex()) {
                db.execSQL("INSERT INTO game (game_id, display_name) VALUES (?, 'Game')", arrayOf<Any>(game + 1))
                db.execSQL("INSERT INTO game_version (version_id, game_id, kind, sha1, size) VALUES (?, ?, 'x', ?, ?)",
                    arrayOf<Any>(game + 10, game + 1, MessageDigest.getInstance("SHA-1").digest(rom), rom.size))
            }
        }
        val host = LauncherHost()
        host.addAndScan(roms)
        val carts = JSONObject(host.bridge.cartridges()).getJSONArray("cartridges")
        assertEquals(3, carts.length())
        for (i in 0 until carts.length()) assertEquals(carts.toString(), false, carts.getJSONObject(i).getBoolean("unidentified"))
    }

    @Test
    fun scanNoticeCountsRemovedUnreadableAndNonGameFiles() {
        val roms = tmp.newFolder("roms")
        LauncherHost.rom(roms, "a.gba", "BTSE")
        LauncherHost.rom(roms, "b.gba", "BTTE")
        val tool = LauncherHost.rom(roms, "tool.gba", "ATLE").readBytes()
        File(roms, "empty.gba").createNewFile()
        installCatalog { db ->
            db.execSQL("INSERT INTO non_game (sha1, size, name, category) VALUES (?, ?, 'Tool', 'tool')",
                arrayOf<Any>(MessageDigest.getInstance("SHA-1").digest(tool), tool.size))
        }
        val host = LauncherHost()
        fun notice() = JSONObject(host.bridge.scan_state()).getJSONObject("notice").let { n ->
            listOf("removed", "unreadable", "nongames").map { n.getInt(it) }
        }
        host.addAndScan(roms)
        // The empty file has no ROM in it (unreadable), the tool is a non-game; nothing has left the library yet.
        assertEquals(listOf(0, 1, 1), notice())
        File(roms, "b.gba").delete()
        host.bridge.start_scan("", false)
        host.await("rescan") { !JSONObject(host.bridge.scan_state()).getBoolean("active") }
        // Only the deleted file's location left the library; the unchanged files are not read again.
        assertEquals(listOf(1, 0, 0), notice())
    }

    @Test
    fun aLinkBackToAnOuterFolderIsWalkedOnce() {
        val roms = tmp.newFolder("roms")
        LauncherHost.rom(File(roms, "gba").apply { mkdir() }, "a.gba", "BTSE")
        Files.createSymbolicLink(File(roms, "gba/up").toPath(), roms.toPath())
        val host = LauncherHost()
        host.addAndScan(roms)
        // The ROM is found once, not once more under each turn of the link.
        assertEquals(1, JSONObject(host.bridge.scan_state()).getInt("found"))
    }
}
