/*
 * Holds the result of planning a restore and turns it into one JSON string. Replace rows, counts,
 * the preview and per-group loss views go out under snake_case keys.
 */
package app.library

import org.json.JSONArray
import org.json.JSONObject

data class RestorePlan(
    val replace: List<ReplaceRow>,
    val directCount: Int,
    val sessions: Int,
    val newSessions: Int,
    val losses: Map<String, List<HistoryView>>,
    val preview: String,
    val names: Map<String, Pair<String, String>>,
) {
    fun toJson(): String {
        val replaceArray = JSONArray()
        replace.forEach {
            replaceArray.put(
                JSONObject()
                    .put("id", it.id)
                    .put("name_zh", it.nameZh)
                    .put("name_en", it.nameEn)
                    .put("current_time", it.currentTime)
                    .put("backup_time", it.backupTime)
                    .put("older", it.older)
                    .put("locked", it.locked)
            )
        }
        // Keyed by group id. Each history view gets that group's Chinese and English names from
        // names, or empty strings when the group has no entry.
        val lossArray = JSONObject()
        losses.forEach { (groupId, views) ->
            lossArray.put(groupId, JSONArray(views.map {
                it.toJson()
                    .put("name_zh", names[groupId]?.first ?: "")
                    .put("name_en", names[groupId]?.second ?: "")
            }))
        }
        // The names map is never emitted on its own; it only feeds the loss entries.
        return JSONObject()
            .put("replace", replaceArray)
            .put("direct_count", directCount)
            .put("sessions", sessions)
            .put("new_sessions", newSessions)
            .put("losses", lossArray)
            .put("preview", preview)
            .toString()
    }
}
