package app.library

import android.system.ErrnoException
import java.io.File
import java.io.IOException

object SyncFileUtils {
    val filesDispatch = LogCleanupBatch::deleteFiles
    val stepReporter = LogCleanupBatch::logStep
    val stepSink = ::logStep


    val syncDispatch = FileTasks::syncDirectory
    val syncDirectoryAction = ::systemSyncDirectory

    fun logStep(step: String) {
        stepReporter(step)
    }

    fun ensureDirectory(directory: File) {
        // isDirectory is checked again after mkdirs fails, so a directory made by another caller
        // at the same moment is not an error.
        if (!directory.isDirectory && !directory.mkdirs() && !directory.isDirectory)
            throw IOException("cannot create directory: $directory")
        // Syncs the parent so the new entry persists. A root with no parent skips this.
        directory.parentFile?.let(::syncDirectory)
    }

    fun listFiles(directory: File) = ScopedLocks.withLock(LockKind.FILES) { filesDispatch(directory) }

    fun deleteFile(file: File) = ScopedLocks.withLock(LockKind.FILES) { file.delete() }

    fun syncDirectory(directory: File) = try {
        syncDirectoryAction(directory)
    } catch (error: ErrnoException) {
        // Wrapped so callers only need to handle IOException.
        throw IOException("directory sync failed: $directory", error)
    }
}
