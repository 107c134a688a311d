/*
 * Runs a boolean check, stores its result under a lock, and hands a TaskRunnable for this object
 * to the callback on the first completion only.
 */
package app.bridge;

import app.events.TaskRunnable;

public final class AsyncCheck {
    public boolean result;
    public boolean finished;
    public final BridgeThunk check;
    public final BridgeConsumer callback;
    public final BridgeConsumer complete;
    public final Object lock;

    public AsyncCheck(BridgeThunk check, BridgeConsumer callback, BridgeConsumer complete) {
        this.check = check;
        this.callback = callback;
        this.complete = complete;
        this.lock = new Object();
    }

    public final void runCheck() {
        boolean passed = false;
        try {
            // Any exception thrown by the check counts as a failed check, leaving passed false.
            passed = ((Boolean) this.check.invoke()).booleanValue();
        } catch (Exception e) {
        }
        boolean z = passed;
        synchronized (this.lock) {
            this.result = z;
            // A repeat call still overwrites result but returns before the callback, so the
            // callback runs at most once.
            if (this.finished) {
                return;
            }
            this.finished = true;
        }
        this.callback.invoke(new TaskRunnable(2, this));
    }
}
