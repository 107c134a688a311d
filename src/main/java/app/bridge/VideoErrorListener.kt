/*
 * Error listener bound to one playback generation. It acts only while that generation is current
 * and its controller is still the plugin's player, marking the controller as failed and refreshing
 * the plugin status.
 */
package app.bridge

import android.media.MediaPlayer
import com.rallezo.bridge.GameVideoPlugin

internal class VideoErrorListener(
    private val plugin: GameVideoPlugin,
    private val generation: Int,
    private val session: PlaybackController,
) : MediaPlayer.OnErrorListener {
    override fun onError(player: MediaPlayer?, what: Int, extra: Int): Boolean {
        if (generation == plugin.tokenCounter.get() && plugin.player === session) {
            try {
                session.markError()
            } catch (_: IllegalStateException) {
                session.markError()
            }
            plugin.updateStatus()
            if (session.state == "playing") plugin.scheduleFrameCheck()
        }
        // Returning true tells MediaPlayer the error was handled, so it does not go on to call the
        // completion listener.
        return true
    }
}
