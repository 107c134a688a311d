/*
 * Completion callback with two guards: generation is checked against tokenCounter, and session
 * identity against plugin.player. Only when both match does it touch the session. After that,
 * updateStatus runs whether the position read succeeded or fell into markError.
 */
package app.bridge;

import android.media.MediaPlayer;

import com.rallezo.bridge.GameVideoPlugin;

/**
 * MediaPlayer.OnCompletionListener：播放器自然播完一轮。
 * <p>
 * 记下当前播放位置并标记 completed；过期回调或已换会话时不动状态。
 */
public final class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    public final GameVideoPlugin plugin;

    public final int generation;

    public final PlaybackController session;

    public VideoCompletionListener(GameVideoPlugin plugin, int generation, PlaybackController session) {
        this.plugin = plugin;
        this.generation = generation;
        this.session = session;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        int currentGen = plugin.tokenCounter.get();
        if (generation != currentGen) return; // 过期回调，退场。
        PlaybackController p = plugin.player;
        if (p != session) return; // 已不是当前会话。
        try {
            if (!session.released) {
                // If this read throws, state stays unset and the session is marked errored
                // instead.
                session.position = ((MediaPlayer) session.player.mediaPlayer).getCurrentPosition();
                session.state = "completed";
            }
        } catch (IllegalStateException e) {
            session.markError();
        }
        plugin.updateStatus();
        // The block above sets completed, so this fires only when that block did not run, such as
        // for a released session still marked playing.
        if (session.state.equals("playing")) plugin.scheduleFrameCheck();
    }
}
