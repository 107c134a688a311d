package app.events

import android.os.SystemClock
import app.bridge.AsyncCheck
import app.bridge.SplashHandle
import app.cheats.Cue
import app.cheats.FpsOverlayView
import app.cheats.RewindTimer
import app.cheats.SoundEffects
import app.library.PhaseLog

/**
 * A posted task, chosen by [kind]: 5 plays the menu cue SoundEffects holds pending, 7 wakes the
 * FPS/hint overlay for its next frame, 3 takes the startup cover down, 2 hands an AsyncCheck's
 * result to its completion, 9 delivers a PhaseLog's queued phases.
 */
class TaskRunnable(private val kind: Int, private val target: Any) : Runnable {
    override fun run() {
        when (kind) {
            2 -> {
                val check = target as AsyncCheck
                // The newest result counts: a later check may still have overwritten it. Clearing
                // finished lets the next check dispatch again.
                check.complete.invoke(synchronized(check.lock) { check.finished = false; check.result })
            }
            // The startup cover is gone at the latest a second after the UI said it is ready.
            3 -> (target as SplashHandle).removeSplash()
            5 -> playPending(target as SoundEffects)
            7 -> (target as FpsOverlayView).requestFrame()
            9 -> (target as PhaseLog).deliver()
            else -> throw IllegalArgumentException("task kind $kind")
        }
    }

    private fun playPending(effects: SoundEffects) {
        val state = effects.state
        val cue: Cue = state.mode ?: return
        state.mode = null
        // A cue repeated within its minimum gap (focus and adjust: 60 ms) is not played again.
        val now = SystemClock.uptimeMillis()
        val gap = (RewindTimer.cueDurations as Map<*, *>)[cue] as Long?
        val last = state.cacheByKey[cue] as Long?
        if (gap != null && last != null && now - last < gap) return
        state.cacheByKey[cue] = now
        val pool = effects.pool ?: return
        val id = effects.loadedIds[cue.sound] ?: return
        effects.activeStreams[cue.sound] = pool.play(id, 1f, 1f, 1, 0, 1f)
    }
}
