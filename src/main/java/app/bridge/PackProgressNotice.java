package app.bridge;

import com.rallezo.bridge.BridgePlugin;

/** Host-thread runnable that reports media pack import progress: files copied, bytes copied, total bytes. */
public final class PackProgressNotice implements Runnable {
    public final BridgePlugin plugin;
    public final int files;
    public final long done;
    public final long total;

    public PackProgressNotice(BridgePlugin plugin, int files, long done, long total) {
        this.plugin = plugin;
        this.files = files;
        this.done = done;
        this.total = total;
    }

    @Override
    public final void run() {
        plugin.emitSignal("media_pack_progress", files, done, total);
    }
}
