/*
 * A Callable that scans the file of one ScanTarget with the shared ArchiveSupport scanner and
 * measures the time it takes. It builds a FileRef from the target path. It then passes that
 * FileRef, the deadline, a fresh ReadTiming and the context's game catalog to scanFile. A
 * RuntimeException or OutOfMemoryError from the scan becomes a Failed result, so the caller still
 * gets a ScanOutcome with timings instead of an exception.
 */
package app.library;

import app.language.ArchiveResult;
import app.language.ArchiveSupport;
import app.language.FailReason;
import app.language.Failed;
import app.language.FileRef;
import app.language.GameCatalog;
import app.language.ReadTiming;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Opens and scans one archive target and times it. An IOException while opening yields FileEntry,
 * and anything else yields a ScanOutcome.
 */
public final class ArchiveReadTask implements Callable {
    public final SettlementManager context;
    public final ScanTarget target;
    public final long deadline;

    public ArchiveReadTask(SettlementManager context, ScanTarget target, long deadline) {
        this.context = context;
        this.target = target;
        this.deadline = deadline;
    }

    @Override
    public final Object call() throws NoSuchAlgorithmException {
        ScanTarget target = this.target;
        long deadline = this.deadline;
        SettlementManager context = this.context;
        // Both counters start at zero and are read back after the scan as the read and parse
        // times, so a scan that fails early reports zero for each.
        ReadTiming timing = new ReadTiming();
        timing.inflateNanos = 0L;
        timing.hashNanos = 0L;
        // The start time is taken before the file is opened, so elapsed also covers opening and
        // any failure handling.
        long startNanos = System.nanoTime();
        FileRef file;
        try {
            if (false) {
                throw (IOException) null;
            }
            // The scan reads the target's own file; FileScanner's identify lambda gives a hash, not a handle.
            file = new FileRef(java.nio.file.Paths.get(target.path));
        } catch (IOException e) {
            return new FileEntry(target);
        }
        Set supported = ArchiveSupport.FORMATS;
        GameCatalog catalog = (GameCatalog) context.base;
        ArchiveResult result;
        try {
            result = ArchiveSupport.INSTANCE.scanFile(file, deadline, timing, catalog);
        } catch (RuntimeException e) {
            FailReason reason = FailReason.UNREADABLE;
            String message = e.getMessage();
            String name = file.name;
            result = new Failed(name, reason, message);
        } catch (OutOfMemoryError e) {
            FailReason reason = FailReason.UNREADABLE;
            String name = file.name;
            result = new Failed(name, reason, "\u538b\u7f29\u5305\u5185\u5b58\u9700\u6c42\u8d85\u8fc7\u4e0a\u9650");
        }
        // elapsed is wall time for the whole call; readNanos and parseNanos come from the inflate
        // and hash counters in timing.
        long elapsed = System.nanoTime() - startNanos;
        long readNanos = timing.inflateNanos;
        long parseNanos = timing.hashNanos;
        return new ScanOutcome(target, file, result, elapsed, readNanos, parseNanos);
    }
}
