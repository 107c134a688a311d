package app.library;

import app.bridge.SyncTask;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/**
 * Collects queued items and hands them to the executor as one batch at a time, tagging each batch
 * with the generation read when it was taken.
 */
public final class JobScheduler {
    /** A batch is on the executor; the task clears it when the batch is done. */
    public boolean scheduled;
    /** Requests run at once instead of waiting for the next batch. */
    public boolean immediate;
    /** Automatic sync is on (the session's "automatic"). */
    public boolean automatic;
    /** Sync is enabled (the session's "enabled"). */
    public boolean enabled;
    /** Counts the requests taken; a batch carries the value read when it was taken. */
    public long requestCount;
    public final Executor executor;
    public final Function1<Boolean, Unit> onFinished;
    public final Function1<Boolean, Unit> onFailure;
    public final Function1 stateListener;
    public final Function1 onState;
    public final LinkedHashSet pending;
    public final LinkedHashSet pendingJobs;
    /** Runs one batch of triggers and returns its SyncOutcome; by default there is nothing to do. */
    public Function1 dispatch = batch -> SyncOutcome.COMPLETE;

    public JobScheduler(Executor executor, Function1<Boolean, Unit> onFinished, Function1<Boolean, Unit> onError) {
        CursorRowMapper listener = new CursorRowMapper(22);
        this.executor = executor;
        this.onFinished = onFinished;
        this.onFailure = onError;
        stateListener = listener;
        onState = listener;
        pending = new LinkedHashSet<>();
        pendingJobs = pending;
        new LinkedHashSet<>();
    }

    /**
     * Clears the flags and the queue under the lock; enabled and requestCount are left as they are.
     */
    public final synchronized void reset() {
        scheduled = false;
        immediate = false;
        pending.clear();
    }

    /** Drops the queued triggers; a batch already on the executor runs to its end. */
    public final synchronized void cancelScheduled() {
        pending.clear();
    }

    /** Without an address nothing stays queued. */
    public final void onAddressChanged() {
        reset();
    }

    /** Tells the state listener that triggers wait (null) or that none are left. */
    public final void onPendingChanged(boolean waiting) {
        stateListener.invoke(waiting ? null : SyncOutcome.COMPLETE);
    }

    public final void runNow() {
        scheduleBatch();
    }

    public final void runPending() {
        scheduleBatch();
    }

    // The session's accessors for enabled, automatic, requestCount and pending.
    public final boolean getEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean getAutomatic() {
        return automatic;
    }

    public final void setAutomatic(boolean automatic) {
        this.automatic = automatic;
    }

    public final long getRequestCount() {
        return requestCount;
    }

    public final void setRequestCount(long count) {
        requestCount = count;
    }

    public final Set getPendingTriggers() {
        return pending;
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
        long generation = this.requestCount;
        scheduled = true;
        Function1 stateListener = this.stateListener;
        stateListener.invoke(null);
        try {
            executor.execute(new SyncTask(this, batch, generation));
            return;
        } catch (RuntimeException e) {
            // 提交失败时把批次放回待处理集合
            scheduled = false;
            // Items queued in the meantime keep their place, and returned items that were queued
            // again are not duplicated.
            CollectionsKt.addAll(pending, batch);
            Boolean failed = Boolean.TRUE;
            onFailure.invoke(failed);
            stateListener.invoke(SyncOutcome.FAILED);
            throw e;
        }
    }
}
