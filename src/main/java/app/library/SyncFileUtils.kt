package app.library

import android.system.ErrnoException
import app.files.FileOpsFunction
import app.lorbetix.fsyncDirectory
import java.io.File
import java.io.IOException

object SyncFileUtils {
    // Sets a file's modification time (SaveFiles reads the Boolean result).
    @Suppress("UNCHECKED_CAST")
    val filesDispatch = FileOpsFunction(4) as (File, Long) -> Boolean
    val stepReporter = RowMapper2<Unit>(14)
    val stepSink = RowMapper2<Unit>(15)


    val syncDispatch = FileOpsFunction(5)
    val syncDirectoryAction = ::fsyncDirectory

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

    fun listFiles(directory: File) = ScopedLocks.runInScope(LockKind.FILES) { directory.listFiles().orEmpty().toList() }

    fun deleteFile(file: File) = ScopedLocks.runInScope(LockKind.FILES) { file.delete() }

    fun syncDirectory(directory: File): Unit = try {
        syncDirectoryAction(directory)
    } catch (error: ErrnoException) {
        // Wrapped so callers only need to handle IOException.
        throw IOException("directory sync failed: $directory", error)
    }
}
