/*
 * Called with each rom file id during a scan: it adds the file's matched rom key, if any, to the
 * shared seenKeys set, then reports progress from the shared counters, which it only reads. A
 * repeated key leaves the distinct count unchanged, and the first flag is true while pending is
 * above zero.
 */
package app.library

import app.bridge.DispatchFunction2
import kotlin.jvm.internal.Ref

internal class ScanProgressStep(
    val scanContext: FileScanner2,
    val database: LibraryDatabase,
    val seenKeys: HashSet<String>,
    val progressListener: DispatchFunction2,
    val pendingCount: Ref.IntRef,
    val matchedCount: Ref.IntRef,
    val scannedCount: Ref.IntRef,
) : (Long) -> Unit {
    override fun invoke(romFileId: Long) {
        val key = scanContext.resolver.matchedRomKey(database.catalogCache, database.cheatsCache, romFileId)
        if (key != null) {
            seenKeys.add(key)
        }
        progressListener.invoke(
            ScanProgress(
                pendingCount.element > 0,
                "reading",
                matchedCount.element,
                scannedCount.element,
                pendingCount.element,
                seenKeys.size,
            )
        )
    }
}
