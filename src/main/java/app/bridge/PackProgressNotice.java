package app.bridge;

import com.rallezo.bridge.BridgePlugin;

/** Host-thread runnable that reports media pack import progress (media_pack_progress). */
public final class PackProgressNotice implements Runnable {
    public final BridgePlugin plugin;
    public final int percent;
    public final long done;
    public final long total;

    public PackProgressNotice(BridgePlugin plugin, int percent, long done, long total) {
        this.plugin = plugin;
        this.percent = percent;
        this.done = done;
        this.total = total;
    }

    @Override
    public final void run() {
        plugin.emitSignal("media_pack_progress", percent, done, total);
    }
}
