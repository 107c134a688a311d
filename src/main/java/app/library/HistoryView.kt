/*
 * Holds one history entry's fields, and toJson writes them into a JSONObject under snake_case
 * forms of the property names. Every field is written. A null evicts becomes JSONObject.NULL, so
 * the key stays present instead of being removed, as JSONObject.put does with a plain null.
 */
package app.library

import org.json.JSONObject

data class HistoryView(
    val id: String,
    @JvmField val kind: String,
    val startedAt: Long,
    val writtenAt: Long,
    val shotPath: String,
    val unit: String,
    val sourceDevice: String,
    val foreign: Boolean,
    val sourceName: String,
    val resume: Boolean,
    val readable: Boolean,
    val pending: Boolean,
    val evicts: Long?,
    val restoreId: String,
    val evictionSource: String,
    val preview: String,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("kind", kind)
        .put("started_at", startedAt)
        .put("written_at", writtenAt)
        .put("shot_path", shotPath)
        .put("unit", unit)
        .put("source_device", sourceDevice)
        .put("foreign", foreign)
        .put("source_name", sourceName)
        .put("resume", resume)
        .put("readable", readable)
        .put("pending", pending)
        .put("evicts", evicts ?: JSONObject.NULL)
        .put("restore_id", restoreId)
        .put("eviction_source", evictionSource)
        .put("preview", preview)
}
