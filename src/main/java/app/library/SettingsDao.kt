/*
 * Reads and writes string settings in SQLite: global settings keyed by setting key, and per-ROM
 * overrides keyed by ROM file id plus setting key. Several alias methods forward to the same few
 * queries.
 */
package app.library

import android.database.sqlite.SQLiteDatabase

class SettingsDao(private val db: SQLiteDatabase) {
    /** The database itself, for statements outside these helpers. */
    val sql: SQLiteDatabase get() = db
    /**
     * Returns the same database as sql, under a second name.
     */
    val database: SQLiteDatabase get() = db

    /**
     * Returns null when the key has no row.
     */
    // RomLibrary2's names for the global settings.
    fun getString(key: String): String? = getGlobalSetting(key)

    /**
     * putString, put and putGlobalSetting all perform the same replace, and remove performs
     * deleteGlobalSetting.
     */
    fun putString(key: String, value: String) = putGlobalSetting(key, value)

    fun remove(key: String) = deleteGlobalSetting(key)

    fun put(key: String, value: String) = putGlobalSetting(key, value)

    /**
     * Only the first matching row's value is returned, or null if there is none.
     */
    fun getGlobalSetting(key: String): String? = db.queryFirstOrNull(
        "SELECT value FROM global_setting WHERE setting_key = ?",
        arrayOf(key)
    ) { it.getStringOrThrow("value") }

    /**
     * A replace is a delete of any row for the key followed by an insert, both passed to one
     * runWriteTransaction call, so this path leaves at most one row per key.
     */
    fun putGlobalSetting(key: String, value: String) {
        db.runWriteTransaction("DELETE FROM global_setting WHERE setting_key = ?", {
            it.bindString(
                key
            )
        }) { db.insertRow("global_setting", "setting_key" to key, "value" to value) }
    }

    fun deleteGlobalSetting(key: String) {
        db.delete("global_setting", "setting_key = ?", arrayOf(key))
    }

    /**
     * Rows come back sorted by key, and toMap keeps the last value if a key appears twice.
     */
    fun getAllGlobalSettings(): Map<String, String> = db.queryList(
        "SELECT setting_key, value FROM global_setting ORDER BY setting_key",
        null
    ) { it.getStringOrThrow("setting_key") to it.getStringOrThrow("value") }.toMap()

    /**
     * The ROM id is bound as text, as in every override query here.
     */
    fun getOverrides(romFileId: Long): Map<String, String> = db.queryList(
        "SELECT setting_key, value FROM setting_override WHERE rom_file_id = ? ORDER BY setting_key",
        arrayOf(romFileId.toString())
    ) { it.getStringOrThrow("setting_key") to it.getStringOrThrow("value") }.toMap()

    /**
     * Takes the key first and the ROM id second, the reverse of putOverride.
     */
    fun getOverride(key: String, romFileId: Long): String? = db.rawQuery(
        "SELECT value FROM setting_override WHERE rom_file_id = ? AND setting_key = ?",
        arrayOf(romFileId.toString(), key),
    ).use { if (it.moveToNext()) it.getStringOrThrow("value") else null }

    fun putOverride(romFileId: Long, key: String, value: String) {
        // The delete binds the ROM id and then the key, matching the order of the placeholders in
        // the statement.
        db.runWriteTransaction("DELETE FROM setting_override WHERE rom_file_id = ? AND setting_key = ?", {
            it.bindLong(
                romFileId
            )
            it.bindString(key)
        }) {
            db.insertRow("setting_override", "rom_file_id" to romFileId, "setting_key" to key, "value" to value)
        }
    }

    fun setOverride(romFileId: Long, key: String, value: String) = putOverride(romFileId, key, value)

    /**
     * Uses the same key-then-id argument order as getOverride.
     */
    fun deleteOverride(key: String, romFileId: Long) {
        db.delete("setting_override", "rom_file_id = ? AND setting_key = ?", arrayOf(romFileId.toString(), key))
    }

    /**
     * Counts overrides of one key across all ROMs, and an empty cursor falls back to 0.
     */
    fun countOverrides(key: String): Long = db.rawQuery(
        "SELECT COUNT(*) AS n FROM setting_override WHERE setting_key = ?",
        arrayOf(key),
    ).use { if (it.moveToNext()) it.getLong("n") else null } ?: 0L
}
