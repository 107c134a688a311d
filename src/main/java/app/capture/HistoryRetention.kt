/*
 * Describes an operation's watched files and the history entries it would lose, decides whether
 * the caller must confirm those losses, and serialises the preview to JSON, writing absent values
 * as JSON null.
 */
package app.capture

import org.json.JSONArray
import org.json.JSONObject

data class HistoryRetention(
    val operation: String,
    val watched: List<FileStamp>,
    val losses: List<Loss>
) {
    val isExempt: Boolean get() = when {
        operation == "quick" || operation == "undo" || operation == "session-start" -> true
        listOf(
            "load:",
            "session-start-notes:",
            "database:",
            "external-backup:",
            "source-history:",
            "sync-save:",
            "webdav-history:"
        ).any { operation.startsWith(it) } -> true
        else -> false
    }

    fun requireConfirmation(confirmed: HistoryRetention?) {
        // Confirming means passing back an equal preview, by data-class equality. Example:
        // operation "load:a" with one loss and confirmed null passes because it is exempt; the
        // same with a different non-null preview throws; an empty losses list never throws.
        if (losses.isNotEmpty() && confirmed != this && (!isExempt || confirmed != null)) {
            throw HistoryConfirmationException(this)
        }
    }

    fun toJson(): String = JSONObject().put("version", 1).put("operation", operation)
        .put("watched", JSONArray().apply { watched.forEach { put(JSONObject().put("path", it.path).put("hash", it.hash ?: JSONObject.NULL).put("modified_at", it.modifiedAt)) } })
        .put("losses", JSONArray().apply { losses.forEach { put(JSONObject().put("name", it.name).put("written_at", it.writtenAt ?: JSONObject.NULL).put("source", it.source ?: JSONObject.NULL)) } })
        .toString()
}
