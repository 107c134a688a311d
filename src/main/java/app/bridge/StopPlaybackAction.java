/*
 * Function0 that ends the plugin's playback. It writes generation into textureId, then chooses
 * between a faded stop and an immediate stopPlayer call. Either way it finishes by clearing
 * statusJson to an empty JSON object.
 */
package app.bridge;

import com.rallezo.bridge.GameVideoPlugin;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class StopPlaybackAction implements Function0 {
    public final GameVideoPlugin plugin;

    public final int generation;

    public final boolean keepPlaying;

    public StopPlaybackAction(GameVideoPlugin plugin, int generation, boolean keepPlaying) {
        this.plugin = plugin;
        this.generation = generation;
        this.keepPlaying = keepPlaying;
    }

    @Override
    public final Object invoke() {
        GameVideoPlugin plugin = this.plugin;
        int generation = this.generation;
        boolean keepPlaying = this.keepPlaying;
        plugin.textureId = generation;
        // 正在播放且音量非零时转入 stopping，否则直接停止。
        if (keepPlaying
                && plugin.active
                && plugin.player != null
                && !plugin.player.released
                && plugin.player.state.equals("playing")
                && plugin.player.volumeScale != 0f) {
            // The fade-out steps are scaled by the volume the session had when it entered stopping.
            plugin.player.stopVolume = plugin.player.volumeScale;
            plugin.player.state = "stopping";
        } else {
            // Reached when keepPlaying is false, the plugin is inactive, there is no player or it
            // is released, the state is not playing, or the volume is zero.
            plugin.stopPlayer();
        }
        plugin.statusJson = "{}";
        return Unit.INSTANCE;
    }
}
