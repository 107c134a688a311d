/*
 * Self-reposting runnable with three modes chosen by kind: a video-player tick that fades by
 * elapsed time and reschedules every 16 ms while playing or stopping, and two key-repeat loops
 * that re-handle a held key every 100 ms until none is held.
 */
package app.bridge;

import android.os.SystemClock;

import com.rallezo.bridge.GameVideoPlugin;

import app.lorbetix.LorbeTixView;
import app.cheats.GamepadOverlay;

public final class ViewUpdateRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ViewUpdateRunnable(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }
    
    @Override
    public final void run() {
        switch (kind) {
            case 0:
                GameVideoPlugin bridgePlugin = (GameVideoPlugin) target;
                PlaybackController mediaPlayer = bridgePlugin.player;
                if (mediaPlayer != null) {
                    long clockNanos = SystemClock.elapsedRealtimeNanos();
                    try {
                        // Seconds since the last tick, capped at 0.1, so a 0.5 s gap fades by only
                        // 0.1.
                        float dt = (float) ((clockNanos - bridgePlugin.lastFrameTime) / 1000000000.0d);
                        mediaPlayer.fade(dt > 0.1f ? 0.1f : dt);
                    } catch (IllegalStateException unused) {
                        mediaPlayer.markError();
                    }
                    // Updated even after an error, so the next delta starts from this tick.
                    bridgePlugin.lastFrameTime = clockNanos;
                    // A stopped player with a positive texture id is torn down, and the loop ends
                    // without a status update.
                    if (mediaPlayer.state.equals("stopped") && bridgePlugin.textureId > 0) {
                        bridgePlugin.stopPlayer();
                        return;
                    }
                    bridgePlugin.updateStatus();
                    // In any other state the loop ends until something posts this runnable again.
                    if (mediaPlayer.state.equals("playing") || mediaPlayer.state.equals("stopping")) {
                        bridgePlugin.mainHandler.postDelayed(this, 16);
                        return;
                    }
                    return;
                }
                return;
            case 1:
                LorbeTixView lorbeTixView = (LorbeTixView) target;
                int i = lorbeTixView.getHeldCount();
                // A held count of 0 ends the repeat loop.
                if (i != 0) {
                    lorbeTixView.handleKey(i);
                    lorbeTixView.postDelayed(this, 100);
                    return;
                }
                return;
            default:
                GamepadOverlay kPadOverlay = (GamepadOverlay) target;
                // 0 is View.VISIBLE, so the repeat loop stops as soon as the overlay is hidden.
                if (kPadOverlay.getVisibility() == 0) {
                    int i2 = kPadOverlay.getHeldKey();
                    if (i2 != 0) {
                        kPadOverlay.handleKeyInput(i2, true);
                        kPadOverlay.getRepeatHandler().postDelayed(this, 100);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
