/*
 * Executor that wraps each submitted command in a TaskRunner2 built with mode 19 and the shared
 * listener, then hands it to the wrapped thread pool.
 */
package app.library;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import app.bridge.TaskRunner2;

public final class BoundedExecutor implements Executor {
    public final ThreadPoolExecutor pool;
    public final SyncSession2 listener;

    public BoundedExecutor(ThreadPoolExecutor pool, SyncSession2 listener) {
        this.pool = pool;
        this.listener = listener;
    }

    @Override
    public final void execute(Runnable command) {
        this.pool.execute(new TaskRunner2(command, 19, this.listener));
    }
}
