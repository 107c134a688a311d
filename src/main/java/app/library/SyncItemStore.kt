/*
 * Persists user sync items in sync_user_state and applies incoming ones. loadStates reads every
 * row, normalizes its key and keeps only syncable keys. applyItem normalizes and checks an
 * incoming key, then decides whether the item's game or cheat can be resolved yet. If it can,
 * applyItem runs the caller's handler, drops the global-setting rows that a gba platform-setting
 * replaces, and stores the new state. Both methods join the caller's open transaction, or else run
 * their own inside withAttachesDetached.
 */
package app.library

import android.database.sqlite.SQLiteDatabase
import app.library.SyncUserRecord as ItemState
import org.json.JSONObject
import java.security.MessageDigest

class SyncItemStore(private val database: LibraryDatabase, private val deviceId: String) {

    fun loadStates(): Map<SyncUserKey, ItemState> {
        val db = database.write()
        val load = {
            val out = LinkedHashMap<SyncUserKey, ItemState>()
            db.rawQuery("SELECT scope, owner, item_key, payload, revision FROM sync_user_state", emptyArray()).use { cursor ->
                while (cursor.moveToNext()) {
                    // Normalizing before filtering loads a global-setting row for a per-platform
                    // item under its gba platform-setting key. If two rows map to one key, the
                    // later row read wins.
                    val key = LibraryStore.normalizeKey(SyncUserKey(cursor.getString(0), cursor.getString(1), cursor.getString(2)))
                    if (!isSyncable(key)) continue
                    // Column 4 holds the revision counters as a JSON object of device to count,
                    // read back by toPayload.
                    out[key] = ItemState(
                        key = key,
                        payload = cursor.getString(3),
                        revision = SyncRevision(JSONObject(cursor.getString(4)).toPayload()),
                    )
                }
            }
            out
        }
        // Reuse an open transaction, otherwise run in a new one.
        return if (db.inTransaction()) load() else db.withAttachesDetached {
            db.beginTransaction()
            try {
                // setTransactionSuccessful runs only after load returns, so an exception makes
                // endTransaction roll back.
                load().also { db.setTransactionSuccessful() }
            } finally {
                db.endTransaction()
            }
        }
    }

    fun saveItemState(state: ItemState) {
        // INSERT OR REPLACE overwrites any row it conflicts with, and the counters are written as
        // the JSON object that loadStates parses.
        database.write().execSQL(
            "INSERT OR REPLACE INTO sync_user_state(scope, owner, item_key, payload, revision) VALUES (?, ?, ?, ?, ?)",
            arrayOf(state.key.scope, state.key.owner, state.key.item, state.payload, JSONObject(state.revision.counters).toString()),
        )
    }

    /**
     * Returns PENDING_IDENTITY without calling handle while the item cannot be resolved. Otherwise
     * it returns handle's result after the stored state is replaced. A key that is not syncable
     * makes require throw IllegalArgumentException.
     */
    fun applyItem(current: ItemState?, incoming: ItemState, handle: () -> BlockResult): BlockResult {
        val key = LibraryStore.normalizeKey(incoming.key)
        require(isSyncable(key)) { "unsupported user sync item" }
        val applied = incoming.copy(key = key)
        // platform-setting is ready only for owner gba. favorite-game needs the catalog and an
        // existing game_id, catalog-toggle needs a cheat whose hash matches, and every other
        // syncable scope is ready at once.
        val ready = when (key.scope) {
            "platform-setting" -> key.owner == "gba"
            "favorite-game" -> {
                // A non-numeric owner throws NumberFormatException here.
                val id = key.owner.toLong()
                database.catalogSource != null &&
                    database.write().rawQuery("SELECT 1 FROM catalog.game WHERE game_id = ?", arrayOf(id.toString())).use { it.moveToNext() }
            }
            "catalog-toggle" -> {
                // Item is "<game id>:<SHA-1 hex of the cheat code>".
                val hash = Regex("[0-9a-f]{40}").matches(key.item.substringAfter(':'))
                // For "7:" plus 40 hex digits, parts is ["7", hex], so id is 7 and the hex decodes
                // to 20 bytes. An item with a second colon fails the require.
                val parts = key.item.split(':')
                require(parts.size == 2 && hash)
                val id = parts[0].toLong()
                val bytes = parts[1].chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                if (database.cheatsSource != null) {
                    val repository = IdentificationRepository(database)
                    database.catalogSource != null && database.cheatsSource != null &&
                        repository.loadCheats(id, repository.loadRedirects(), HashMap()).any {
                            // Each cheat's code is hashed as UTF-8, and a single match with the
                            // decoded bytes makes the item ready.
                            MessageDigest.getInstance("SHA-1").digest(it.code.toByteArray(Charsets.UTF_8)).contentEquals(bytes)
                        }
                } else {
                    false
                }
            }
            else -> true
        }
        if (!ready) return BlockResult.PENDING_IDENTITY
        val apply = {
            handle().also {
                // handle runs first, so if it throws, nothing is cleared or saved. Clearing comes
                // before saving, so the old global-setting form cannot outlive the new gba
                // platform-setting row.
                clearItemState(key)
                saveItemState(applied)
            }
        }
        val db = database.write()
        return if (db.inTransaction()) apply() else db.withAttachesDetached {
            db.beginTransaction()
            try {
                apply().also { db.setTransactionSuccessful() }
            } finally {
                db.endTransaction()
            }
        }
    }

    /**
     * Deletes the dirty and state rows stored under global-setting with owner "*" for the same
     * item, which is the form normalize maps onto this key.
     */
    private fun clearItemState(key: SyncUserKey) {
        if (key.scope == "platform-setting" && key.owner == "gba") {
            database.write().execSQL("DELETE FROM sync_user_dirty WHERE scope = ? AND owner = ? AND item_key = ?", arrayOf("global-setting", "*", key.item))
            database.write().execSQL("DELETE FROM sync_user_state WHERE scope = ? AND owner = ? AND item_key = ?", arrayOf("global-setting", "*", key.item))
        }
    }

    companion object {
        /**
         * Items here count as per-platform settings. allSettingKeys adds one item that is synced
         * only as a global-setting.
         */
        private val settingKeys = setOf("画面效果", "帧间混合", "GBA 调色", "缩放", "遮罩", "连发速度", "快进倍率", "回溯", "显示帧率", "帧率显示位置", "Select 松手确认", "震动", "体感灵敏度")
        private val allSettingKeys = settingKeys + "视频循环播放"

        /**
         * global-setting accepts only the single item in allSettingKeys but not in settingKeys.
         * Any scope not listed returns false.
         */
        fun isSyncable(key: SyncUserKey): Boolean = when (key.scope) {
            "favorite-game", "custom-cheat", "catalog-toggle", "favorite-rom" -> true
            "platform-setting" -> key.item in settingKeys
            "global-setting" -> key.item in allSettingKeys && key.item !in settingKeys
            "override" -> key.item in settingKeys
            else -> false
        }

        /** A global-setting row for a per-platform setting is the gba platform-setting of that item. */
        internal fun normalize(key: SyncUserKey): SyncUserKey =
            if (key.scope == "global-setting" && key.item in settingKeys) SyncUserKey("platform-setting", "gba", key.item) else key
    }
}

private fun LibraryDatabase.write(): SQLiteDatabase = database

/**
 * Ignores its receiver and forwards to SyncItemStore.normalize.
 */
private fun LibraryStore.normalizeKey(key: SyncUserKey): SyncUserKey = SyncItemStore.normalize(key)

/** Revision counters stored as a JSON object of device to count. */
private fun JSONObject.toPayload(): Map<String, Long> = keys().asSequence().associateWith { getLong(it) }
