/*
 * Runs one catalog scan for a FolderSession on a background-priority thread and publishes the
 * outcome. The scan receives an optional one-folder list, the force flag, a probe that reads
 * owner.cancelled, and a second callback built from the owner. If the scan throws, progress
 * becomes inactive and only scan_changed is emitted. On success, the unfinished-scan notice is
 * stored or cleared under owner.lock, then progress, contentChanged and a JSON notice are set
 * under stateLock and three signals fire. On every path, the finally block clears scanActive,
 * increments generation and calls scanCallback.
 */
package app.bridge;

import android.os.Process;
import android.util.Log;

import kotlin.collections.CollectionsKt;

import app.library.LibraryScanReport;
import app.library.LibrarySession;
import app.library.ScanNotice;
import app.library.ScanProgress;

public final class FolderScanTask implements Runnable {
    /**
     * Optional folder id; null passes no list to scan.
     */
    public final Long cursor;
    public final boolean force;
    public final LibrarySession library;
    public final FolderSession owner;

    public FolderScanTask(LibrarySession librarySession, Long cursor, boolean force, FolderSession folderSession) {
        this.library = librarySession;
        this.cursor = cursor;
        this.force = force;
        this.owner = folderSession;
    }

    @Override // java.lang.Runnable
    public final void run() {
        LibrarySession library = this.library;
        Long cursor = this.cursor;
        boolean force = this.force;
        FolderSession owner = this.owner;
        try {
            Process.setThreadPriority(10);
            LibraryScanReport report;
            try {
                // A non-null cursor becomes a one-element list, so 42 gives [42]; a null cursor
                // passes null through.
                report = library.catalogHolder.scan(cursor != null ? CollectionsKt.listOf(Long.valueOf(cursor.longValue())) : null, force, new ScanProbe(owner, 0), new DispatchFunction2(0, owner));
            } catch (Throwable th) {
                // Errors are logged only while the session is not closed; an error raised after
                // close is silent.
                if (!owner.closed) {
                    Log.e("FolderSession", "scan", th);
                }
                synchronized (owner.stateLock) {
                    // Progress is set inactive without cartridge data, unlike the success path
                    // further down.
                    owner.progress = owner.progress.inactive();
                }
                owner.notifier.invoke("scan_changed");
                return;
            }
            try {
                synchronized (owner.lock) {
                    // A session closed during the scan publishes nothing, and the finally block
                    // still runs.
                    if (owner.closed) {
                        return;
                    }
                    // The notices entry is added with a cancel value when the scan was cancelled
                    // and removed otherwise, so the next finished scan clears an earlier cancel
                    // notice.
                    if (report.cancelled) {
                        library.storage.notices.put("扫描未完成", "已取消");
                    } else {
                        library.storage.notices.remove("扫描未完成");
                    }
                }
            } catch (Exception e) {
                if (!owner.closed) {
                    Log.e("FolderSession", "scan cleanup", e);
                }
                synchronized (owner.stateLock) {
                    owner.progress = owner.progress.inactive();
                }
                owner.notifier.invoke("scan_changed");
                return;
            }
            // The notice carries the incremented value: a counter of 4 becomes 5, and 5 is passed
            // to noticeJson.
            int counter = owner.counter;
            boolean changed = true;
            owner.counter = counter + 1;
            // A finished scan that found nothing new reports no change
            if (!report.cancelled) {
                ScanNotice notice = report.notice;
                // firstScan counts as a change even when every count is zero. So do any non-zero
                // added, removedFiles, unreadable or nonGames count, any absent or read-error
                // folder, or a missing media pack.
                if (!notice.firstScan && notice.added == 0 && notice.removedFiles == 0 && notice.unreadable == 0 && notice.nonGames == 0 && notice.absentFolders.isEmpty()
                        && notice.readErrorFolders.isEmpty() && !notice.mediaPackMissing) {
                    changed = false;
                }
            }
            synchronized (owner.stateLock) {
                owner.progress = owner.progress.inactive(report.cartridges);
                owner.contentChanged = report.contentChanged;
                owner.notice = FolderSession.noticeJson(owner.counter, changed, report.cancelled, report.notice);
            }
            owner.notifier.invoke("scan_changed");
            owner.notifier.invoke("cartridges_changed");
            owner.notifier.invoke("folders_changed");
        } finally {
            // Runs on every path, including the early returns for a scan error and for a closed
            // session.
            owner.scanActive = false;
            // generation changes at the end of each scan, so a previously saved value no longer
            // matches.
            owner.generation.incrementAndGet();
            owner.scanCallback.invoke();
        }
    }
}
