package app.library;

import app.bridge.SyncTask;

import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/**
 * Collects queued items and hands them to the executor as one batch at a time, tagging each batch
 * with the generation read when it was taken.
 */
public final class JobScheduler {
    public boolean scheduled;
    public boolean pendingRerun;
    public boolean paused;
    public boolean running;
    public long generation;
    public final BatchExecutor executor;
    public final FlagCallback onFinished;
    public final FlagCallback onError;
    public final Function1 stateListener;
    public final LinkedHashSet pending;

    public JobScheduler(BatchExecutor executor, FlagCallback onFinished, FlagCallback onError) {
        IndexedLambda listener = new IndexedLambda(22);
        this.executor = executor;
        this.onFinished = onFinished;
        this.onError = onError;
        stateListener = listener;
        pending = new LinkedHashSet<>();
        new LinkedHashSet<>();
    }

    /**
     * Clears the flags and the queue under the lock; running and generation are left as they are.
     */
    public final synchronized void reset() {
        scheduled = false;
        pendingRerun = false;
        pending.clear();
    }

    /**
     * Drains every pending item into one batch and submits it. If submission throws, the items go
     * back into pending and the exception is rethrown.
     */
    public final void scheduleBatch() {
        Set pending = this.pending;
        Set batch = CollectionsKt.toSet(pending);
        pending.clear();
        // The generation is read before submission, so the task carries the value from when the
        // batch was taken.
        long generation = this.generation;
        running = true;
        Function1 stateListener = this.stateListener;
        stateListener.invoke(null);
        try {
            executor.execute(new SyncTask(this, batch, generation));
            return;
        } catch (RuntimeException e) {
            // 提交失败时把批次放回待处理集合
            running = false;
            // Items queued in the meantime keep their place, and returned items that were queued
            // again are not duplicated.
            CollectionsKt.addAll(pending, batch);
            Boolean failed = Boolean.TRUE;
            onError.invoke(failed);
            stateListener.invoke(BatchState.FAILED);
            throw e;
        }
    }
}
