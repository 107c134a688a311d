/*
 * Exports a list of unmatched ROM entries, either as one JSON file through writeJson or as copied
 * files through LibraryStore.exportCopies. Both paths hold IdentificationRepository.lock, imported
 * as ExportLock, for their whole run, so exports through this class run one at a time. The base
 * name comes from createdAt formatted in the clock's zone. writeJson picks the first free name,
 * streams the metadata and then the entries to a temporary file, and checks shouldCancel between
 * steps. Only then does it move the file into place and sync the directory.
 */
package app.library

import android.util.JsonWriter
import app.bridge.DispatchFunction
import app.language.CancelledException
import app.library.CursorJson.writeValue as writeJsonValue
import app.library.IdentificationRepository as ExportLock
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlin.text.Charsets

class UnmatchedRomExport(
    val createdAt: Long,
    val clock: SystemClock,
    val metadata: LinkedHashMap<String, Any?>,
    val entries: ArrayList<Map<String, Any?>>,
    val skipped: ArrayList<Any?>,
) {
    // Each distinct sha1 is counted once.
    val totalSize: Long
        get() = entries.distinctBy { it["sha1"] }.sumOf { it["size"] as Long }
    /**
     * The pattern gives year, month and day, then hour, minute and second, in clock.zone rather
     * than UTC, so names sort by creation time within one zone.
     */
    val fileName: String
        get() = "unmatched-roms-${
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(clock.zone).format(Instant.ofEpochMilli(createdAt))
        }"

    @Throws(IOException::class)
    fun writeJson(directory: File, shouldCancel: () -> Boolean): File {
        // This is the same lock that runExport takes, so choosing a free name and moving the file
        // in cannot interleave with another export here.
        synchronized(ExportLock.lock) {
            if (shouldCancel()) throw CancelledException()
            SyncFileUtils.ensureDirectory(directory)
            // Name collisions get a counter starting at 2: base.json, then base-2.json,
            // base-3.json and so on.
            var file = File(directory, "$fileName.json")
            var counter = 2
            while (file.exists()) {
                file = File(directory, "$fileName-$counter.json")
                counter += 1
            }
            // The JSON goes to a temporary file first and is moved into place when complete.
            val partial = createTempFileIn(directory)
            try {
                FileOutputStream(partial).use { output ->
                    JsonWriter(OutputStreamWriter(output, Charsets.UTF_8)).run {
                        setIndent("  ")
                        beginObject()
                        // Metadata keys are written in the map's insertion order, ahead of the
                        // entries array.
                        metadata.forEach { (key, value) ->
                            name(key)
                            writeJsonValue(this, value)
                        }
                        name("entries")
                        beginArray()
                        for (entry in entries) {
                            // Cancellation is checked before each entry, so a long list stops
                            // within one entry of the request.
                            if (shouldCancel()) throw CancelledException()
                            writeJsonValue(this, entry)
                        }
                        endArray()
                        endObject()
                        // Writer buffers are pushed to the stream before SyncFileUtils.stepSink
                        // receives its descriptor.
                        flush()
                        SyncFileUtils.stepSink(output.fd)
                    }
                }
                // Cancellation is checked once more after the stream is closed, before the partial
                // file takes the chosen name.
                if (shouldCancel()) throw CancelledException()

                SyncFileUtils.syncDispatch(partial, file)
                SyncFileUtils.syncDirectory(directory)
                return file
            } catch (error: IOException) {
                // On an I/O failure the partial file is removed and the same error is rethrown to
                // the caller.
                partial.delete()
                throw error
            }
        }
    }

    companion object {
        internal fun runExport(
            job: UnmatchedRomExport,
            directory: File,
            shouldCancel: () -> Boolean,
            progress: DispatchFunction,
        ): ExportResult {
            // This is handed to exportCopies as its failureCauses.
            val failureCauses = RowMapper3(26)
            // The lock is held for the whole copy export, so it cannot run alongside writeJson.
            return synchronized(ExportLock.lock) {
                LibraryStore.exportCopies(
                    directory = directory,
                    baseName = job.fileName,
                    metadata = job.metadata,
                    entries = job.entries,
                    skipped = job.skipped,
                    shouldCancel = shouldCancel,
                    progress = progress,
                    failureCauses = failureCauses,
                )
            }
        }
    }
}

/** What a copy export left: its folder, the bytes and files copied, files skipped, and whether a full disk cut it short. */
data class ExportResult(val file: File, val bytes: Long, val fileCount: Int, val skippedCount: Int, val truncated: Boolean)
