/*
 * Provides SQLite helpers for pack databases. One helper reads a pack's schema and data versions.
 * It opens the file read-only and folds open failures, query failures and empty results into a
 * PackInfoResult. The other helper installs guard triggers from a bundled script, but only when
 * the rom_file table has a scan_platform column.
 */
package app.library

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import java.io.File

object PackDatabaseUtils {
    /** Escape a filesystem path for embedding inside a single-quoted SQL literal. */
    fun escapedPath(file: File): String = file.absolutePath.replace('\\', '/').replace("'", "''")

    /** Re-installs the scan-platform guard triggers when rom_file has a scan_platform column. */
    fun migrateScanPlatform(database: SQLiteDatabase) {
        val hasScanPlatform = database.rawQuery("PRAGMA table_info(rom_file)", null).use { cursor ->
            var found = false
            while (cursor.moveToNext()) {
                if (cursor.getString(1) == "scan_platform") found = true
            }
            found
        }
        // Without the column, no trigger is installed.
        if (!hasScanPlatform) return
        val script = SqliteHelpers.readResourceText("library-schema/scan-platform-guards.sql")
        // The script is cut at each "-- @trigger" marker and each trimmed piece is run alone,
        // since execSQL takes a single statement.
        script.split("-- @trigger").filter { it.isNotBlank() }.forEach { database.execSQL(it.trim()) }
    }

    /** Reads schema_version and data_version from pack_info. */
    fun readPackInfo(file: File): PackInfoResult {
        val database = try {
            openDatabase(file, SQLiteDatabase.OPEN_READONLY)
        } catch (exception: SQLiteException) {
            // Open failures become Unreadable, carrying the exception message or a fixed fallback
            // text.
            return PackInfoResult.Unreadable(exception.message ?: "打不开")
        } catch (exception: RuntimeException) {
            return PackInfoResult.Unreadable(exception.message ?: "打不开")
        }
        // use closes the database whatever the query outcome.
        return database.use {
            try {
                database.rawQuery(
                    "SELECT schema_version, data_version FROM pack_info LIMIT 1",
                    null,
                ).use { cursor ->
                    if (!cursor.moveToFirst()) PackInfoResult.Missing else
                        ScanRange(cursor.getInt(0), cursor.getInt(1))
                }
            } catch (exception: SQLiteException) {
                // A missing pack_info table raises SQLiteException and is reported as Missing,
                // just like an empty table.
                PackInfoResult.Missing
            }
        }
    }
}
