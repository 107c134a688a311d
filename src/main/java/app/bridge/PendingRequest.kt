package app.bridge

import android.graphics.Bitmap
import app.cheats.GamepadLayout
import app.cheats.NotePrompt
import launch.DirectOrThreadExecutor
import java.util.concurrent.CompletableFuture

/** An owner object with two further values; [takeFuture] hands a waiting future out once. */
class PendingRequest {
    /**
     * Every constructor sets the owner. Key and future hold different types depending on which
     * constructor was used.
     */
    @JvmField val owner: Any?
    @JvmField var key: Any? = null
    @JvmField var future: Any? = null

    constructor(layout: GamepadLayout?, snapshot: Bitmap?, text: String?) {
        owner = layout
        key = snapshot
        future = text
    }

    constructor() {
        // Key and future stay null here, so takeFuture returns null until a key is set.
        owner = DirectOrThreadExecutor(1)
    }

    constructor(prompt: NotePrompt?, title: String, note: String) {
        owner = prompt
        key = title
        future = note
    }

    /** Takes the future waiting for [rom] and [output], or null if the waiting key is another one. */
    @Suppress("UNCHECKED_CAST")
    @Synchronized fun takeFuture(
        rom: String,
        output: Boolean,
    ): CompletableFuture<Boolean>? = if (key != rom to output) null else {
        (future as CompletableFuture<Boolean>?).also {
            // Both fields are cleared, so a second call with the same rom and output gets null and
            // the future is handed out only once.
            future = null
            key = null
        }
    }

}
