/*
 * Turns the video pack's state snapshot and task results into JSONObjects for the UI. snapshotJson
 * builds the top-level object, calling resultJson for the recent result and packJson for the
 * installed pack; resultJson also nests packJson. Each nullable value is written as
 * JSONObject.NULL, so its key is always present. Enum values are sent as lowercase names.
 */
package app.bridge

import app.library.VideoPackInfo
import app.library.VideoResult
import app.library.VideoSnapshot
import org.json.JSONObject

/** The video pack's state and task results as the UI reads them (video_pack_status and its signal). */
object StateJson {
    /**
     * A missing operation, reason, pack or missingBytes becomes an explicit JSON null. The reason
     * enum goes out lowercased, so a constant FOO_BAR arrives as "foo_bar".
     */
    @JvmStatic
    fun resultJson(result: VideoResult): JSONObject = JSONObject()
        .put("task_id", result.taskId)
        .put("operation", result.operation ?: JSONObject.NULL)
        .put("success", result.success)
        .put("reason", result.reason?.name?.lowercase() ?: JSONObject.NULL)
        .put("pack", result.pack?.let { packJson(it) } ?: JSONObject.NULL)
        .put("missing_bytes", result.missingBytes ?: JSONObject.NULL)

    /**
     * When progress is present it nests the task id, the lowercase phase and the byte counts, and
     * total_bytes may be JSON null.
     */
    @JvmStatic
    fun snapshotJson(snapshot: VideoSnapshot): JSONObject = JSONObject()
        .put("installed", snapshot.installed?.let { packJson(it) } ?: JSONObject.NULL)
        .put("problem", snapshot.problem?.name?.lowercase() ?: JSONObject.NULL)
        .put("revision", snapshot.revision)
        .put(
            "progress",
            snapshot.progress?.let { progress ->
                JSONObject()
                    .put("task_id", progress.taskId)
                    .put("phase", progress.phase.name.lowercase())
                    .put("copied_bytes", progress.copiedBytes)
                    .put("total_bytes", progress.totalBytes ?: JSONObject.NULL)
            } ?: JSONObject.NULL,
        )
        .put("result", snapshot.recentResult?.let { resultJson(it) } ?: JSONObject.NULL)
        .put("result_pending", snapshot.resultPending)

    /**
     * The pack summary that both outputs share; gameCount is sent under the key "games".
     */
    private fun packJson(pack: VideoPackInfo): JSONObject = JSONObject()
        .put("generation", pack.generation)
        .put("data_version", pack.dataVersion)
        .put("catalog_data_version", pack.catalogDataVersion)
        .put("games", pack.gameCount)
        .put("bytes", pack.bytes)
}
