/*
 * Describes the database's state and its backups, and turns them into a JSON string with
 * snake_case keys. A missing database version or backup version is written as JSON null rather
 * than being left out.
 */
package app.library

import org.json.JSONArray
import org.json.JSONObject

data class DatabaseView(
    val ok: Boolean,
    val reason: String,
    val dbVersion: Int?,
    val supportedVersion: Int,
    val detail: String,
    val backups: List<BackupView>,
) {
    /** The view as the JSON database_status answers with. */
    val payload: String
        get() = JSONObject()
            .put("ok", ok)
            .put("reason", reason)
            .put("db_version", dbVersion ?: JSONObject.NULL)
            .put("supported_version", supportedVersion)
            .put("detail", detail)
            .put("backups", JSONArray(backups.map {
                // Each backup becomes one object with id, stamp, bytes, version and usable, kept
                // in list order.
                JSONObject().put("id", it.id).put("stamp", it.stamp).put("bytes", it.bytes)
                    .put("version", it.version ?: JSONObject.NULL).put("usable", it.usable)
            }))
            .toString()
}
