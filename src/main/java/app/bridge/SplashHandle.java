package app.bridge;

import android.window.SplashScreenView;

/**
 * 启动开屏可移除句柄。
 */
public final class SplashHandle {
    public SplashScreenView view;
    public boolean exitStarted;
    public boolean shown;
    public volatile boolean released;

    /** 摘视图并标已除。 */
    public final void removeSplash() {
        SplashScreenView v = view;
        if (v != null) v.remove();
        // view is cleared and released is set even when view was null, so a repeat call does not
        // remove twice.
        view = null;
        released = true;
    }
}
