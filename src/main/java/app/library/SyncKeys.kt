package app.library

import org.json.JSONArray
import java.util.Base64

/** Names of LAN manifest items. */
object SyncKeys {
    /** "save:<game>:<scope>:<slot>[:<core>]" */
    fun saveKey(game: String, scope: Long, slot: SaveSlot, core: String?): String =
        "save:$game:$scope:${slot.name}" + (core?.let { ":$it" } ?: "")

    /** "history:<game>:<scope>" */
    fun historyKey(game: String, scope: Long): String = "history:$game:$scope"

    /** "user:" and the unpadded URL-safe Base64 of the JSON array [scope, owner, item]. */
    fun userKey(key: SyncUserKey): String {
        val json = JSONArray().put(key.scope).put(key.owner).put(key.item).toString()
        return "user:" + Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray(Charsets.UTF_8))
    }
}
