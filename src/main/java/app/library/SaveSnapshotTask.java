/*
 * Function0 whose mode picks the job. Modes 0 and 1 both look up slotName in the save database.
 * Any other mode takes the save-root locks, refuses a slot whose session is live, and builds a
 * SyncRetentionSummary from a RestoreIndex. Every Throwable leaves through sneakyThrow unchanged,
 * including checked ones.
 */
package app.library;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.capture.ClosableGroup;
import app.capture.SyncActivityLocks;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.enums.EnumEntries;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;

public final class SaveSnapshotTask implements Function0 {
    public final int mode;
    public final SaveManager unit;
    public final String slotName;

    public SaveSnapshotTask(SaveManager saveManager, String str, int i) {
        this.mode = i;
        this.unit = saveManager;
        this.slotName = str;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.mode) {
                case 0:
                    return this.unit.database.saves.find(this.slotName);
                case 1:
                    return this.unit.database.saves.find(this.slotName);
                default:
                    ConcurrentHashMap concurrentHashMap = SyncActivityLocks.locksByPath;
                    SaveManager saveManager = this.unit;
                    ClosableGroup locks = SyncActivityLocks.acquireSaveRoot(saveManager.savesRoot);
                    // A null lock group means the save root could not be locked, and the task
                    // fails before any files are read.
                    if (locks == null) {
                        throw new StateException("emulator activity is running");
                    }
                    SyncRetentionSummary summary;
                    try {
                        // This check sits inside the try, so its StateException still releases the
                        // locks.
                        if (saveManager.matchesSession(this.slotName)) {
                            throw new StateException("save unit is running or unsettled");
                        }
                        summary = restoreIndexSnapshot(saveManager, this.slotName, saveManager.savesRoot);
                    } catch (Throwable throwable) {
                        try {
                            throw throwable;
                        } finally {
                            // Kotlin's closeFinally closes the group and attaches any close
                            // failure as suppressed on the original throwable, which then
                            // propagates.
                            CloseableKt.closeFinally(locks, throwable);
                        }
                    }
                    // On success the locks are closed only after the summary has been fully built.
                    CloseableKt.closeFinally(locks, null);
                    return summary;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static SyncRetentionSummary restoreIndexSnapshot(SaveManager saveManager, String slotName, File savesRoot) {
        String base = saveManager.getBase();
        ColumnSelector condition = new ColumnSelector(25);
        // ColumnSelector(25) is passed to RestoreIndex as its Function1 argument.
        RestoreIndex index = new RestoreIndex(savesRoot, slotName, base, null, (kotlin.jvm.functions.Function1) condition);
        Iterable scannedItems = index.entries;
        SyncHistoryArchive snapshot = index.snapshot;
        SaveFiles saveFiles = SaveFiles.INSTANCE;
        File primarySave = SaveFiles.resolveSaveFile(savesRoot, slotName);
        SyncHistory syncHistory = snapshot.getHistory();

        EnumEntries units = SyncUnit2.getEntries();
        int localCapacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(units, 10));
        // Map capacity is sized from the number of SyncUnit2 entries, with a floor of 16.
        // LinkedHashMap keeps the entries in enum declaration order.
        LinkedHashMap localStatusMap = new LinkedHashMap(localCapacity < 16 ? 16 : localCapacity);
        for (Object unitName : units) {
            // The first map resolves each unit's status with false as the last argument, and the
            // second map uses true.
            localStatusMap.put(unitName, SaveManager.resolveStatus(saveManager, index, primarySave, slotName, (SyncUnit2) unitName, false));
        }

        EnumEntries latestUnits = SyncUnit2.getEntries();
        int latestCapacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(latestUnits, 10));
        LinkedHashMap latestStatusMap = new LinkedHashMap(latestCapacity < 16 ? 16 : latestCapacity);
        for (Object unitName : latestUnits) {
            latestStatusMap.put(unitName, SaveManager.resolveStatus(saveManager, index, primarySave, slotName, (SyncUnit2) unitName, true));
        }

        ArrayList<Item> backupItems = new ArrayList<>();
        for (Object itemObj : scannedItems) {
            Item item = (Item) itemObj;
            // Backup items are those with no entry whose view kind is "backup".
            if (item.entry == null && item.view.kind.equals("backup")) {
                backupItems.add(item);
            }
        }

        ArrayList<String> lanIds = new ArrayList<>();
        for (Item item : backupItems) {
            String lanId = item.content.digest();
            // Null digests are left out of backupLanId.
            if (lanId != null) {
                lanIds.add(lanId);
            }
        }

        Set backupLanId = CollectionsKt.toSet(lanIds);

        HashSet<String> seenLanIds = new HashSet<>();
        ArrayList<Item> distinctItems = new ArrayList<>();
        for (Object itemObj : scannedItems) {
            Item item = (Item) itemObj;
            // Keeps the first item for each digest, in scan order. A HashSet accepts one null, so
            // only the first item with a null digest survives.
            if (seenLanIds.add(item.content.digest())) {
                distinctItems.add(item);
            }
        }

        ArrayList entries = new ArrayList(CollectionsKt.collectionSizeOrDefault(distinctItems, 10));
        for (Item item : distinctItems) {
            // Each distinct item becomes one sync entry, in the same order.
            entries.add(SyncUtils.buildSyncEntry(slotName, item));
        }

        Map backupBySave = snapshot.getChoices();
        return new SyncRetentionSummary(syncHistory, localStatusMap, latestStatusMap, backupLanId, entries, backupBySave);
    }

    // Rethrows checked exceptions unchanged without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so it cannot fail. The declared RuntimeException return
        // lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
