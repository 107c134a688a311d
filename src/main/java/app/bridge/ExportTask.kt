/*
 * Runs one of two jobs, picked by the mode given at construction and invoked as a plain
 * three-argument function. Mode 0 takes the current library, its documents directory and an
 * unmatched-ROM export plan under the plugin's state lock. Then, outside the lock, it either
 * copies files or writes only a JSON file, and returns a result carrying a callback built from the
 * plugin and library. Failures in that second step are wrapped with the same callback. Any other
 * mode records copied, total and copiedBytes on an ExportController under its lock.
 */
package app.bridge

import android.content.Context
import app.library.IdentificationRepository as LibraryExporter
import com.rallezo.bridge.BridgePlugin
import java.io.IOException
import app.bridge.WrappedException as ExportFailure
import app.bridge.CallbackDispatcher as LibraryCallback
import app.bridge.DispatchFunction as ProgressRelay
import app.library.UnmatchedRomExport
import app.bridge.Result as ExportResult

/**
 * Three-argument callback for library exports. Mode 0 runs an export for a
 * [BridgePlugin] with (copyFiles, cancelled, progress); any other mode stores
 * copy progress (copied, total, copiedBytes) on an [ExportController].
 */
class ExportTask(val mode: Int, val target: Any) : (Any?, Any?, Any?) -> Any? {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        when (mode) {
            0 -> {
                val plugin = target as BridgePlugin
                val copyFiles = p1 as Boolean
                val cancelled = p2 as () -> Boolean
                // These casts run before the try, so a null or mistyped argument throws directly
                // instead of being wrapped as an export failure.
                val progress = p3 as (Int, Int, Long) -> Unit
                // Take the library, its documents directory and the export plan under the plugin lock.
                val (plan, documents, library) = synchronized(plugin.stateLock) {
                    // A missing library or missing paths throw IOException from inside the lock,
                    // which is also before the try, so the caller gets it unwrapped.
                    val library = plugin.currentLibrary() ?: throw IOException("library unavailable")
                    val paths = plugin.openPaths ?: throw IOException("documents unavailable")
                    val documents = paths.documents
                    val exporter = LibraryExporter(library.storage)
                    val activity: Context? = plugin.activity
                    // App version name, "0.1" when it can't be read, null without an activity.
                    val version = if (activity != null) {
                        try {
                            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: "0.1"
                        } catch (e: Exception) {
                            "0.1"
                        }
                    } else {
                        null
                    }
                    // With no activity the version is null and the plan gets an empty string. The
                    // snapshot is passed as a method reference, not as a value.
                    val plan = exporter.exportUnmatchedSnapshot(version ?: "", plugin.folderSession::snapshot)
                    Triple(plan, documents, library)
                }
                // The callback is built after the lock is released and before the try, so the
                // result and any wrapped failure both carry this one callback.
                val callback = LibraryCallback(plugin, 0, library)
                try {
                    if (copyFiles) {
                        val outcome = UnmatchedRomExport.runExport(plan, documents, cancelled, ProgressRelay(callback, 0, progress))
                        return ExportResult(
                            plan.entries.size,
                            outcome.file.absolutePath,
                            outcome.bytes,
                            outcome.fileCount,
                            outcome.skippedCount,
                            outcome.truncated,
                            callback
                        )
                    }
                    // Without copying, only this JSON file is written. Its path and length fill
                    // the path and byte fields, with a null file count, zero skipped and false for
                    // truncated.
                    val manifest = plan.writeJson(documents, cancelled)
                    return ExportResult(
                        plan.entries.size,
                        manifest.absolutePath,
                        manifest.length(),
                        null,
                        0,
                        false,
                        callback
                    )
                } catch (e: Exception) {
                    throw ExportFailure(e, callback)
                }
            }
            else -> {
                val controller = target as ExportController
                val copied = p1 as Int
                val total = p2 as Int
                val copiedBytes = p3 as Long
                // Writing all three values under controller.lock lets a reader that holds the same
                // lock see values from a single progress report rather than a mix of two.
                synchronized(controller.lock) {
                    controller.copied = copied
                    controller.total = total
                    controller.copiedBytes = copiedBytes
                }
                return Unit
            }
        }
    }
}
