/*
 * Wraps a Runnable so it runs either as is (kind 0) or after lowering the calling thread's
 * priority (any other kind). Process.setThreadPriority changes the current thread, so the lower
 * priority stays on that thread after the task returns.
 */
package app.bridge;

import android.os.Process;

import com.rallezo.bridge.BridgePlugin;

import java.util.concurrent.ExecutorService;

public final class FdSyncer implements Runnable {
    public final int kind;
    public final Runnable task;

    public FdSyncer(Runnable runnable, int kind) {
        this.kind = kind;
        this.task = runnable;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Runnable runnable = this.task;
        switch (this.kind) {
            case 0:
                ExecutorService executorService = BridgePlugin.workerExecutor;
                runnable.run();
                return;
            default:
                // Run the task at background priority
                Process.setThreadPriority(10);
                runnable.run();
                return;
        }
    }
}
