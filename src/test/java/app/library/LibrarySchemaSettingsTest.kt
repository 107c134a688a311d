/*
 * Tests settings storage on a library database built from the current schema script plus the
 * settlement script. They cover per-game emulator overrides and global settings. Before each test,
 * the schema version is read from the VERSION resource, and that number picks which v<n>.sql
 * script runs. The connection opened there is closed after each test.
 */
package app.library

import android.database.sqlite.SQLiteDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shipped library schema, created through the code's script runner, holding settings. */
@RunWith(RobolectricTestRunner::class)
class LibrarySchemaSettingsTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var db: SQLiteDatabase

    @Before fun openLibrary() {
        db = SQLiteDatabase.openOrCreateDatabase(folder.newFile("library.db"), null)
        // trim() drops a trailing newline or spaces in the resource, so toInt() sees only the
        // digits.
        val version = SqliteHelpers.readResourceText("library-schema/VERSION").trim().toInt()
        SqliteHelpers.executeScript(db, SqliteHelpers.readResourceText("library-schema/v$version.sql"))
        // The settlement script runs only once the versioned schema exists, on the same
        // connection.
        SqliteHelpers.executeScript(db, SqliteHelpers.readResourceText("library-schema/settlement.sql"))
    }

    @After fun close() = db.close()

    @Test fun emulatorSettingOverrideIsSetReplacedAndCleared() {
        val settings = SettingsDao(db)
        settings.putOverride(7L, "frameskip", "1")
        // A second put for the same game and key replaces the first, so game 7 ends up with "2"
        // rather than two rows.
        settings.putOverride(7L, "frameskip", "2")
        // Game 8 gets its own row for the same key, which the count below includes.
        settings.putOverride(8L, "frameskip", "3")
        assertEquals("2", settings.getOverride("frameskip", 7L))
        assertEquals(mapOf("frameskip" to "2"), settings.getOverrides(7L))
        // countOverrides counts across games: one row for game 7 plus one for game 8 gives 2.
        assertEquals(2L, settings.countOverrides("frameskip"))

        settings.deleteOverride("frameskip", 7L)
        assertNull(settings.getOverride("frameskip", 7L))
        // Deleting game 7's override leaves game 8's, so the count drops from 2 to 1.
        assertEquals(1L, settings.countOverrides("frameskip"))
    }

    @Test fun globalSettingReplacesItsValue() {
        val settings = SettingsDao(db)
        settings.putGlobalSetting("scale", "2")
        settings.putGlobalSetting("scale", "3")
        assertEquals(mapOf("scale" to "3"), settings.getAllGlobalSettings())
        settings.deleteGlobalSetting("scale")
        assertNull(settings.getGlobalSetting("scale"))
    }
}
