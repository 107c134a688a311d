/*
 * Runnable bound to one LibrarySession, used either to report library changes or to close that
 * session. Kinds 0 and 1 both take the plugin's stateLock and emit library_changed,
 * cartridges_changed and database_changed, but only when the plugin's current library is still the
 * expected session. A task queued for a session that has since been replaced therefore emits
 * nothing. Any other kind passes the expected session to closeLibrary.
 */
package app.bridge;

import com.rallezo.bridge.BridgePlugin;

import java.util.concurrent.ExecutorService;

import app.library.LibrarySession;

public final class ChangeNotifier implements Runnable {
    public final int kind;
    public final LibrarySession expected;
    public final BridgePlugin plugin;

    public ChangeNotifier(BridgePlugin bridgePlugin, LibrarySession librarySession, int kind) {
        this.kind = kind;
        this.plugin = bridgePlugin;
        this.expected = librarySession;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                BridgePlugin bridgePlugin = this.plugin;
                LibrarySession librarySession = this.expected;
                // Holding stateLock keeps the identity check and the three emits together, so code
                // that swaps library under the same lock cannot swap it between them.
                synchronized (bridgePlugin.stateLock) {
                    if (bridgePlugin.library == librarySession) {
                        bridgePlugin.emitSignal("library_changed");
                        bridgePlugin.emitSignal("cartridges_changed");
                        bridgePlugin.emitSignal("database_changed");
                    }
                }
                return;
            case 1:
                BridgePlugin bridgePlugin2 = this.plugin;
                LibrarySession librarySession2 = this.expected;
                synchronized (bridgePlugin2.stateLock) {
                    if (bridgePlugin2.library == librarySession2) {
                        bridgePlugin2.emitSignal("library_changed");
                        bridgePlugin2.emitSignal("cartridges_changed");
                        bridgePlugin2.emitSignal("database_changed");
                    }
                }
                return;
            default:
                ExecutorService executorService = BridgePlugin.workerExecutor;
                // The session closed is the one captured at construction, not whatever library is
                // current now.
                this.plugin.closeLibrary(this.expected);
                return;
        }
    }
}
