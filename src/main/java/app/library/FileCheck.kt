/*
 * Performs one file operation per instance, chosen by taskId, as a no-argument callable whose
 * result type depends on the task. The callable can therefore be queued or run under a lock like
 * any other task. Task 4 runs task 6 under SaveFiles.LOCK. Task 6 recovers a save directory in a
 * fixed order: it refuses pending undo markers, resumes interrupted isolations, replays the
 * journal, restores held exchange files and deletes leftover incoming files.
 */
package app.library

import android.util.Log
import app.language.FileRef
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.file.Files
import java.time.Instant
import java.util.UUID

// taskId selects which file operation this callable performs.
class FileCheck(private val file: File, private val taskId: Int) : () -> Any? {
    override fun invoke(): Any? = when (taskId) {
        0 -> {
            val path = file.toPath()
            // The result is false when the path is absent and true for a regular file. Anything
            // else throws, including a directory or a path whose existence cannot be determined,
            // because notExists is then false.
            if (Files.notExists(path)) false
            else if (!Files.isRegularFile(path)) throw IOException("cannot read file attributes: $file")
            else true
        }
        // listFiles gives null for a non-directory or on an I/O error, so null counts as an empty
        // listing only when the path is truly absent.
        1 -> file.listFiles()?.toList() ?: if (Files.notExists(file.toPath())) emptyList<File>() else throw IOException("cannot list directory: $file")
        2 -> FileRef(file.toPath())
        3 -> FileInputStream(file)
        4 -> {
            // The recovery task is run as a separate instance so that ScopedLocks holds
            // SaveFiles.LOCK around it.
            ScopedLocks.runLocked(SaveFiles.LOCK, FileCheck(file, 6))
            Unit
        }
        // Reads the whole file into memory, or yields null when it does not exist.
        5 -> { if (SyncFileUtils.fileExists(file)) file.readBytes() else null }
        6 -> {
            // Every later step works from this one snapshot of the directory's entries, taken
            // before anything is moved.
            val siblings = SyncFileUtils.listFiles(file)
            // Recovery is refused before anything is touched while an undo marker named after this
            // directory is present.
            siblings.takeIf { it.isNotEmpty() }?.forEach { if (it.isFile && it.name in arrayOf(file.name + ".undo.pending.hold", file.name + ".undo.commit.hold")) throw IOException("emulator load recovery pending: ${file.name}") }
            synchronized(SaveFiles.LOCK) {
                // Matches names made below, for example ".recovery-failed-" plus epoch millis, a
                // dash and a 36-character UUID.
                val abandonedDirs = siblings.asSequence().filter { Regex("\\.recovery-failed-[0-9]+-[0-9a-f-]{36}").matches(it.name) && it.isDirectory }.toList()
                // isolateFiles removes the marker once every file has moved, so an isolation is
                // resumed only while its marker is there.
                abandonedDirs.forEach { dir -> if (SyncFileUtils.fileExists(File(dir, "isolation.pending"))) SaveExchange.isolateFiles(file, dir) }
            }
            // A LibraryException from journal replay makes the directory's files move into a fresh
            // isolation directory instead of failing the whole task.
            try { SaveExchange.recoverJournal(file, siblings) }
            catch (error: LibraryException) {
                synchronized(SaveFiles.LOCK) {
                    val isolation = File(file, ".recovery-failed-${Instant.now().toEpochMilli()}-${UUID.randomUUID()}")
                    // The marker is written and the directory synced before any file moves, so an
                    // interrupted isolation is found and resumed on the next run.
                    if (!isolation.mkdirs()) throw IOException("cannot create recovery isolation")
                    SaveFiles.writeFileAtomically(File(isolation, "isolation.pending"), byteArrayOf(1), null)
                    SyncFileUtils.syncDirectory(file)
                    SaveExchange.isolateFiles(file, isolation)
                }
                Log.w("GBA-Save", "isolated base=${file.name} reason=${error.message}")
            }
            // Only entries named "<dir>.<slot>.exchange.hold" are restored, with the slot taken
            // from the fixed list. For a slot of srm, the file goes to "<dir>.srm" when that is
            // free, otherwise to "<dir>.srm.replaced". If both are taken, it throws.
            siblings.asSequence().filter { it.name.endsWith(".exchange.hold") && it.name.removeSuffix(".exchange.hold").startsWith(file.name + ".") && SaveFiles.isSha1Name(file.name) && it.name.removePrefix(file.name + ".").removeSuffix(".exchange.hold") in arrayOf("srm", "resume", "quick", "slot1", "slot2", "slot3", "slot4") && it.isFile }.toList()
                .forEach { held -> val target = File(file, held.name.removeSuffix(".exchange.hold")); val displaced = File(file, target.name + ".replaced"); if (!target.exists()) SaveFiles.moveFile(held, target) else if (!displaced.exists()) SaveFiles.moveFile(held, displaced) else throw IOException("无法判定存档对调现场：${held.name}"); SyncFileUtils.syncDirectory(file) }
            // The exists check skips snapshot entries already moved away by isolation.
            val incoming = siblings.asSequence().filter { it.name.endsWith(".incoming") && it.isFile && it.exists() }.toList()
            incoming.forEach { Files.delete(it.toPath()) }
            if (incoming.isNotEmpty()) SyncFileUtils.syncDirectory(file)
            Unit
        }
        7 -> Files.notExists(file.toPath())
        8 -> Files.notExists(file.toPath())
        else -> {
            // Any taskId other than 0 to 8 deletes the file or directory tree recursively.
            file.deleteRecursively()
            Unit
        }
    }
}
