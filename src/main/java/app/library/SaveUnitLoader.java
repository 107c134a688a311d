/*
 * Lists every save document for a named save, across all the core profiles stored in its file, as
 * a Function0 its caller runs later. It applies the same name, size and busy checks as the
 * single-profile loader, then holds a handle obtained through ProviderCall key 1 for the whole
 * read. A missing save file yields an empty list. Otherwise recovery leftovers are cleaned up, and
 * each profile's snapshots become SyncSaveDocuments. The handle is closed on both success and
 * failure.
 */
package app.library;

import app.capture.ClosableGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class SaveUnitLoader implements Function0 {
    public final String saveName;
    public final long romSize;
    public final SaveSyncManager manager;

    public SaveUnitLoader(String saveName, long romSize, SaveSyncManager manager) {
        this.saveName = saveName;
        this.romSize = romSize;
        this.manager = manager;
    }

    public Object invoke() {
        SaveFiles files = SaveFiles.INSTANCE;
        String saveName = this.saveName;
        if (!SaveFiles.isSha1Name(saveName) && !SaveFiles.isSetOrMultiName(saveName)) {
            throw new IllegalArgumentException("Failed requirement.");
        } else if (this.romSize < 0L) {
            throw new IllegalArgumentException("Failed requirement.");
        } else if ((Boolean) ((Function1) this.manager.support).invoke(saveName)) {
            throw new StateException("save unit is running or unsettled");
        } else {
            ThreadLocal context = ScopedLocks.currentContext;
            SaveSyncManager manager = this.manager;
            // A null handle is reported as running emulator activity and nothing needs closing.
            ClosableGroup lock = (ClosableGroup) ScopedLocks.runInScope(LockKind.ACTIVITY_LOCK, new ProviderCall(manager, 1));
            if (lock == null) {
                throw new StateException("emulator activity is running");
            } else {
                List result;

                try {
                    File cached = SaveFiles.resolveSaveFile((File) manager.storage, saveName);
                    // Files.notExists is false when existence can't be determined, so such a file
                    // takes the read path rather than the empty result.
                    if (Files.notExists(cached.toPath())) {
                        result = EmptyList.INSTANCE;
                    } else {
                        SaveFiles.cleanupRecovery(cached);
                        Iterable profiles = SyncCodec.listCoreProfiles(cached);
                        ArrayList documents = new ArrayList();

                        // Documents are appended profile by profile, in the order listCoreProfiles
                        // gives, with each profile's snapshots in their own order; for example,
                        // two profiles with 2 and 3 snapshots give 5 documents.
                        for (SyncSaveBinding binding : (Iterable<SyncSaveBinding>) profiles) {
                            Iterable snapshots = manager.profileSnapshots(cached, binding);
                            // collectionSizeOrDefault uses the real size when snapshots is a
                            // Collection and 10 otherwise, so the list is usually sized exactly.
                            ArrayList mapped = new ArrayList(CollectionsKt.collectionSizeOrDefault(snapshots, 10));

                            for (SyncSaveSnapshot snapshot : (Iterable<SyncSaveSnapshot>) snapshots) {
                                mapped.add(new SyncSaveDocument(saveName, this.romSize, snapshot, binding));
                            }

                            CollectionsKt.addAll(documents, mapped);
                        }

                        result = documents;
                    }
                } catch (Throwable e) {
                    // closeFinally closes the handle and attaches any close failure to the
                    // rethrown error as suppressed.
                    try {
                        throw e;
                    } finally {
                        CloseableKt.closeFinally(lock, e);
                    }
                }

                // Reached only after the try block completed, so the handle is closed once on each
                // path.
                CloseableKt.closeFinally(lock, null);
                return result;
            }
        }
    }
}
