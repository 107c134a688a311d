/*
 * Summarizes a restore as placed, replaced and added-session counts plus skipped entries, and
 * serializes it to a JSON string.
 */
package app.library

import org.json.JSONArray
import org.json.JSONObject

internal data class RestoreResult(val placed: Int, val replaced: Int, val skipped: List<NamedText>, val sessionsAdded: Int, val code: String = "") {
        fun toJson(): String {
            val skippedJson = JSONArray()
            skipped.forEach {
                // The reason key is written only when non-empty, so readers must treat it as
                // optional.
                skippedJson.put(JSONObject().put("name_zh", it.nameZh).put("name_en", it.nameEn).also { value -> if (it.reason.isNotEmpty()) value.put("reason", it.reason) })
            }
            return JSONObject().apply {
                // The code key is added only when non-empty, so the default empty code leaves it
                // out entirely.
                if (code.isNotEmpty()) put("code", code)
            }
                .put("placed", placed).put("replaced", replaced).put("skipped", skippedJson)
                .put("sessions_added", sessionsAdded).toString()
        }
    }
