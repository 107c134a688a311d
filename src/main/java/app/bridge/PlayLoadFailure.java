/*
 * Reports an exception thrown while starting playback. run posts a BridgeSignalTask carrying the
 * exception message to the host thread. It then emits play_finished with one argument: a report
 * built from source, loop and a failed SettleResult, stamped with the plugin's current sync state.
 */
package app.bridge;

import com.rallezo.bridge.BridgePlugin;

import java.util.List;
import java.util.concurrent.ExecutorService;

import app.lorbetix.EmuHelpers;
import app.library.PlatformStamps;
import app.library.SettleResult;

public final class PlayLoadFailure implements Runnable {
    public final BridgePlugin plugin;

    public final Exception error;

    public final String source;

    public final boolean loop;

    public final String detail;

    public PlayLoadFailure(BridgePlugin plugin, Exception error, String source, boolean loop, String detail) {
        this.plugin = plugin;
        this.error = error;
        this.source = source;
        this.loop = loop;
        this.detail = detail;
    }

    /** 起播抛错：在宿主线程报错，并以加载失败的结果发出 play_finished 信号。 */
    @Override
    public final void run() {
        ExecutorService w = BridgePlugin.workerExecutor;
        String s = error.getMessage();
        // An exception with no message still yields non-null text for the signal task.
        if (s == null) s = "启动不了";
        Object[] args = new Object[1];
        plugin.runOnHostThread(new BridgeSignalTask(plugin, s, 3));
        List stamp = PlatformStamps.CHANGE_EVENTS;
        SettleResult result = new SettleResult(true, null, "加载失败", detail);
        args[0] = PlatformStamps.injectStamp(EmuHelpers.buildReport(source, loop, result), plugin.currentSyncState());
        // Emitted from whatever thread runs this task, not through runOnHostThread.
        plugin.emitSignal("play_finished", args);
    }
}
