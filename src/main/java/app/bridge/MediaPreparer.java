/*
 * Creates a MediaPlayer for a short clip and starts its asynchronous preparation, as a Function0
 * that VideoPlaybackTask posts to the main thread. It compares its token with the plugin's
 * tokenCounter, so only the newest request proceeds. It then installs a PlaybackController as the
 * plugin's player, opens the file, and wires the prepare, seek, completion and error listeners
 * with the same token. Any exception stops the player, queues a kind 1 action on the render thread
 * and posts a kind 2 action to the main thread, both tagged with the token.
 */
package app.bridge;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;

import com.rallezo.bridge.GameVideoPlugin;

import java.io.FileInputStream;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;

public final class MediaPreparer implements Function0 {
    public final GameVideoPlugin plugin;
    /**
     * Request number compared with tokenCounter at invoke time; a mismatch makes invoke do
     * nothing.
     */
    public final int token;
    /**
     * Passed to PlaybackController as clampedLength, which also seeds its position.
     */
    public final int maxSize;
    public final String path;
    public final Surface surface;
    /**
     * Passed to MediaPlayer.setLooping.
     */
    public final boolean suffix;
    /**
     * Target volume the controller fades toward; the player itself starts muted.
     */
    public final double volume;

    public MediaPreparer(int token, GameVideoPlugin gameVideoPlugin, String path, Surface surface, int maxSize, boolean suffix, double volume) {
        this.token = token;
        this.plugin = gameVideoPlugin;
        this.path = path;
        this.surface = surface;
        this.maxSize = maxSize;
        this.suffix = suffix;
        this.volume = volume;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        GameVideoPlugin gameVideoPlugin = this.plugin;
        int current = gameVideoPlugin.tokenCounter.get();
        int token = this.token;
        // Skip requests that were superseded before reaching the main thread
        if (token == current) {
            try {
                MediaPlayer mediaPlayer = new MediaPlayer();
                PlaybackController playbackController = new PlaybackController(new PlayerHolder(mediaPlayer), this.maxSize);
                // The controller and lastToken are recorded on the plugin before the file is
                // opened, so a failure while opening happens with this request already installed
                // as player.
                gameVideoPlugin.player = playbackController;
                gameVideoPlugin.lastToken = token;
                // The controller is not prepared yet, so setActive only records the flag here.
                playbackController.setActive(gameVideoPlugin.active);
                playbackController.volumeTarget = (float) this.volume;
                mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(14).setContentType(3).build());
                // With a descriptor source the caller may close the file once setDataSource
                // returns; closeFinally does so on both success and failure.
                FileInputStream fileInputStream = new FileInputStream(this.path);
                try {
                    mediaPlayer.setDataSource(fileInputStream.getFD());
                } catch (Throwable th) {
                    CloseableKt.closeFinally(fileInputStream, th);
                    throw th;
                }
                CloseableKt.closeFinally(fileInputStream, null);
                mediaPlayer.setLooping(this.suffix);
                // Starts muted; PlaybackController.fade raises the volume toward volumeTarget
                // while playing.
                mediaPlayer.setVolume(0.0f, 0.0f);
                // Each listener receives this token and controller, so its callbacks can be
                // matched to this request.
                mediaPlayer.setOnPreparedListener(new VideoPrepareListener(gameVideoPlugin, token, playbackController, mediaPlayer, this.surface));
                mediaPlayer.setOnSeekCompleteListener(new VideoSeekCompleteListener(gameVideoPlugin, token, playbackController));
                mediaPlayer.setOnCompletionListener(new VideoCompletionListener(gameVideoPlugin, token, playbackController));
                mediaPlayer.setOnErrorListener(new VideoErrorListener(gameVideoPlugin, token, playbackController));
                gameVideoPlugin.updateStatus();
                // prepareAsync returns immediately; preparation completes later through the
                // prepared listener set above.
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                // Failure order: stop the player first, then queue the render-thread action, log,
                // and post the main-thread action, all tagged with this token.
                gameVideoPlugin.stopPlayer();
                VideoActionTask videoActionTask = new VideoActionTask(token, 1, gameVideoPlugin);
                gameVideoPlugin.runOnRenderThread(new TaskRunner2(gameVideoPlugin, 4, videoActionTask));
                Log.w("GameVideo", "Cannot play short clip", e);
                gameVideoPlugin.postToMain(new VideoActionTask(token, gameVideoPlugin, 2));
            }
        }
        // A superseded request returns Unit without touching the plugin.
        return Unit.INSTANCE;
    }
}
