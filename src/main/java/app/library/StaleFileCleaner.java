/*
 * Removes stored file locations of one source folder that the latest scan no longer backs. The
 * scan target names go into a set and the scanned pairs into a map keyed by file name. The
 * folder's locations are then loaded from the catalog cache. When any location needs work, a
 * non-exclusive transaction walks every location, deleting stale rows and rewriting kept zip rows
 * to archive member rules version 2. The result is the deleted count after a commit, 0 when
 * nothing needed work, or null when cancelled.
 */
package app.library;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

public final class StaleFileCleaner implements Function0 {
    public final ArrayList targets;
    public final ArrayList scanned;
    public final SettlementManager context;
    public final long sourceId;
    public final Function0 isCancelled;
    public final CleanupStats stats;

    public StaleFileCleaner(ArrayList targets, ArrayList scanned, SettlementManager context, long sourceId,
            Function0 isCancelled, CleanupStats stats) {
        this.targets = targets;
        this.scanned = scanned;
        this.context = context;
        this.sourceId = sourceId;
        this.isCancelled = isCancelled;
        this.stats = stats;
    }

    @Override
    public final Object invoke() {
        ArrayList targets = this.targets;
        ArrayList scanned = this.scanned;
        SettlementManager context = this.context;
        long sourceId = this.sourceId;
        Function0 isCancelled = this.isCancelled;
        CleanupStats stats = this.stats;
        // Names of all scan targets; a location whose file name is missing from this set is always
        // deleted.
        ArrayList names = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(targets, 10));
        for (ScanTarget target : (ArrayList<ScanTarget>) targets) {
            names.add(target.name);
        }
        Set nameSet = CollectionsKt.toSet(names);
        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(scanned, 10));
        // The map is sized for the scanned count with a floor of 16; e.g. 5 scanned pairs give a
        // mapCapacity below 16, so 16 is used.
        int mapSize = capacity < 16 ? 16 : capacity;
        LinkedHashMap scannedByName = new LinkedHashMap<>(mapSize);
        // Each pair holds a ScanTarget and its set of member paths and is keyed by the target's
        // name; a later pair with the same name replaces the earlier one.
        for (Pair pair : (ArrayList<Pair>) scanned) {
            String name = ((ScanTarget) pair.getFirst()).name;
            Pair entry = new Pair<>(name, pair);
            scannedByName.put(entry.getFirst(), entry.getSecond());
        }
        // Copies the folder's rows into a new list, so the walk below works on its own snapshot.
        ArrayList locations = new ArrayList(((LibraryDatabase) context.store).getCatalogCache().listFileLocationsByFolder(sourceId));
        // Cancellation before any work makes the call return null rather than a count.
        boolean cancelled = (Boolean) isCancelled.invoke();
        Integer removed = null;
        if (!cancelled) {
            boolean empty = locations.isEmpty();
            int deleted = 0;
            if (!empty) {
                // This first pass only looks for one location that needs work; the transaction
                // then walks every location again from the start.
                for (FileLocationRow location : (ArrayList<FileLocationRow>) locations) {
                    Pair match = (Pair) scannedByName.get(location.getFileName());
                    // A location is kept untouched when its name is a target and either the scan
                    // has no entry for that name, or the entry lists its member path and it is not
                    // a zip still below rules version 2.
                    if (nameSet.contains(location.getFileName()) && (match == null
                            || ((Set) match.getSecond()).contains(location.getMemberPath())
                                    && (!PackUtils2Kt.isZipExtension(((ScanTarget) match.getFirst()).name) || location.getArchiveMemberRulesVersion() == 2))) {
                        continue;
                    }
                    // 删除已不在扫描结果中的文件位置，并标记需要确认的条目
                    ((LibraryDatabase) context.store).getDatabase().beginTransactionNonExclusive();
                    LibraryDatabase store;
                    cancelledMidway: {
                        cancelledAtEnd: {
                            committed: {
                                try {
                                    Iterator iterator = locations.iterator();
                                    while (true) {
                                        if (!iterator.hasNext()) {
                                            // Cancellation after the last row leaves the
                                            // transaction unmarked, so ending it rolls back this
                                            // pass's deletes and updates, and null is returned.
                                            if ((Boolean) isCancelled.invoke()) {
                                                break cancelledAtEnd;
                                            }
                                            ((LibraryDatabase) context.store).getDatabase().setTransactionSuccessful();
                                            // committed is a static counter shared by all cleaners
                                            // and stats.passes belongs to this cleaner's stats;
                                            // both rise only on a successful pass.
                                            CleanupCounters.committed += 1L;
                                            stats.passes++;
                                            break committed;
                                        }
                                        FileLocationRow candidate = (FileLocationRow) iterator.next();
                                        // Cancellation partway through also ends the transaction
                                        // without success and returns null, discarding earlier
                                        // deletes.
                                        if ((Boolean) isCancelled.invoke()) {
                                            break cancelledMidway;
                                        }
                                        Pair candidateMatch = (Pair) scannedByName.get(candidate.getFileName());
                                        if (nameSet.contains(candidate.getFileName())
                                                && (candidateMatch == null || ((Set) candidateMatch.getSecond()).contains(candidate.getMemberPath()))) {
                                            // A kept row in a zip whose rules version is not 2 is
                                            // rewritten with version 2, with every other field
                                            // copied unchanged.
                                            if (candidateMatch != null && PackUtils2Kt.isZipExtension(((ScanTarget) candidateMatch.getFirst()).name)
                                                    && candidate.getArchiveMemberRulesVersion() != 2) {
                                                ((LibraryDatabase) context.store).getCatalogCache().updateFileLocation(candidate.copy(
                                                        candidate.getLocationId(), candidate.getRomFolderId(), candidate.getDocumentUri(),
                                                        candidate.getMemberPath(), candidate.getFileName(), candidate.getSize(),
                                                        candidate.getModifiedAt(), candidate.getStatus(), candidate.getLastSeenAt(),
                                                        candidate.getRomFileId(), candidate.getEmptyReason(), 2));
                                            }
                                            continue;
                                        }
                                        LibraryDao dao = ((LibraryDatabase) context.store).getCatalogCache();
                                        String[] args = new String[1];
                                        long id = candidate.getLocationId();
                                        args[0] = String.valueOf(id);
                                        // Rows that fail the keep test are deleted by location id;
                                        // deleted counts them, but the count is returned only when
                                        // the pass commits.
                                        dao.getDb().delete("file_location", "location_id = ?", args);
                                        deleted++;
                                    }
                                } catch (Throwable e) {
                                    ((LibraryDatabase) context.store).getDatabase().endTransaction();
                                    throw e;
                                }
                            }
                            ((LibraryDatabase) context.store).getDatabase().endTransaction();
                            // Returns from inside the outer loop, so each call runs at most one
                            // transaction.
                            return deleted;
                        }
                        store = (LibraryDatabase) context.store;
                        store.getDatabase().endTransaction();
                        return removed;
                    }
                    store = (LibraryDatabase) context.store;
                    store.getDatabase().endTransaction();
                    return removed;
                }
            }
            // No location needed work, so 0 is returned without opening a transaction.
            removed = 0;
        }
        return removed;
    }
}
