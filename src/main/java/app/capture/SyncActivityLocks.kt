/*
 * Takes exclusive sync-activity locks by pairing an in-process semaphore per canonical path with a
 * FileChannel lock, excluding both threads and other processes. acquireSaveLock waits for one
 * save's lock; acquireSaveRoot and its aliases try the root lock and then each game directory's
 * lock without waiting, returning null and releasing what they took if any is busy. Callers must
 * close the returned group to free the locks.
 */
package app.capture

import java.io.File
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.channels.OverlappingFileLockException
import java.nio.file.StandardOpenOption
import java.util.concurrent.Semaphore
import kotlin.jvm.internal.Ref

internal object SyncActivityLocks {
    // FileLock guarantees exclusion between processes, not between threads in
    // one process. Pair each canonical lock file with an in-process mutex.
    @JvmField val locksByPath = java.util.concurrent.ConcurrentHashMap<File, Semaphore>()
    /** The same map under the name the provider's Java calls read. */
    @JvmField val locks = locksByPath

    fun acquireSaveLock(saveDirectory: File, saveBase: String): ClosableGroup {
        // saveBase must be one path segment, so the lock file lands directly inside saveDirectory.
        require(saveBase.isNotEmpty() && saveBase != "." && saveBase != ".." && !saveBase.contains('/') && !saveBase.contains('\\'))
        return checkNotNull(
            acquireLock(File(saveDirectory, "$saveBase.sync-activity.lock"), blocking = true)
        )
    }

    /** The whole save root's lock, as [acquireSaveRoot]: null while another activity holds it. */
    fun acquire(savesRoot: File): ClosableGroup? = acquireSaveRoot(savesRoot)

    fun lockFor(savesRoot: File): ClosableGroup? = acquireSaveRoot(savesRoot)

    /** Takes the save-root lock without waiting; null when it is held. */
    fun tryAcquire(savesRoot: File): ClosableGroup? = acquireSaveRoot(savesRoot)

    /** WebDavClient's name (as BackupLocks) for [acquireSaveRoot]. */
    fun tryLock(savesRoot: File): ClosableGroup? = acquireSaveRoot(savesRoot)

    @JvmStatic
    fun acquireSaveRoot(savesRoot: File): ClosableGroup? {
        if (!savesRoot.isDirectory && !savesRoot.mkdirs()) error("save root unavailable")
        val rootLock = acquireLock(File(savesRoot, "sync-activity.lock"), blocking = false)
            ?: return null
        val gameLocks = mutableListOf<ClosableGroup>()
        try {
            // Only subdirectories named by 40 lowercase hex digits are locked, each through a lock
            // file inside it named after the directory; a null listing throws, and the catch then
            // releases the root lock.
            savesRoot.listFiles()
                ?.filter { it.isDirectory && it.name.matches(Regex("[0-9a-f]{40}")) }
                ?.sortedWith(FileNameComparator())
                ?.forEach { directory ->
                    acquireLock(
                        File(directory, "${directory.name}.sync-activity.lock"),
                        blocking = false
                    )?.let(gameLocks::add) ?: run {
                        // A lock is busy: release everything taken so far
                        closeInReverse(listOf(rootLock) + gameLocks)?.let { throw it }
                        // Returns from acquireSaveRoot itself, not just the lambda, once the locks
                        // taken so far are closed.
                        return null
                    }
                }
                ?: throw IOException("cannot list save root")
            return ClosableGroup(listOf(rootLock) + gameLocks)
        } catch (error: Throwable) {
            // Any failure releases the locks in reverse, attaching close errors to it as
            // suppressed.
            closeInReverse(listOf(rootLock) + gameLocks)?.let(error::addSuppressed)
            throw error
        }
    }

    // Closes the locks last to first; returns the first failure with later ones suppressed
    private fun closeInReverse(locks: List<ClosableGroup>): Throwable? {
        var closeFailure: Throwable? = null
        locks.asReversed().forEach { lock ->
            try {
                lock.close()
            } catch (child: Throwable) {
                // The first close failure is kept and later ones are suppressed into it, so every
                // lock still gets closed.
                closeFailure?.addSuppressed(child) ?: run { closeFailure = child }
            }
        }
        return closeFailure
    }

    fun acquireLock(file: File, blocking: Boolean): ClosableGroup? {
        // Keying on the canonical file makes different paths to one lock file share a single
        // one-permit semaphore.
        val semaphore = locksByPath.computeIfAbsent(file.canonicalFile) { Semaphore(1) }
        // Blocking callers wait for the permit; non-blocking callers get null at once while
        // another thread in this process holds it.
        if (blocking) semaphore.acquire() else if (!semaphore.tryAcquire()) return null
        val channelRef = Ref.ObjectRef<FileChannel?>()
        try {
            channelRef.element = FileChannel.open(
                file.toPath(),
                StandardOpenOption.CREATE,
                StandardOpenOption.READ,
                StandardOpenOption.WRITE
            )
            val fileLock = try {
                // lock() waits for other processes; tryLock() returns null while another process
                // holds the lock.
                if (blocking) channelRef.element!!.lock() else channelRef.element!!.tryLock()
            } catch (error: OverlappingFileLockException) {
                // For tryLock, an overlapping lock already held within this JVM counts as busy and
                // yields null.
                if (blocking) throw error
                null
            }
            if (fileLock == null) {
                channelRef.element!!.close()
                semaphore.release()
                return null
            }
            return ClosableGroup(listOf(FileLockHandle(fileLock, channelRef, semaphore)))
        } catch (error: Throwable) {
            // After any error the opened channel is closed, with close errors suppressed, and the
            // permit returned before rethrowing.
            try {
                channelRef.element?.close()
            } catch (closeError: Throwable) {
                error.addSuppressed(closeError)
            }
            semaphore.release()
            throw error
        }
    }

}
