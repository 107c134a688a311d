/*
 * Function0 whose kind selects the work. Kinds 0 and 2 return whether plugin.library is the very
 * same object as target. Kind 1 and every other kind post a ChangeNotifier for target to the host
 * thread, with flag 1 or 0, and return Unit.
 */
package app.bridge;

import com.rallezo.bridge.BridgePlugin;

import java.util.concurrent.ExecutorService;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.library.LibrarySession;

public final class PluginAction implements Function0 {
    /**
     * Values other than 0, 1 and 2 all take the default branch.
     */
    public final int kind;

    public final BridgePlugin plugin;

    /**
     * Checked by identity, not equals, so an equal but distinct session counts as replaced.
     */
    public final LibrarySession target;

    public PluginAction(BridgePlugin plugin, LibrarySession target, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                // target 是否仍是当前会话。
                return plugin.library != target ? false : true;
            }
            case 1: {
                ExecutorService w = BridgePlugin.workerExecutor;
                BridgePlugin plugin = this.plugin;
                LibrarySession target = this.target;
                plugin.runOnHostThread(new ChangeNotifier(plugin, target, 1));
                return Unit.INSTANCE;
            }
            case 2: {
                // 同 kind=0。
                return plugin.library != target ? false : true;
            }
            default: {
                ExecutorService w = BridgePlugin.workerExecutor;
                BridgePlugin plugin = this.plugin;
                LibrarySession target = this.target;
                plugin.runOnHostThread(new ChangeNotifier(plugin, target, 0));
                return Unit.INSTANCE;
            }
        }
    }
}
