package app.bridge

import app.library.ScopedResource
import app.library.VideoPackStore
import org.json.JSONObject

class ClipJsonWriter(val store: VideoPackStore) {

    companion object {
        /**
         * A null resource gives null. The Reader carries the JSON text along with the revision and
         * the source resource.
         */
        // ScopedResource's fields, in VideoPackStore.openEntry's order: key = pack generation,
        // generation = store revision, version = game id, label = clip key, length = duration,
        // persistent = has audio, stamp = first non-black frame.
        fun toJson(c: ScopedResource?): Reader? = c?.let {
            Reader(
                JSONObject().put("generation", c.key).put("revision", c.generation)
                    .put("game_id", c.version).put("clip_key", c.label).put("path", c.path)
                    .put("first_non_black_ms", c.stamp).put("duration_ms", c.length)
                    .put("has_audio", c.persistent).toString(),
                c.generation, c,
            )
        }
    }
}
