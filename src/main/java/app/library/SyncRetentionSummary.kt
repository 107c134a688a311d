/*
 * Holds one retention snapshot and serializes it to JSON. The snapshot is a sync history, the
 * current and legacy copy for each unit, backup names, loose copies and per-path choices. The
 * history is embedded as whatever JSON SyncCodec produces for it, so that part's shape follows the
 * codec rather than this class.
 */
package app.library

import app.capture.Loss
import org.json.JSONArray
import org.json.JSONObject

data class SyncRetentionSummary(
    val history: SyncHistory,
    val current: LinkedHashMap<SyncUnit2, SyncRetentionCopy>,
    val legacy: LinkedHashMap<SyncUnit2, SyncRetentionCopy>,
    val backups: Set<String>,
    val copies: ArrayList<Loss>,
    val choices: Map<String, SyncHistoryChoice>
) {
    fun toJson(): JSONObject {
        // Writes one key per unit, named after the enum constant, in the map's insertion order.
        // Null hash, source or time become JSON null, so every key is always present.
        fun slots(map: LinkedHashMap<SyncUnit2, SyncRetentionCopy>) = JSONObject().also { out ->
            map.forEach { (unit, copy) ->
                out.put(unit.name, JSONObject()
                    .put("hash", copy.hash ?: JSONObject.NULL)
                    .put("source", copy.source ?: JSONObject.NULL)
                    .put("time", copy.writtenAt ?: JSONObject.NULL))
            }
        }
        // Wraps the history in an archive with an empty second map and includes write times. The
        // bytes are decoded as UTF-8 and reparsed, so they must form a JSON object.
        val encoded = SyncCodec.encodeHistory(SyncHistoryArchive(history, emptyMap()), includeWrittenAt = true)
        return JSONObject()
            .put("history", JSONObject(String(encoded, Charsets.UTF_8)))
            .put("current", slots(current))
            .put("legacy", slots(legacy))
            .put("backups", JSONArray(backups.toList()))
            .put("copies", JSONArray(copies.map {
                // A null time or source is written as JSON null, not left out.
                JSONObject().put("name", it.name)
                    .put("time", it.writtenAt ?: JSONObject.NULL)
                    .put("source", it.source ?: JSONObject.NULL)
            }))
            .put("choices", JSONObject().also { out ->
                choices.forEach { (path, choice) ->
                    out.put(path, JSONObject()
                        .put("unit", choice.unit.name)
                        .put("hash", choice.value.contentHash ?: JSONObject.NULL)
                        .put("revision", JSONObject(choice.value.revision.counters)))
                }
            })
    }
}

typealias RetentionState = SyncRetentionSummary
