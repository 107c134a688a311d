package support

import app.capture.HistoryRetention
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/** JSON pieces of the bridge that have no home in a helper class. */
object BridgeFormat {
    /**
     * Maps a stick or trigger [name] to the joypad axis index (the position in [axes], Godot's
     * numbering) of the first of [candidates] the device has; nothing is put when it has none.
     */
    fun putAxis(map: MutableMap<String, Any?>, axes: List<Int>, name: String, vararg candidates: Int) {
        val axis = candidates.firstOrNull { it in axes } ?: return
        map[name] = axes.indexOf(axis)
    }

    /**
     * The prompt for a pending history-retention plan. The digest is the SHA-256 of the plan's
     * text, which history_retention_answer compares; [title] and [source] turn each loss's name
     * and source into the names shown (a name that resolves to "" stays as it is).
     */
    fun retentionJson(
        plan: HistoryRetention,
        dbVersion: String?,
        title: (String) -> Any?,
        source: (String) -> Any?,
    ): String {
        val hash = MessageDigest.getInstance("SHA-256").digest(plan.toString().toByteArray(Charsets.UTF_8))
        val losses = JSONArray()
        for (loss in plan.losses) {
            losses.put(
                JSONObject()
                    .put("name", title(loss.name)?.toString()?.takeIf { it.isNotEmpty() } ?: loss.name)
                    .put("written_at", loss.writtenAt ?: JSONObject.NULL)
                    .put("source", loss.source?.let { source(it) } ?: JSONObject.NULL),
            )
        }
        return JSONObject()
            .put("digest", hash.joinToString("") { "%02x".format(it) })
            .put("operation", plan.operation)
            .put("db_version", dbVersion ?: JSONObject.NULL)
            .put("losses", losses)
            .toString()
    }
}
