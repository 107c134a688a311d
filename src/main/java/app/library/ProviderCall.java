/*
 * Function0 that the save loaders pass to ScopedLocks.runInScope. Invoking it returns what
 * SyncActivityLocks.acquireSaveRoot gives for the manager's storage File, and the loaders cast
 * that result to ClosableGroup and treat null as running emulator activity.
 */
package app.library;

import app.capture.SyncActivityLocks;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.functions.Function0;

public final class ProviderCall implements Function0 {
    public final int key;
    public final SaveSyncManager manager;

    public ProviderCall(SaveSyncManager manager, int key) {
        this.key = key;
        this.manager = manager;
    }

    public Object invoke() {
        SaveSyncManager manager = this.manager;
        // The switch has a case for each key, including any unknown key, but every case makes the
        // same acquireSaveRoot call, so the result never depends on key. SaveProfileLoader passes
        // 0 and SaveUnitLoader passes 1.
        switch (this.key) {
            case 0:
                {
                    ConcurrentHashMap locks = SyncActivityLocks.locks;
                    // The cast requires manager.storage to be a File; any other type throws
                    // ClassCastException.
                    return SyncActivityLocks.acquireSaveRoot((File) manager.storage);
                }
            case 1:
                {
                    ConcurrentHashMap locks = SyncActivityLocks.locks;
                    return SyncActivityLocks.acquireSaveRoot((File) manager.storage);
                }
            case 2:
                {
                    ConcurrentHashMap locks = SyncActivityLocks.locks;
                    return SyncActivityLocks.acquireSaveRoot((File) manager.storage);
                }
            default:
                {
                    ConcurrentHashMap locks = SyncActivityLocks.locks;
                    return SyncActivityLocks.acquireSaveRoot((File) manager.storage);
                }
        }
    }
}
