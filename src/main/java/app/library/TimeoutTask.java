/*
 * Runnable bound to one LanServiceDiscovery. Mode 0 runs resolveNext. Any other mode acts as the
 * resolve deadline: a resolve still in flight is abandoned and the next queued service is started.
 */
package app.library;

public final class TimeoutTask implements Runnable {
    public final int mode;
    public final LanServiceDiscovery owner;

    public TimeoutTask(LanServiceDiscovery lanServiceDiscovery, int i) {
        this.mode = i;
        this.owner = lanServiceDiscovery;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.owner.resolveNext();
                return;
            default:
                LanServiceDiscovery lanServiceDiscovery = this.owner;
                boolean timedOut = false;
                synchronized (lanServiceDiscovery.lock) {
                    // Acts only if the resolve is still busy. If the resolve has already finished,
                    // the timeout does nothing.
                    if (lanServiceDiscovery.resolveBusy) {
                        lanServiceDiscovery.resolveBusy = false;
                        timedOut = true;
                        // Raising the token makes the abandoned resolve's callback token differ
                        // from resolveToken.
                        lanServiceDiscovery.resolveToken += 1;
                        lanServiceDiscovery.log("resolve timeout " + lanServiceDiscovery.stateSummary());
                    }
                }
                if (timedOut) {
                    // Called after leaving the lock, because resolveNext takes the same lock
                    // itself.
                    lanServiceDiscovery.resolveNext();
                }
                return;
        }
    }
}
