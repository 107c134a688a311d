/*
 * Runnable that schedules a BridgeThunk on the plugin's lifecycle, passing its stored long as the
 * first argument. Each kind picks a different thunk kind: 0 gives 6, 1 gives 12, 2 gives 7, 3
 * gives 8, 4 gives 11, and any other value gives 9. Every branch passes a fresh LazyInitializer(1)
 * as the second argument.
 */
package app.bridge;

import com.rallezo.bridge.BridgePlugin;

public final class ServiceCallTask implements Runnable {
    public final int kind;
    public final long delay;
    public final BridgePlugin plugin;

    /**
     * The kind-to-thunk mapping is fixed inside run, so a new thunk target needs a new case there.
     */
    public ServiceCallTask(BridgePlugin bridgePlugin, long delay, int kind) {
        this.kind = kind;
        this.plugin = bridgePlugin;
        this.delay = delay;
    }

    @Override // java.lang.Runnable
    public final void run() {
        BridgePlugin bridgePlugin = this.plugin;
        switch (this.kind) {
            case 0:
                bridgePlugin.lifecycle.schedule(this.delay, new LazyInitializer(1), new BridgeThunk(bridgePlugin, 6));
                return;
            case 1:
                bridgePlugin.lifecycle.schedule(this.delay, new LazyInitializer(1), new BridgeThunk(bridgePlugin, 12));
                return;
            case 2:
                bridgePlugin.lifecycle.schedule(this.delay, new LazyInitializer(1), new BridgeThunk(bridgePlugin, 7));
                return;
            case 3:
                bridgePlugin.lifecycle.schedule(this.delay, new LazyInitializer(1), new BridgeThunk(bridgePlugin, 8));
                return;
            case 4:
                bridgePlugin.lifecycle.schedule(this.delay, new LazyInitializer(1), new BridgeThunk(bridgePlugin, 11));
                return;
            default:
                bridgePlugin.lifecycle.schedule(this.delay, new LazyInitializer(1), new BridgeThunk(bridgePlugin, 9));
                return;
        }
    }
}
