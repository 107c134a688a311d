/*
 * Function0 with two modes over a SaveSyncManager. Mode 1 reports whether the device folder does
 * not exist. Mode 0 runs mode 1 under the FILES lock, then either returns an empty archive or
 * cleans up and parses the history index file.
 */
package app.library;

import java.io.File;
import java.nio.file.Files;

import app.bridge.DispatchFunction2;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

public final class SyncHistoryTask implements Function0 {
    public final int mode;
    public final SaveSyncManager manager;

    public SyncHistoryTask(SaveSyncManager manager, int mode) {
        this.mode = mode;
        this.manager = manager;
    }

    @Override
    public final Object invoke() {
        SaveSyncManager manager = this.manager;
        switch (this.mode) {
            case 0: {
                ThreadLocal scope = ScopedLocks.currentContext;
                SyncHistoryArchive archive;
                // Mode 1 reports whether the device folder is missing.
                if ((Boolean) ScopedLocks.runInScope(LockKind.FILES, new SyncHistoryTask(manager, 1))) {
                    archive = new SyncHistoryArchive(new SyncHistory(), MapsKt.emptyMap(), MapsKt.emptyMap());
                } else {
                    SaveFiles saveFiles = SaveFiles.INSTANCE;
                    // Recovery cleanup runs before the index is read, so the read sees the folder
                    // as it is after cleanup.
                    SaveFiles.cleanupRecovery(manager.deviceDir());
                    archive = manager.parseHistory(SaveFiles.readAllBytes(new File(manager.deviceDir(), "sync-history-index.json")), new DispatchFunction2(17, manager));
                }
                return archive;
            }
            default:
                // Files.notExists returns false when existence cannot be determined, so a folder
                // whose existence cannot be checked goes down the parse path.
                return Files.notExists(manager.deviceDir().toPath());
        }
    }
}
