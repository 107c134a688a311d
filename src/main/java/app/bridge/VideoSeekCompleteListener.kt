/*
 * Seek-complete listener for one playback generation that resumes playback after a seek. If
 * starting throws IllegalStateException, it marks the controller as failed instead. It then
 * refreshes status and schedules a frame check while the controller is playing.
 */
package app.bridge

import android.media.MediaPlayer
import com.rallezo.bridge.GameVideoPlugin

internal class VideoSeekCompleteListener(
    private val plugin: GameVideoPlugin,
    private val generation: Int,
    private val session: PlaybackController,
) : MediaPlayer.OnSeekCompleteListener {
    override fun onSeekComplete(player: MediaPlayer?) {
        // Callbacks from an older generation, or for a controller that has been replaced, are
        // ignored.
        if (generation != plugin.tokenCounter.get() || plugin.player !== session) return
        try {
            session.start()
        } catch (_: IllegalStateException) {
            session.markError()
        }
        plugin.updateStatus()
        if (session.state == "playing") plugin.scheduleFrameCheck()
    }
}
