/*
 * Encodes a save result as a four-key JSON object, where path and size default to empty strings.
 */
package app.library

import org.json.JSONObject

/** Result of a save action, serializable to JSON. */
data class SaveAction(
    val ok: Boolean,
    val code: String,
    val path: String = "",
    val size: String = "",
) {
    fun toJson(): String =
        JSONObject().put("ok", ok).put("code", code).put("path", path).put("size", size).toString()
}
