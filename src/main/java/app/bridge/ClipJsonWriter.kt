package app.bridge

import app.library.ScopedResource
import app.library.VideoPackStore
import org.json.JSONObject

internal class ClipJsonWriter(val store: VideoPackStore) {

    companion object {
        /**
         * A null resource gives null. The Reader carries the JSON text along with the revision and
         * the source resource.
         */
        fun toJson(c: ScopedResource?): Reader? = c?.let {
            Reader(
                JSONObject().put("generation", c.generation).put("revision", c.revision)
                    .put("game_id", c.gameId).put("clip_key", c.clipKey).put("path", c.path)
                    .put("first_non_black_ms", c.firstNonBlackMs).put("duration_ms", c.durationMs)
                    .put("has_audio", c.hasAudio).toString(),
                c.revision, c,
            )
        }
    }
}
