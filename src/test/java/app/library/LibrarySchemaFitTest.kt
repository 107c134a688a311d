/*
 * Robolectric tests that build SQLite databases from the bundled schema scripts and read them back
 * through the code that uses them. The first test writes a catalog file by hand and reads its
 * titles through ArchiveScanner. The second stores one sync record through SyncItemStore and reads
 * it back. It then writes a global setting and checks that the write left a row in
 * sync_user_dirty.
 */
package app.library

import android.database.sqlite.SQLiteDatabase
import app.language.ArchiveScanner
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shipped schema files hold what the code's queries read. */
@RunWith(RobolectricTestRunner::class)
class LibrarySchemaFitTest {
    @get:Rule val folder = TemporaryFolder()

    @Test fun titleMatchingReadsTheCatalogsGames() {
        val file = folder.newFile("catalog.sqlite")
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            SqliteHelpers.executeScript(db, SqliteHelpers.readResourceText("library-schema/catalog.sql"))
            db.execSQL("INSERT INTO game (game_id, title) VALUES (?, ?)", arrayOf<Any>(7, "Demo Quest"))
            // Game 7 is linked to catalog 0 here, and the titles read back pair its title with the
            // id as a Long, 7L.
            db.execSQL("INSERT INTO game_catalog (catalog_id, game_id) VALUES (?, ?)", arrayOf<Any>(0, 7))
        }
        ArchiveScanner.openCatalog(file.absolutePath).use { catalog ->
            assertEquals(listOf("Demo Quest" to 7L), catalog.titles.value)
        }
    }

    @Test fun syncItemStateIsKeptAndAChangedSettingMarkedDirty() {
        val db = SQLiteDatabase.openOrCreateDatabase(folder.newFile("library.db"), null)
        SqliteHelpers.executeScript(db, SqliteHelpers.readResourceText("library-schema/v1.sql"))
        LibraryDatabase(db).use { library ->
            val record = SyncUserRecord(SyncUserKey("favorite-game", "5", ""), "{}", SyncRevision(mapOf("dev" to 2L)))
            val store = SyncItemStore(library, "dev")
            store.saveItemState(record)
            // The loaded state is keyed by the record's own SyncUserKey, so one save gives a
            // one-entry map.
            assertEquals(mapOf(record.key to record), store.loadStates())
            SettingsDao(db).putGlobalSetting("视频循环播放", "on")
            // The dirty row that putGlobalSetting leaves has scope global-setting and owner "*",
            // and the setting key becomes its item key.
            db.rawQuery("SELECT scope, owner, item_key FROM sync_user_dirty", null).use {
                it.moveToFirst()
                assertEquals(listOf("global-setting", "*", "视频循环播放"), listOf(it.getString(0), it.getString(1), it.getString(2)))
            }
        }
    }
}
