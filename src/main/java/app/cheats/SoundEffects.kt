/*
 * Plays short UI cues through a SoundPool that is built only when sound is enabled, with every
 * named sound loaded at construction. play does not sound a cue at once: it records the
 * highest-ranked pending cue in state.mode and posts a TaskRunnable to the main looper.
 */
package app.cheats

import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import app.events.TaskRunnable
import com.rallezo.app.R
import com.rallezo.emu.EmuActivity

/**
 * UI feedback sounds, loaded into a SoundPool when enabled.
 */
class SoundEffects(activity: EmuActivity, val enabled: Boolean) {
    val handler = Handler(Looper.getMainLooper())
    val state = RewindTimer()
    val pool: SoundPool? = if (!enabled) null else SoundPool.Builder()
        .setMaxStreams(4)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
        )
        .build()
    val loadedIds = HashMap<String, Int>()
    val activeStreams = HashMap<String, Int>()

    init {
        // loadedIds maps each sound name to the id that SoundPool.load returns for it.
        pool?.let { pool ->
            for ((name, resId) in sounds) loadedIds[name] = pool.load(activity, resId, 1)
        }
    }

    /** Queues [cue] if sound is enabled; a higher cue replaces a lower one still pending. */
    fun play(cue: Cue) {
        if (!enabled) return
        // A deny cue first drops any entry keyed by it from state.cacheByKey.
        if (cue == Cue.DENY) state.cacheByKey.remove(cue)
        val pending = state.mode
        if (pending == null || cue > pending) state.mode = cue
        // A task is posted only when no cue was pending, so cues that arrive before it runs just
        // update state.mode instead of posting again.
        if (pending == null) handler.post(TaskRunnable(5, this))
    }

    companion object {
        val sounds = mapOf(
            "focus" to R.raw.ui_focus,
            "focus_alt" to R.raw.ui_focus_alt,
            "adjust" to R.raw.ui_adjust,
            "tab" to R.raw.ui_tab,
            "back" to R.raw.ui_back,
            "page_back" to R.raw.ui_page_back,
            "page" to R.raw.ui_page,
            "confirm" to R.raw.ui_confirm,
            "detail_open" to R.raw.ui_detail_open,
            "dialog" to R.raw.ui_dialog,
            "deny" to R.raw.ui_deny,
        )
    }
}
