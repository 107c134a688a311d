/*
 * Executor that runs each task inline on the calling thread when kind is 0, and otherwise starts a
 * new thread named gba-launch-prepare for each task.
 */
package launch;

import java.util.concurrent.Executor;

public final class DirectOrThreadExecutor implements Executor {
    public final int kind;

    public DirectOrThreadExecutor(int i) {
        this.kind = i;
    }

    @Override
    public final void execute(Runnable runnable) {
        switch (this.kind) {
            case 0:
                runnable.run();
                return;
            default:
                new Thread(runnable, "gba-launch-prepare").start();
                return;
        }
    }
}
