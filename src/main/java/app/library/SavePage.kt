/*
 * Holds what the save page shows for one game: resume state, in-game save, slots, history, copy
 * sources and play statistics. It turns all of that into one JSON string, whose key names are
 * fixed snake_case strings set in toJson.
 */
package app.library

import org.json.JSONArray
import org.json.JSONObject

/**
 * The save page model, serialised to JSON by [toJson].
 */
internal data class SavePage(
    val resumePresent: Boolean,
    val resumeReadable: Boolean,
    val resumeWrittenAt: Long,
    val resumeShot: String,
    val inGamePresent: Boolean,
    val inGameModifiedAt: Long,
    val slots: ArrayList<SlotView>,
    val history: List<HistoryView>,
    val hasAnySave: Boolean,
    val unsettled: Boolean,
    val copySources: List<CopySource>,
    val playTimeMs: Long,
    val lastPlayedAt: Long,
    val lastEndMethod: String,
    val progressPending: Boolean,
    val evicts: Map<String, Any?>
) {
    /**
     * Builds the three nested arrays first, then the top-level object, and returns it as a compact
     * string.
     */
    fun toJson(): String {
        // Each slot becomes one object, and each kept entry turns into JSON through its own
        // toJson, wrapped in an array.
        val slotsArr = JSONArray().also { arr ->
            slots.forEach { s ->
                arr.put(
                    JSONObject().put("id", s.id)
                        .put("empty", s.empty).put("readable", s.readable)
                        .put("written_at", s.writtenAt).put("shot_path", s.shotPath)
                        .put("has_replaced", s.hasReplaced)
                        .put("kept", JSONArray(s.kept.map { it.toJson() }))
                        .put("pending", s.pending)
                )
            }
        }
        val historyArr = JSONArray().also { arr -> history.forEach { arr.put(it.toJson()) } }
        // A null evicts is written as JSONObject.NULL, because org.json's put drops the key when
        // given null; this way the key stays with a JSON null.
        val copyArr = JSONArray().also { arr ->
            copySources.forEach { c ->
                arr.put(
                    JSONObject().put("rom_id", c.romId)
                        .put("label", c.label).put("filename", c.filename)
                        .put("time", c.time)
                        .put("version_differs", c.versionDiffers)
                        .put("evicts", c.evicts ?: JSONObject.NULL)
                        .put("preview", c.preview)
                        .put("eviction_source", c.evictionSource)
                )
            }
        }
        // progressPending goes inside the resume object as "pending", not at the top level. The
        // evicts map is copied into a new JSONObject.
        return JSONObject()
            .put(
                "resume", JSONObject()
                    .put("present", resumePresent).put("readable", resumeReadable)
                    .put("written_at", resumeWrittenAt)
                    .put("shot_path", resumeShot)
                    .put("pending", progressPending)
            )
            .put(
                "in_game", JSONObject()
                    .put("present", inGamePresent).put("modified_at", inGameModifiedAt)
            )
            .put("slots", slotsArr)
            .put("history", historyArr)
            .put("evicts", JSONObject(evicts))
            .put("has_any_save", hasAnySave)
            .put("unsettled", unsettled)
            .put("copy_sources", copyArr)
            .put("play_time_ms", playTimeMs)
            .put("last_played_at", lastPlayedAt)
            .put("last_end_method", lastEndMethod)
            .toString()
    }
}
