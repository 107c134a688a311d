/*
 * Holds the latest battery state for a callback. State starts at DEFAULT_STATE with level -1; its
 * kind 0 receiver replaces state and invokes callback whenever a broadcast reports a different
 * state.
 */
package app.bridge;

import android.content.Context;

public final class BatteryMonitor {
    public static final BatteryState DEFAULT_STATE = new BatteryState(-1, false);
    public volatile BatteryState state;
    public Context context;
    public final BridgeThunk callback;
    public final StateReceiver receiver;

    public BatteryMonitor(BridgeThunk bridgeThunk) {
        this.callback = bridgeThunk;
        this.state = DEFAULT_STATE;
        this.receiver = new StateReceiver(0, this);
    }
}
