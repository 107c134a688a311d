package app.bridge;

import android.media.MediaPlayer;
import android.view.Surface;

import com.rallezo.bridge.GameVideoPlugin;

/**
 * MediaPlayer.OnPreparedListener：视频解码就绪回调。
 * <p>
 * 接上 Surface；有起始位置则先 seek，否则直接起播。过期回调不动状态。
 */
public final class VideoPrepareListener implements MediaPlayer.OnPreparedListener {
    public final GameVideoPlugin plugin;

    public final int generation;

    public final PlaybackController session;

    public final MediaPlayer player;

    public final Surface surface;

    public VideoPrepareListener(GameVideoPlugin plugin, int generation, PlaybackController session, MediaPlayer player, Surface surface) {
        this.plugin = plugin;
        this.generation = generation;
        this.session = session;
        this.player = player;
        this.surface = surface;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        GameVideoPlugin plugin = this.plugin;
        int generation = this.generation;
        PlaybackController session = this.session;
        MediaPlayer player = this.player;
        Surface surface = this.surface;
        // 过期回调须退场，不能改状态。
        if (generation != plugin.tokenCounter.get() || plugin.player != session) return;
        try {
            // The surface is attached before seeking or starting, and even when the session was
            // already released.
            player.setSurface(surface);
            // 已被释放则不动状态。
            if (!session.released) {
                long dur = session.clampedLength;
                // The positive value in clampedLength is the position to seek to; zero or less starts
                // playback from the beginning.
                if (dur > 0L) {
                    // 非起点：先 seek 到记录的位置。
                    session.state = "seeking";
                    ((MediaPlayer) session.player.mediaPlayer).seekTo(dur, MediaPlayer.SEEK_CLOSEST);
                } else {
                    session.start();
                }
            }
        } catch (IllegalStateException e) {
            // An IllegalStateException from setSurface, seekTo or start marks the session as
            // errored, and the status is still updated below.
            session.markError();
        }
        plugin.updateStatus();
        // A frame check is scheduled only when start left the session playing; the seeking path
        // schedules none here.
        if (session.state.equals("playing")) {
            plugin.scheduleFrameCheck();
        }
    }
}
