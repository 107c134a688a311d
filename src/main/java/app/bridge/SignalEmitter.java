/*
 * Reports the end of a background job to the plugin. Kind 0 emits content_update_finished and any
 * other kind emits media_pack_finished, each with result as its argument. When changed is true,
 * library_changed and then cartridges_changed follow the finished signal.
 */
package app.bridge;

import com.rallezo.bridge.BridgePlugin;

import java.util.concurrent.ExecutorService;

public final class SignalEmitter implements Runnable {
    public final int kind;
    public final BridgePlugin plugin;
    public final String result;
    /**
     * False limits output to the single finished signal.
     */
    public final boolean changed;

    public SignalEmitter(BridgePlugin plugin, String result, boolean changed, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.result = result;
        this.changed = changed;
    }

    @Override // java.lang.Runnable
    public final void run() {
        boolean changed = this.changed;
        BridgePlugin bridgePlugin = this.plugin;
        String result = this.result;
        switch (this.kind) {
            case 0:
                ExecutorService executorService = BridgePlugin.workerExecutor;
                bridgePlugin.emitSignal("content_update_finished", result);
                if (changed) {
                    bridgePlugin.emitSignal("library_changed");
                    bridgePlugin.emitSignal("cartridges_changed");
                    return;
                }
                return;
            default:
                ExecutorService executorService2 = BridgePlugin.workerExecutor;
                bridgePlugin.emitSignal("media_pack_finished", result);
                if (changed) {
                    bridgePlugin.emitSignal("library_changed");
                    bridgePlugin.emitSignal("cartridges_changed");
                    return;
                }
                return;
        }
    }
}
