/*
 * Two-step clip start for GameVideoPlugin. Kind 0 stops the current player and re-posts the same
 * arguments as kind 1 to the render thread. Kind 1 releases the old surfaces and advances
 * releasedToken. If width still equals tokenCounter, it creates a SurfaceTexture from token, wraps
 * it in a Surface, records both on the plugin, resets frameCount and posts a MediaPreparer to the
 * main thread. width is the request number, and task, height, limitCursor and wordBreak reach
 * MediaPreparer as path, maxSize, looping flag and volume.
 */
package app.bridge;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

import com.rallezo.bridge.GameVideoPlugin;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class VideoPlaybackTask implements Function0 {
    public final int kind;
    public final GameVideoPlugin plugin;
    public final String task;
    public final int token;
    public final int width;
    public final int height;
    public final boolean limitCursor;
    public final double wordBreak;

    public VideoPlaybackTask(GameVideoPlugin gameVideoPlugin, int width, int token, String task, int height, boolean limitCursor, double wordBreak, int kind) {
        this.kind = kind;
        this.plugin = gameVideoPlugin;
        this.width = width;
        this.token = token;
        this.task = task;
        this.height = height;
        this.limitCursor = limitCursor;
        this.wordBreak = wordBreak;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int kind = this.kind;
        GameVideoPlugin gameVideoPlugin = this.plugin;
        int width = this.width;
        int token = this.token;
        String task = this.task;
        int height = this.height;
        boolean limitCursor = this.limitCursor;
        double wordBreak = this.wordBreak;
        switch (kind) {
            case 0:
                gameVideoPlugin.stopPlayer();
                // Surface creation is deferred to the render thread; only the player stop happens
                // on the calling thread.
                gameVideoPlugin.runOnRenderThread(new TaskRunner2(gameVideoPlugin, 4, new VideoPlaybackTask(gameVideoPlugin, width, token, task, height, limitCursor, wordBreak, 1)));
                return Unit.INSTANCE;
            default:
                gameVideoPlugin.releaseSurfaces();
                // Every request below width is marked released: width 7 raises releasedToken to at
                // least 6, and the max never lowers it.
                gameVideoPlugin.releasedToken = Math.max(gameVideoPlugin.releasedToken, width - 1);
                // Only the newest request gets a surface
                if (width == gameVideoPlugin.tokenCounter.get()) {
                    try {
                        // SurfaceTexture takes token as its GL texture name, which is why this
                        // branch runs on the render thread.
                        SurfaceTexture surfaceTexture = new SurfaceTexture(token);
                        surfaceTexture.setDefaultBufferSize(240, 160);
                        surfaceTexture.setOnFrameAvailableListener(new FrameAvailableListener(gameVideoPlugin, width));
                        gameVideoPlugin.surfaceTexture = surfaceTexture;
                        Surface surface = new Surface(gameVideoPlugin.surfaceTexture);
                        gameVideoPlugin.surface = surface;
                        gameVideoPlugin.activeToken = width;
                        // frameCount restarts at 0 for the new surface.
                        gameVideoPlugin.frameCount.set(0);
                        gameVideoPlugin.postToMain(new MediaPreparer(width, gameVideoPlugin, task, surface, height, limitCursor, wordBreak));
                    } catch (Exception e) {
                        // On failure any partly built surface is released, and a kind 2 action for
                        // this request is posted to the main thread.
                        gameVideoPlugin.releaseSurfaces();
                        Log.w("GameVideo", "Cannot play short clip", e);
                        gameVideoPlugin.postToMain(new VideoActionTask(width, gameVideoPlugin, 2));
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
