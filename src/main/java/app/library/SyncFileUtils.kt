package app.library

import android.system.ErrnoException
import java.io.File
import java.io.FileDescriptor
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

object SyncFileUtils {
    val filesDispatch: (File, Long) -> Boolean = File::setLastModified
    // Step hook for tracing the write order of atomic commits; no-op unless set.
    @Volatile var stepReporter: (String) -> Unit = {}
    val stepSink: (FileDescriptor) -> Unit = FileDescriptor::sync


    val syncDispatch: (File, File) -> Unit = ::atomicMove
    val syncDirectoryAction: (File) -> Unit = ::systemSyncDirectory

    fun logStep(step: String) {
        stepReporter(step)
    }

    /** A settled row or other change, reported through the same step hook. */
    fun notifyChanged(topic: String) = logStep(topic)

    fun ensureDirectory(directory: File) {
        // isDirectory is checked again after mkdirs fails, so a directory made by another caller
        // at the same moment is not an error.
        if (!directory.isDirectory && !directory.mkdirs() && !directory.isDirectory)
            throw IOException("cannot create directory: $directory")
        // Syncs the parent so the new entry persists. A root with no parent skips this.
        directory.parentFile?.let(::syncDirectory)
    }

    // An unlistable directory gives an empty list.
    fun listFiles(directory: File): List<File> = ScopedLocks.runInScope(LockKind.FILES) { directory.listFiles()?.toList() ?: emptyList() }

    /** The sync code's name for [listFiles]. */
    fun listChildren(directory: File): List<File> = listFiles(directory)

    fun deleteFile(file: File) = ScopedLocks.runInScope(LockKind.FILES) { file.delete() }

    /** Whether [file] is there, read under the same file lock. */
    fun fileExists(file: File) = ScopedLocks.runInScope(LockKind.FILES) { file.isFile }

    fun syncDirectory(directory: File): Unit = try {
        syncDirectoryAction(directory)
    } catch (error: ErrnoException) {
        // Wrapped so callers only need to handle IOException.
        throw IOException("directory sync failed: $directory", error)
    }
}

private fun atomicMove(from: File, to: File) {
    Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
}

// Flushes the directory entry itself, so a rename or a new file in it survives a crash.
private fun systemSyncDirectory(directory: File) {
    FileChannel.open(directory.toPath(), StandardOpenOption.READ).use { it.force(true) }
}
