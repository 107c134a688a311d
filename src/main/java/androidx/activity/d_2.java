/*
 * Runnable whose int code picks an action on the stored object: code 0 runs and clears a
 * report-fully-drawn executor's pending runnable, and any other code invalidates a
 * FragmentActivity's menu.
 */
package androidx.activity;

import androidx.fragment.app.FragmentActivity;

public final class d_2 implements Runnable {
    public final int a;
    public final Object b;

    public d_2(int i, Object obj) {
        this.a = i;
        this.b = obj;
    }

    @Override
    public final void run() {
        switch (a) {
            case 0:
                ComponentActivity.ReportFullyDrawnExecutorApi16Impl executor = (ComponentActivity.ReportFullyDrawnExecutorApi16Impl) b;
                Runnable runnable = executor.mRunnable;
                if (runnable != null) {
                    runnable.run();
                    // Cleared after running, so a later run finds null and does nothing.
                    executor.mRunnable = null;
                    return;
                }
                return;
            default:
                ((FragmentActivity) b).invalidateMenu();
                return;
        }
    }
}
