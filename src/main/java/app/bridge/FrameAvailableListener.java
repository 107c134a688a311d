/*
 * SurfaceTexture frame listener tagged with a token id; it sets the plugin's frame-ready flag only
 * when both the token and the texture are current.
 */
package app.bridge;

import android.graphics.SurfaceTexture;

import com.rallezo.bridge.GameVideoPlugin;

public final class FrameAvailableListener implements SurfaceTexture.OnFrameAvailableListener {
    public final GameVideoPlugin plugin;
    public final int id;

    public FrameAvailableListener(GameVideoPlugin gameVideoPlugin, int i) {
        this.plugin = gameVideoPlugin;
        this.id = i;
    }
    
    @Override
    public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
        GameVideoPlugin gameVideoPlugin = plugin;
        int i = id;
        Object obj = gameVideoPlugin.lock;
        synchronized (obj) {
            // Checked under the plugin lock, so a callback from an older token or a replaced
            // SurfaceTexture is dropped and never sets frameReady.
            if (i == gameVideoPlugin.tokenCounter.get() && gameVideoPlugin.surfaceTexture == surfaceTexture) {
                gameVideoPlugin.frameReady.set(true);
            }
        }
    }
}
