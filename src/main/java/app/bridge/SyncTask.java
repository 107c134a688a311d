/*
 * Runnable with two uses, selected by its constructor. The plugin form schedules a SessionTask
 * carrying the message on the lifecycle, with stamp as the first argument. The scheduler form runs
 * dispatch on the job set and maps any Exception to FAILED. Then, under the scheduler's monitor,
 * it clears scheduled, reports the failure flag and the outcome, and may start pending jobs.
 */
package app.bridge;

import com.rallezo.bridge.BridgePlugin;

import java.util.Set;

import app.library.JobScheduler;
import app.library.SyncOutcome;

public final class SyncTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object payload;
    public final long stamp;

    public SyncTask(BridgePlugin plugin, long stamp, String message) {
        this.kind = 0;
        this.owner = plugin;
        this.stamp = stamp;
        this.payload = message;
    }

    /**
     * stamp is compared with requestCount after dispatch returns.
     */
    public SyncTask(JobScheduler scheduler, Set jobs, long stamp) {
        this.kind = 1;
        this.owner = scheduler;
        this.payload = jobs;
        this.stamp = stamp;
    }

    @Override // java.lang.Runnable
    public final void run() {
        SyncOutcome syncOutcome;
        switch (this.kind) {
            case 0:
                BridgePlugin bridgePlugin = (BridgePlugin) this.owner;
                bridgePlugin.lifecycle.schedule(this.stamp, new LazyInitializer(1), new SessionTask(bridgePlugin, 1, (String) this.payload));
                return;
            default:
                JobScheduler jobScheduler = (JobScheduler) this.owner;
                Set set = (Set) this.payload;
                long stamp = this.stamp;
                try {
                    // dispatch runs outside the scheduler's monitor, so requestCount can change
                    // while it works.
                    syncOutcome = (SyncOutcome) jobScheduler.dispatch.invoke(set);
                } catch (Exception unused) {
                    syncOutcome = SyncOutcome.FAILED;
                }
                synchronized (jobScheduler) {
                    // Cleared first, before the callbacks and runPending run.
                    jobScheduler.scheduled = false;
                    // Even a COMPLETE run reports failure once requestCount no longer equals stamp.
                    boolean failed = syncOutcome != SyncOutcome.COMPLETE || jobScheduler.requestCount != stamp;
                    jobScheduler.onFailure.invoke(Boolean.valueOf(failed));
                    // onFailure receives its flag before onState receives the outcome.
                    jobScheduler.onState.invoke(syncOutcome);
                    // Pending jobs rerun only after a COMPLETE run with immediate, enabled and
                    // automatic all set and a non-empty queue. The callbacks run while the
                    // scheduler's lock is held.
                    if (jobScheduler.immediate && jobScheduler.enabled && jobScheduler.automatic && syncOutcome == SyncOutcome.COMPLETE && !jobScheduler.pendingJobs.isEmpty()) {
                        jobScheduler.runPending();
                    }
                }
                return;
        }
    }
}
