package app.library

import app.bridge.DispatchFunction2
import app.library.ProgressUpdater
import android.database.sqlite.SQLiteDatabase
import app.bridge.ScanProbe
import app.language.GameCatalog
import app.lorbetix.EmuHelpers
import app.platform.PlatformCatalog
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/**
 * Library scanner.
 *
 * Finds the ROM folders that need reading, reads their files, settles the results into the
 * library and reports progress and timings.
 */
class FileScanner2(
    val store: LibraryDatabase,
    var context: SettlementManager,
    val resolver: IdentificationRepository,
) {
    /** LibrarySession hands the scanner its settlement context through this setter call. */
    @JvmName("contextSetter")
    fun setSystemClock(value: SettlementManager) {
        context = value
    }

    /** Set when a full rescan was requested. Guarded by [lock]. */
    var rescanRequested: Boolean = false

    val logger: (String) -> Unit = RowMapper2(28)

    /** Checked before the media-pack hint is shown; the hint is suppressed when it returns true. */
    var cancelCheck: () -> Boolean = { false }

    val lock = Any()

    /** Folder ids queued for a reconcile. Guarded by [lock]. */
    val pendingChanges = ArrayDeque<Long>()

    /**
     * Queues folders for a reconcile. Null requests a full rescan.
     */
    fun enqueue(romFolderIds: List<Long>?) {
        synchronized(lock) {
            if (romFolderIds == null) rescanRequested = true else pendingChanges.addAll(romFolderIds)
        }
    }

    /**
     * @param folders folder ids to read, or null for a full rescan.
     */
    fun scan(
        folders: List<Long>?,
        forceRefresh: Boolean,
        logProbe: ScanProbe,
        onScanProgress: DispatchFunction2,
    ): LibraryScanReport {
        PeerRegistryCounters.nonExclusive = 0L
        PeerRegistryCounters.detached = 0L
        return store.connect().use { connection ->
            val fileSettler = SettlementManager(connection, context.base as GameCatalog, context.keyStore as SystemClock, context.cache as WorkerPool)
            scanInTransaction(connection, fileSettler, folders, forceRefresh, logProbe, onScanProgress)
        }
    }

    fun scanInTransaction(
        store: LibraryDatabase,
        finder: SettlementManager,
        folders: List<Long>?,
        forceRefresh: Boolean,
        logProbe: ScanProbe,
        onScanProgress: DispatchFunction2,
    ): LibraryScanReport {
        // Start of the scan_ms figure in the final log line; it also covers the reading of the
        // existing cartridge keys below, which findMs does not.
        val totalStartedAt = System.nanoTime()

        // Folders already in the library when the scan started.
        val ready = store.database.romFolders().map { it.romFolderId }.toSet()
        // Held in a Ref so that reconcile can switch it on when enqueue(null) arrives during the
        // scan. It starts true when folders is null.
        val fullScanRequested = Ref.BooleanRef()
        fullScanRequested.element = folders == null
        // Ids of folders already queued in this scan. reconcile skips them, so a folder is queued
        // at most once while it stays in the library.
        val seen = HashSet<Long>()
        // A first-in, first-out queue of folder rows waiting to have their files read from disk.
        val reads = ArrayDeque<RomFolderRow>()
        // Each queued folder's label at the time it was queued. At the end it is compared with the
        // current rows to spot folders renamed during the scan.
        val labels = HashMap<Long, Any?>()
        // Queued folders that have never been fully scanned.
        val archives = HashSet<Long>()
        // Distinct match keys of the cartridge ROM files present when the scan starts. The set is
        // handed to the progress listeners, and any growth over carriedTotal by the end is
        // reported as new cartridges.
        val carriedArchiveKeys = HashSet<String>()
        for (row in store.database.romFileRows()) {
            // ROM files with no match key are left out of the set.
            val key = resolver.key(store.database, store.databasePath, row.romFileId) ?: continue
            carriedArchiveKeys.add(key)
        }
        // A snapshot taken before settling starts, so the end of the scan can tell how many keys
        // were added.
        val carriedTotal = carriedArchiveKeys.size
        // Files found by the folder reads (the sum of PendingScan.scanned). It goes down again
        // when emitReadProgress drops a folder's result.
        val successfulFiles = Ref.IntRef()
        val buffered = ArrayList<PendingScan>()
        // Files still to settle. During the finding loop it stays zero; it is filled from every
        // buffered result once that loop ends.
        val cartFiles = Ref.IntRef()
        // Raised by ProgressUpdater once for each file settled.
        val readDone = Ref.IntRef()
        // False while finding, true once settling begins. emitReadProgress uses it to choose
        // between its finding and reading progress forms.
        val readingPhase = Ref.BooleanRef()
        val findStartedAt = System.nanoTime()

        // Seeds the read queue before the finding loop starts.
        reconcile(this, store, seen, fullScanRequested, folders, ready, labels, archives, reads)
        // Finding loop: it reads folders from disk one at a time until the queue empties or
        // logProbe reports a cancel.
        while (reads.isNotEmpty() && !logProbe()) {
            // Start 0 prunes every buffered result whose folder left the library since the last
            // pass.
            emitReadProgress(
                store, buffered, successfulFiles, cartFiles, readingPhase, onScanProgress, readDone,
                carriedArchiveKeys, carriedTotal, seen, labels, archives, 0,
            )
            val folder = reads.removeFirst()
            val folderId = folder.romFolderId
            // The folder may have been removed since it was queued, so it is looked up again
            // before its files are read.
            if (store.database.folder(folderId) != null) {
                // buildResult counts the files found and the files that still differ from the
                // folder's existing rows.
                val result = buildResult(finder, forceRefresh, folder, FileScanner.scanFolder(File(folder.uri)))
                successfulFiles.element += result.scanned
                buffered.add(result)
                // In the finding form only the found count moves; the done and pending figures
                // stay zero.
                onScanProgress(ScanProgress(true, "finding", successfulFiles.element, 0, 0, carriedTotal))
                // Picks up folders added, queued or rescanned while this folder was being read.
                reconcile(this, store, seen, fullScanRequested, folders, ready, labels, archives, reads)
            } else {
                // The folder left the library after it was queued.
                seen.remove(folderId)
                // A folder that left the library is removed from all scan tracking, so neither the
                // hint check nor the rename check sees it.
                labels.remove(folderId)
                archives.remove(folderId)
            }
        }
        // A final prune before the buffered results are counted. Folders removed during the last
        // read do not add to the pending files.
        emitReadProgress(
            store, buffered, successfulFiles, cartFiles, readingPhase, onScanProgress, readDone,
            carriedArchiveKeys, carriedTotal, seen, labels, archives, 0,
        )
        // Pending files are counted only now, after finding. For example, two buffered folders
        // with newFiles 3 and 5 give cartFiles 8. Setting counted means a later prune subtracts
        // them again.
        for (result in buffered) {
            cartFiles.element += result.newFiles
            result.counted = true
        }
        // From here on, progress is sent in the reading form.
        readingPhase.element = true
        val findMs = (System.nanoTime() - findStartedAt) / 1_000_000

        // Folders whose files are missing, and folders that failed to read.
        val approved = ArrayList<String>()
        // Labels of folders whose read failed in this scan.
        val streammed = ArrayList<String>()
        // Ids of folders whose read failed in earlier scans, stored as comma-separated longs under
        // this settings key.
        val storedFailures = store.settings.get("\u626b\u63cf\u8bfb\u53d6\u51fa\u9519")
        var previousFailures: Set<Long> = emptySet()
        if (!storedFailures.isNullOrBlank()) {
            // Pieces that do not parse are dropped, so "4,x,9" gives {4, 9}.
            previousFailures = storedFailures.split(',').mapNotNull { it.toLongOrNull() }.toSet()
        }
        // Starts from the stored failures. Folders that fail now are added and folders that settle
        // without a read error are removed. Folders not reached in this scan keep their earlier
        // state.
        val failedFolderIds = previousFailures.toMutableSet()
        val settleStartedAt = System.nanoTime()

        // Sums over every settled folder's report. They feed both the log line and the returned
        // report.
        var readMs = 0L
        var matchMs = 0L
        var inflateMs = 0L
        var hashMs = 0L
        var writeMs = 0L
        // Position in buffered. The list can shrink under emitReadProgress and grow when folders
        // are read inline below, so its size is checked again on each pass.
        var index = 0
        var writeBatches = 0
        var added = 0
        var changed = 0
        var removed = 0
        var identified = 0
        var cancelled = false
        while (index < buffered.size) {
            if (logProbe()) {
                cancelled = true
                break
            }
            // Prunes only from index onward. Folders already settled stay in buffered, and their
            // counts are not subtracted.
            emitReadProgress(
                store, buffered, successfulFiles, cartFiles, readingPhase, onScanProgress, readDone,
                carriedArchiveKeys, carriedTotal, seen, labels, archives, index,
            )
            // Pruning may have removed the entries that remained, so the position is checked
            // again.
            if (index >= buffered.size) break
            val pending = buffered[index]
            val folder = pending.folder
            val scan = pending.scan
            val uri = folder.uri
            val label = folder.displayName
            // Built for each folder, but every part points at the scan-wide counters, so progress
            // keeps accumulating across folders.
            val settleContext = SettleContext(
                forceRefresh,
                logProbe,
                SettleProgressListener(this, store, carriedArchiveKeys, onScanProgress, cartFiles, successfulFiles, readDone),
                ProgressUpdater(readDone, onScanProgress, cartFiles, successfulFiles, carriedArchiveKeys, 2),
            )
            // Fails when no "gba" system is registered.
            val lookup = PlatformCatalog.resolvePlatform(EmuHelpers.getSettings(), "gba")
            // requireNotNull throws IllegalArgumentException with lookup.reason as its message.
            // The exception leaves scanInTransaction, and scan() passes it on.
            requireNotNull(lookup.value) { lookup.reason }
            // One timestamp per folder, shared by every read task, every settle call and
            // markScanned.
            val stamp = (finder.keyStore as SystemClock).now()
            val settleStore = finder.store as LibraryDatabase
            // The folder row is found through finder's store, matching either by PathMatcher or by
            // identical uri.
            val known = settleStore.database.romFolders()
                .firstOrNull { PathMatcher.samePath(it.uri, uri) || it.uri == uri }
            // When no row matches, a folder row is inserted with the display name, so settling
            // always has a folder id to write under.
            val folderId = known?.romFolderId ?: settleStore.database.insertFolder(uri, label)
            // Decides below whether an empty read means the files went missing or the folder was
            // simply empty.
            val hadNoFiles = settleStore.database.romFilesFor(folderId).isEmpty()
            // A cancelled read is reported as a read failure. A missing read marks the folder
            // missing. Only a complete read settles files.
            val report = when (scan) {
                is ScanCancelled -> SettleReport(0, 0, 0, 0, failed = true)
                is ScanMissing -> {
                    finder.markMissing(label, folderId)
                    SettleReport(0, 0, 0, 0, missing = true)
                }
                is ScanComplete -> {
                    val discovered = scan.discovered
                    // An empty read of a folder that had rows is treated as missing. An empty read
                    // of a folder with no rows only stamps it as scanned.
                    if (discovered.isEmpty() && !hadNoFiles) {
                        finder.markMissing(label, folderId)
                        SettleReport(0, 0, 0, 0, missing = true)
                    } else if (discovered.isNotEmpty()) {
                        // The counters sit in Refs because summarize takes them as Refs.
                        val insertedCount = Ref.IntRef()
                        val skippedCount = Ref.IntRef()
                        val failedCount = Ref.IntRef()
                        val updatedCount = Ref.IntRef()
                        val unchangedCount = Ref.IntRef()
                        val linkedCount = Ref.IntRef()
                        val stats = SettleStats()
                        // Filled by settle (as ScanTarget and key-set pairs, per the cast in
                        // settle) and consumed by ApplyFolderBatch.
                        val batch = ArrayList<Any>()
                        val existing = settleStore.database.romFilesFor(folderId)
                        val fileIndex = FileIndex()
                        // Sized to twice the row count. The index lets settling look up an
                        // existing row by name and size.
                        val byKey = HashMap<Any?, RomFileEntry>(existing.size * 2)
                        fileIndex.byKey = byKey
                        for (entry in existing) {
                            // Rows sharing a name and size collapse to the last one listed.
                            byKey[FileIndex.keyOf(entry.name, entry.size)] = entry
                        }
                        val sqlite = settleStore.sqlite
                        // Groups the settle writes into transactions. flush commits what is
                        // pending.
                        val writer = BatchWriter(sqlite)
                        // A pool taken for this folder alone. The finally block below shuts it
                        // down on every path.
                        val executor = (finder.cache as WorkerPool).invoke()
                        // The labelled block lets each cancel branch hand its own report back as
                        // the folder's report.
                        run settle@{
                            try {
                                val futures = ArrayList<Future<ResultBase>>()
                                // The submission pass checks for a cancel before each file. Files
                                // that already match a row are counted as unchanged and never
                                // read.
                                for (file in discovered) {
                                    if (settleContext.isCancelled()) {
                                        // Commits whatever was already written before the
                                        // cancelled report is returned.
                                        writer.flush()
                                        return@settle SettlementManager.summarize(
                                            insertedCount, skippedCount, failedCount, updatedCount,
                                            unchangedCount, stats, linkedCount, writer, true,
                                        )
                                    }
                                    if (SettlementManager.isUnchanged(existing, file, settleContext.forceRefresh)) {
                                        unchangedCount.element++
                                        continue
                                    }
                                    // Reads run concurrently on the pool. Their results are
                                    // consumed below in submission order.
                                    futures.add(executor.submit(ReadFileTask(finder, file, stamp)))
                                }
                                // Set by a file that changed while it was read. It holds back the
                                // folder batch but does not stop the remaining files.
                                var unreadable = false
                                for (future in futures) {
                                    // Commit pending writes instead of holding the transaction while waiting.
                                    if (writer.inTransaction && !future.isDone) {
                                        writer.flush()
                                    }
                                    // Checked before blocking on the next result, so a cancel does
                                    // not wait for a slow read.
                                    if (settleContext.isCancelled()) {
                                        writer.flush()
                                        executor.shutdownNow()
                                        return@settle SettlementManager.summarize(
                                            insertedCount, skippedCount, failedCount, updatedCount,
                                            unchangedCount, stats, linkedCount, writer, true,
                                        )
                                    }
                                    // get() blocks until the read finishes. The ExecutionException
                                    // is unwrapped so that the read's own exception reaches the
                                    // catch below and the caller.
                                    val result = try {
                                        future.get()
                                    } catch (e: ExecutionException) {
                                        throw e.cause ?: e
                                    }
                                    // Checked again because the wait on get() can be long.
                                    if (settleContext.isCancelled()) {
                                        writer.flush()
                                        executor.shutdownNow()
                                        return@settle SettlementManager.summarize(
                                            insertedCount, skippedCount, failedCount, updatedCount,
                                            unchangedCount, stats, linkedCount, writer, true,
                                        )
                                    }
                                    // settle writes through writer, may add entries to batch, and
                                    // says how the file went.
                                    when (val outcome = finder.settle(folderId, result, stamp, settleContext, fileIndex, writer, stats, batch)) {
                                        SettleAborted -> {
                                            writer.flush()
                                            executor.shutdownNow()
                                            return@settle SettlementManager.summarize(
                                                insertedCount, skippedCount, failedCount, updatedCount,
                                                unchangedCount, stats, linkedCount, writer, true,
                                            )
                                        }
                                        SettleUnreadable -> unreadable = true
                                        SettleSkipped -> skippedCount.element++
                                        SettleFailed -> failedCount.element++
                                        is SettleApplied -> {
                                            // Failures inside an applied result are added to
                                            // failedCount, so they also hold back the folder
                                            // batch.
                                            failedCount.element += outcome.failures
                                            insertedCount.element += outcome.inserted
                                            updatedCount.element += outcome.updated
                                            linkedCount.element += outcome.linked
                                        }
                                    }
                                }
                                // Commits the remaining settle writes before the batch is applied.
                                writer.flush()
                                if (settleContext.isCancelled()) {
                                    return@settle SettlementManager.summarize(
                                        insertedCount, skippedCount, failedCount, updatedCount,
                                        unchangedCount, stats, linkedCount, writer, true,
                                    )
                                }
                                // The folder batch is applied only when every file settled cleanly.
                                if (failedCount.element == 0 && !unreadable) {
                                    // The batch is timed on its own and added to stats.applyNanos.
                                    val applyStartedAt = System.nanoTime()
                                    val applied = try {
                                        // ApplyFolderBatch receives the cancel probe itself, not
                                        // its value, so it can stop partway through.
                                        SqliteTransactions.runInTransaction(
                                            sqlite,
                                            ApplyFolderBatch(discovered, batch, finder, folderId, settleContext.isCancelled, stats),
                                        )
                                    } finally {
                                        // Recorded in finally, so the time counts even when the
                                        // apply throws.
                                        stats.applyNanos += System.nanoTime() - applyStartedAt
                                    }
                                    // Null means the cleanup saw a cancel. The folder is reported
                                    // as cancelled and is not stamped as scanned.
                                    if (applied == null) {
                                        return@settle SettlementManager.summarize(
                                            insertedCount, skippedCount, failedCount, updatedCount,
                                            unchangedCount, stats, linkedCount, writer, true,
                                        )
                                    }
                                    // The number of removed locations goes into fileCount, which
                                    // buildStats reads as the report's removed figure.
                                    stats.applied += applied
                                }
                                // Runs whether or not the batch was applied, recording the
                                // folder's label and this folder's stamp.
                                finder.markScanned(folderId, label, stamp)
                                // The value of the labelled block for a folder that was not
                                // cancelled.
                                SettlementManager.summarize(
                                    insertedCount, skippedCount, failedCount, updatedCount,
                                    unchangedCount, stats, linkedCount, writer, false,
                                )
                            } catch (e: Exception) {
                                // On any exception, the writer's open transaction is ended and its
                                // state reset, so it is not left open on the connection; then the
                                // exception is rethrown.
                                if (writer.inTransaction) {
                                    writer.db.endTransaction()
                                    writer.inTransaction = false
                                    writer.pending = 0
                                }
                                throw e
                            } finally {
                                // Also runs on the normal path. Any reads still running are
                                // interrupted, and the wait for them lasts at most two minutes.
                                executor.shutdownNow()
                                executor.awaitTermination(2L, TimeUnit.MINUTES)
                            }
                        }
                    } else {
                        // An empty read of a folder that never had rows: it is stamped as scanned
                        // with an empty report.
                        finder.markScanned(folderId, label, stamp)
                        SettleReport(0, 0, 0, 0)
                    }
                }
            }
            // Each folder's timings and counts are added to the scan totals whatever the report's
            // outcome.
            readMs += report.readMs
            matchMs += report.matchMs
            inflateMs += report.inflateMs
            hashMs += report.hashMs
            writeMs += report.writeMs
            writeBatches += report.writeBatches
            added += report.added
            // Files with no ROM and failed reads both count as unreadable.
            changed += report.updated + report.moved
            removed += report.nonGames
            // The identified count uses the buffered row's id, not the folderId settling resolved
            // above.
            val settledFolderId = folder.romFolderId
            var identifiedHere = 0
            // The count runs only when something was inserted or linked, and then it counts every
            // row in the folder. For example, a folder with 10 rows, 2 of them new, where 7 rows
            // are in those categories, adds 7.
            if (report.inserted != 0 || report.linked != 0) {
                for (entry in store.database.romFilesFor(settledFolderId)) {
                    // Rows with no ROM file id have no category to check.
                    val categoryId = entry.categoryId ?: continue
                    val category = store.databasePath.category(categoryId) ?: continue
                    // Only files in the version or game category count as identified.
                    if (category.name == "\u7248\u672c" || category.name == "\u6e38\u620f") {
                        identifiedHere++
                    }
                }
            }
            identified += identifiedHere
            // Folders flagged missing are listed in the notice.
            if (report.missing) {
                approved.add(label)
            }
            // An aborted folder keeps its earlier failure state. Only a finished folder without a
            // read error is cleared.
            if (report.readError) {
                streammed.add(label)
                failedFolderIds.add(folder.romFolderId)
            } else if (!report.aborted) {
                failedFolderIds.remove(folder.romFolderId)
            }
            // index is not advanced, and the inline reads below are skipped.
            if (report.aborted) {
                cancelled = true
                break
            }
            // Advanced before the inline reads, so folders they append are settled after the
            // current tail.
            index++
            // Folders that turned up meanwhile are read right away and appended to the settle queue.
            reconcile(this, store, seen, fullScanRequested, folders, ready, labels, archives, reads)
            // Unlike the finding loop, each inline read adds its new files to cartFiles at once
            // and marks itself counted, so later pruning subtracts them correctly.
            while (reads.isNotEmpty()) {
                // A cancel here ends the inner loop; the outer loop then stops at the check below.
                if (logProbe()) {
                    cancelled = true
                    break
                }
                val next = reads.removeFirst()
                val nextId = next.romFolderId
                if (store.database.folder(nextId) != null) {
                    val result = buildResult(finder, forceRefresh, next, FileScanner.scanFolder(File(next.uri)))
                    successfulFiles.element += result.scanned
                    cartFiles.element += result.newFiles
                    result.counted = true
                    buffered.add(result)
                    onScanProgress(
                        ScanProgress(
                            true, "reading", successfulFiles.element, readDone.element,
                            cartFiles.element, carriedArchiveKeys.size,
                        ),
                    )
                    reconcile(this, store, seen, fullScanRequested, folders, ready, labels, archives, reads)
                } else {
                    seen.remove(nextId)
                    labels.remove(nextId)
                    archives.remove(nextId)
                }
            }
            if (cancelled) break
            // The flag in the progress report is true while files remain to settle.
            val pendingFiles = cartFiles.element
            onScanProgress(
                ScanProgress(
                    pendingFiles > 0, "reading", successfulFiles.element, readDone.element,
                    pendingFiles, carriedArchiveKeys.size,
                ),
            )
        }
        // Wall time of the whole settle loop, including the inline folder reads.
        val readWallMs = (System.nanoTime() - settleStartedAt) / 1_000_000
        val settings = store.settings
        // An empty failure set removes the key. Otherwise the ids are written sorted, so {9, 4} is
        // stored as "4,9".
        if (failedFolderIds.isEmpty()) {
            settings.remove("\u626b\u63cf\u8bfb\u53d6\u51fa\u9519")
        } else {
            settings.put("\u626b\u63cf\u8bfb\u53d6\u51fa\u9519", failedFolderIds.sorted().joinToString(","))
        }

        val cartridges = carriedArchiveKeys.size
        // For example, 12 keys at the start and 15 at the end give 3. A shrinking set gives 0, not
        // a negative count.
        val newCartridges = (cartridges - carriedTotal).coerceAtLeast(0)
        // Asked once, only after settling ends.
        val suppressHint = cancelCheck()
        // Every folder read in this scan had never been fully scanned before.
        val onlyInterrupted = seen.isNotEmpty() && seen.all { it in archives }
        // The hint is offered only while a settings flag is absent. The flag is then written, so
        // later scans do not offer it again.
        val showHint = onlyInterrupted && !cancelled && !suppressHint &&
            store.settings.get("\u5a92\u4f53\u5305\u63d0\u793a\u5df2\u663e\u793a") == null
        if (showHint) {
            store.settings.put("\u5a92\u4f53\u5305\u63d0\u793a\u5df2\u663e\u793a", "1")
        }
        // When every read folder had never been fully scanned, the new-cartridge figure in the
        // notice is reported as zero.
        val notice = ScanNotice(
            onlyInterrupted && !cancelled,
            cartridges,
            if (onlyInterrupted) 0 else newCartridges,
            added,
            changed,
            removed,
            approved,
            streammed,
            showHint,
        )
        val totalMs = (System.nanoTime() - totalStartedAt) / 1_000_000
        // With no pending files and nothing added, the library counts as changed only if a
        // folder's current label differs from the label recorded when it was queued.
        val libraryChanged = if (cartFiles.element <= 0 && added <= 0) {
            store.database.romFolders().any {
                labels.containsKey(it.romFolderId) && it.label != labels[it.romFolderId]
            }
        } else {
            true
        }
        val files = successfulFiles.element
        // One line per scan. The counters were zeroed in scan(), so they cover only this scan when
        // it runs through scan().
        logger(
            "find_ms=$findMs files=$files read_ms=$readMs read_wall_ms=$readWallMs " +
                "inflate_ms=$inflateMs hash_ms=$hashMs match_ms=$matchMs " +
                "write_ms=$writeMs write_batches=$writeBatches scan_ms=$totalMs " +
                "identified=$identified total=$files cartridges=$cartridges " +
                "non_exclusive=${PeerRegistryCounters.nonExclusive} detached=${PeerRegistryCounters.detached} " +
                "bare_writer=1",
        )
        // The false flag marks the end of the scan for progress listeners.
        onScanProgress(ScanProgress(false, "reading", successfulFiles.element, readDone.element, cartFiles.element, cartridges))
        // Clears the full-rescan flag and the queued folder ids. Ids queued after the last
        // reconcile call are cleared too.
        synchronized(lock) {
            rescanRequested = false
            pendingChanges.clear()
        }
        return LibraryScanReport(
            notice,
            findMs,
            readMs,
            matchMs,
            successfulFiles.element,
            identified,
            cartridges,
            cancelled,
            inflateMs,
            hashMs,
            writeMs,
            writeBatches,
            readWallMs,
            totalMs,
            libraryChanged,
        )
    }

    companion object {
        /**
         * Wraps one folder's read result, counting its carts and the files that still need settling.
         */
        @JvmStatic
        fun buildResult(
            finder: SettlementManager,
            forceRefresh: Boolean,
            folder: RomFolderRow,
            scan: ScanFailure,
        ): PendingScan {
            // A scan that is not a ScanComplete yields zero found files and zero new files.
            var newFiles = 0
            val carts = if (scan is ScanComplete) scan.discovered.size else 0
            if (scan is ScanComplete) {
                val uri = folder.uri
                val discovered = scan.discovered
                val settleStore = finder.store as LibraryDatabase
                // The folder row is matched the same way settling matches it, so the count of new
                // files agrees with what settling will skip.
                val known = settleStore.database.romFolders()
                    .firstOrNull { PathMatcher.samePath(it.uri, uri) || it.uri == uri }
                // A folder with no matching row has all its files counted as new. Otherwise only
                // files that differ from its rows count. For example, 20 found with 18 unchanged
                // gives 2.
                newFiles = if (known == null) {
                    discovered.size
                } else {
                    val existing = settleStore.database.romFilesFor(known.romFolderId)
                    discovered.count { !SettlementManager.isUnchanged(existing, it, forceRefresh) }
                }
            }
            return PendingScan(folder, scan, carts, newFiles)
        }

        /**
         * Queues the folders to read: a folder is read when a full rescan was requested, when it was
         * reported or queued for a change, or when it joined the library after the scan started.
         */
        @JvmStatic
        fun reconcile(
            scanner: FileScanner2,
            store: LibraryDatabase,
            seen: HashSet<Long>,
            fullScanRequested: Ref.BooleanRef,
            folders: List<Long>?,
            ready: Set<Long>,
            labels: HashMap<Long, Any?>,
            archives: HashSet<Long>,
            reads: ArrayDeque<RomFolderRow>,
        ) {
            // The queue is drained under the lock. A rescan request is copied into
            // fullScanRequested here, but the request flag itself is cleared only when the scan
            // ends.
            val changed = synchronized(scanner.lock) {
                if (scanner.rescanRequested) {
                    fullScanRequested.element = true
                }
                val queued = scanner.pendingChanges.toList()
                scanner.pendingChanges.clear()
                queued
            }
            val requested = changed.toSet()
            for (folder in store.database.romFolders()) {
                val folderId = folder.romFolderId
                // A folder is queued if it was not already seen and any of these holds: a full
                // scan, the caller's list, the drained queue, or the folder being absent when the
                // scan started. For example, with ready {1, 2}, folders [2] and folder 3 added
                // since the start, folders 2 and 3 are queued and folder 1 is not.
                if (folderId !in seen &&
                    (fullScanRequested.element || folders != null && folderId in folders ||
                        folderId in requested || folderId !in ready)
                ) {
                    seen.add(folderId)
                    labels[folderId] = folder.label
                    // A folder with no full-scan time yet is recorded in archives; the end of the
                    // scan uses archives to decide on the hint.
                    if (folder.lastFullScanAt == null) {
                        archives.add(folderId)
                    }
                    reads.addLast(folder)
                }
            }
        }

        /**
         * Drops results, from [start] on, of folders that left the library and re-emits progress
         * when any were dropped.
         */
        @JvmStatic
        fun emitReadProgress(
            store: LibraryDatabase,
            results: ArrayList<PendingScan>,
            found: Ref.IntRef,
            cartFiles: Ref.IntRef,
            readingPhase: Ref.BooleanRef,
            send: DispatchFunction2,
            readDone: Ref.IntRef,
            archiveKeys: HashSet<String>,
            lost: Int,
            seen: HashSet<Long>,
            labels: HashMap<Long, Any?>,
            archives: HashSet<Long>,
            start: Int,
        ) {
            // One snapshot of the current folder ids per call.
            val active = store.database.romFolders().map { it.romFolderId }.toSet()
            var index = start
            var removed = false
            // Removing at index shifts the list, so index is advanced only for folders that are
            // kept.
            while (index < results.size) {
                val result = results[index]
                val folderId = result.folder.romFolderId
                if (folderId in active) {
                    index++
                    continue
                }
                // The dropped folder's counts are taken off the totals. Pending files are
                // subtracted only if they were already added.
                found.element -= result.scanned
                if (result.counted) {
                    cartFiles.element -= result.newFiles
                }
                seen.remove(folderId)
                labels.remove(folderId)
                archives.remove(folderId)
                results.removeAt(index)
                removed = true
            }
            // Nothing is sent when nothing was dropped.
            if (!removed) return
            if (readingPhase.element) {
                send(ScanProgress(true, "reading", found.element, readDone.element, cartFiles.element, archiveKeys.size))
            } else {
                // The last figure is lost, which the callers in this document always pass as 0.
                send(ScanProgress(true, "finding", found.element, 0, 0, lost))
            }
        }
    }
}

// The scanner reads the library under these names: database holds the folder and file-location
// rows, databasePath the identification results, which give a file's category.
private fun LibraryDatabase.connect(): LibraryDatabase = reopen()

/**
 * Identification lookups go through cheatsCache.
 */
private val LibraryDatabase.databasePath: LibraryDao get() = cheatsCache

private val LibraryDatabase.sqlite: SQLiteDatabase get() = database

/**
 * Each of these helpers builds a fresh LibraryDao over the connection for every call.
 */
private fun SQLiteDatabase.romFolders(): List<RomFolderRow> = LibraryDao(this).listRomFolders()

private fun SQLiteDatabase.romFileRows(): List<RomFileRow> = LibraryDao(this).listCartridgeRomFiles()

private fun SQLiteDatabase.folder(romFolderId: Long): RomFolderRow? = LibraryDao(this).findRomFolder(romFolderId)

private fun SQLiteDatabase.insertFolder(uri: String, label: String): Long = LibraryDao(this).insertRomFolder(uri, label)

private fun SQLiteDatabase.romFilesFor(romFolderId: Long): List<RomFileEntry> = LibraryDao(this).listFileLocationsByFolder(romFolderId)

/**
 * The lookup takes a ROM file id, which is why categoryId below returns the entry's romFileId.
 */
private fun LibraryDao.category(romFileId: Long): IdentificationResultRow? = findIdentificationResult(romFileId)

private val IdentificationResultRow.name: String? get() = outcome

private val RomFolderRow.label: String get() = displayName

private val RomFileEntry.name: String get() = fileName

/** A location's category is the identification result of the ROM file it holds. */
private val RomFileEntry.categoryId: Long? get() = romFileId

/**
 * A LibraryDao is built over the file database, and the identification dao is passed alongside it.
 */
private fun IdentificationRepository.key(files: SQLiteDatabase, identification: LibraryDao, romFileId: Long): String? =
    matchedRomKey(LibraryDao(files), identification, romFileId)

private fun SettingsDao.get(key: String): String? = getString(key)

// SettlementManager's members under the names the scanner calls them by.
private object PathMatcher {
    fun samePath(left: String, right: String): Boolean = PackageHelpers.isSamePath(left, right)
}

/**
 * markMissing delegates to renameRom with the label and the folder id.
 */
private fun SettlementManager.markMissing(label: String, romFolderId: Long) = renameRom(label, romFolderId)

/**
 * markScanned delegates to updateRomName with the folder id, the label and the stamp.
 */
private fun SettlementManager.markScanned(romFolderId: Long, label: String, stamp: Long) = updateRomName(romFolderId, label, stamp)

/**
 * The FileIndex is passed by location, so its lazy byLocation map is built on the first settle
 * call of each folder.
 */
@Suppress("UNCHECKED_CAST")
private fun SettlementManager.settle(
    romFolderId: Long,
    result: ResultBase,
    stamp: Long,
    context: SettleContext,
    index: FileIndex,
    writer: BatchWriter,
    stats: SettleStats,
    batch: ArrayList<Any>,
): SettleOutcome = applyPrepared(romFolderId, result, stamp, context, index.byLocation, writer, stats, batch as ArrayList<Pair<ScanTarget, Set<String>>>) as SettleOutcome

private fun SettlementManager.Companion.summarize(
    inserted: Ref.IntRef,
    skipped: Ref.IntRef,
    failed: Ref.IntRef,
    updated: Ref.IntRef,
    unchanged: Ref.IntRef,
    stats: SettleStats,
    linked: Ref.IntRef,
    writer: BatchWriter,
    cancelled: Boolean,
): ScanReport = buildStats(inserted, skipped, failed, updated, unchanged, stats, linked, writer, cancelled)

/**
 * The existing rows are copied into a new ArrayList on every call, once per discovered file.
 */
private fun SettlementManager.Companion.isUnchanged(existing: List<RomFileEntry>, file: ScanTarget, forceRefresh: Boolean): Boolean =
    allMatchSlot(ArrayList(existing), file, forceRefresh)

/** What settling one read file into the library gave (SettlementManager.settle). */
sealed class SettleOutcome

/** The scan was cancelled: stop the folder. */
object SettleAborted : SettleOutcome()

/** The file changed while it was read: not a failure, but the folder batch is held back. */
object SettleUnreadable : SettleOutcome()

/** No ROM inside. */
object SettleSkipped : SettleOutcome()

/** The read failed; the location is recorded without a match. */
object SettleFailed : SettleOutcome()

/**
 * Counts from one settled file: failures, inserted rows, updated rows and linked rows. All four
 * are added to the folder's counters.
 */
data class SettleApplied(val failures: Int, val inserted: Int, val updated: Int, val linked: Int) : SettleOutcome()

/** A folder's settle report with no counts, flagged as a read failure or as missing files. */
fun SettleReport(
    inserted: Int,
    skipped: Int,
    failedCount: Int,
    updated: Int,
    failed: Boolean = false,
    missing: Boolean = false,
): ScanReport = ScanReport(inserted, skipped, failedCount, updated, 0, 0, 0, false, failed, missing, 0, 0, 0, 0, 0, 0, 0)

// The pieces FileScanner2 settles a folder with, under the names it uses.

/** Settle context: Outcome's second form (refresh flag, cancel probe, per-ROM-file step, per-file step). */
typealias SettleContext = Outcome

/**
 * The refresh flag is stored as ok.
 */
val Outcome.forceRefresh: Boolean get() = ok

/**
 * Each accessor casts a slot of Outcome, and throws ClassCastException if the slot holds another
 * type.
 */
val Outcome.isCancelled: () -> Boolean get() = first as ScanProbe

internal val Outcome.onRomFile: (Long) -> Unit get() = second as ScanProgressStep

val Outcome.onApplied: () -> Unit get() = third as ProgressUpdater

internal typealias SettleProgressListener = ScanProgressStep

typealias SettleStats = SyncStats

/** The file locations the folder batches removed: buildStats reads them as fileCount, the report's removed. */
var SettleStats.applied: Int
    get() = fileCount
    set(value) { fileCount = value }

typealias BatchWriter = DatabaseTransaction

typealias PeerRegistryCounters = ZoneRegistry

/** A folder's file-location rows, as the scan reads them. */
typealias RomFileEntry = FileLocationRow

/** What reading one folder found, buffered until it is settled. */
data class PendingScan(
    val folder: RomFolderRow,
    val scan: ScanFailure,
    val scanned: Int,
    val newFiles: Int,
) {
    /** Whether [newFiles] has been added to the scan's pending-file count. */
    var counted: Boolean = false
}

/** A folder's existing file locations, indexed by name and size. */
class FileIndex {
    /**
     * The scan sets this to its own map before settling, and byLocation reads it only on its first
     * access.
     */
    var byKey: HashMap<Any?, RomFileEntry> = HashMap()

    /** The same rows by location (document and member path), as settling looks them up and adds new ones. */
    val byLocation: PeerRegistry by lazy {
        // A snapshot of byKey at its first access. Rows sharing a document and member path keep
        // the last one, in byKey's iteration order.
        PeerRegistry(byKey.values.associateByTo(LinkedHashMap()) { PeerRegistry.joinKey(it.documentUri, it.memberPath) })
    }

    companion object {
        /**
         * Pair equality means two rows share a key only when both name and size are equal.
         */
        fun keyOf(name: String, size: Long): Any = name to size
    }
}

/** Reads one discovered file on the scan pool, with the scan's settlement context. */
class ReadFileTask(finder: SettlementManager, file: ScanTarget, stamp: Long) : Callable<ResultBase> {
    /**
     * The work is delegated to ArchiveReadTask, and the result is cast to ResultBase.
     */
    private val read = ArchiveReadTask(finder, file, stamp)

    override fun call(): ResultBase = read.call() as ResultBase
}

/**
 * Applies a settled folder batch inside the scan's transaction: StaleFileCleaner drops the
 * folder's file locations the read no longer saw. Gives the number removed, or null when cancelled.
 */
class ApplyFolderBatch(
    private val discovered: List<ScanTarget>,
    private val batch: ArrayList<Any>,
    private val finder: SettlementManager,
    private val folderId: Long,
    private val isCancelled: () -> Boolean,
    private val stats: SettleStats,
) : () -> Int? {
    override fun invoke(): Int? {
        val cleanup = CleanupStats()
        // The discovered list is copied before StaleFileCleaner receives it.
        val removed = StaleFileCleaner(ArrayList(discovered), batch, finder, folderId, isCancelled, cleanup).invoke() as Int?
        // Each cleanup pass writes as one more batch.
        stats.folderCount += cleanup.passes
        // Null passes straight through, and the scan treats it as a cancel.
        return removed
    }
}

/** Passes StaleFileCleaner made over a folder's locations. */
class CleanupStats {
    @JvmField
    var passes: Int = 0
}

/**
 * Wraps SyncTask, built with the database, kind 9 and the block.
 */
object SqliteTransactions {
    /** Runs [block] in one non-exclusive transaction, committed when it returns. */
    @Suppress("UNCHECKED_CAST")
    fun <T> runInTransaction(db: SQLiteDatabase, block: () -> T): T = SyncTask(db, 9, block)() as T
}

/**
 * A folder scan's per-file step (the settle context's onApplied): counts one more file read and
 * reports the reading progress. Kind 2 is the only kind.
 */
class ProgressUpdater(
    val readDone: Ref.IntRef,
    val onScanProgress: DispatchFunction2,
    val cartFiles: Ref.IntRef,
    val successfulFiles: Ref.IntRef,
    val archiveKeys: HashSet<String>,
    val kind: Int,
) : () -> Unit {
    override fun invoke() {
        // The count goes up before the report is sent, so the first settled file reports 1 done.
        readDone.element++
        onScanProgress(
            ScanProgress(
                cartFiles.element > 0, "reading", successfulFiles.element, readDone.element,
                cartFiles.element, archiveKeys.size,
            ),
        )
    }
}
