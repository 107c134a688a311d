/*
 * Holds a file lock, its channel and a semaphore permit; close releases the lock, closes the
 * channel, then returns the permit, each step running even if an earlier one throws.
 */
package app.capture

import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import kotlin.jvm.internal.Ref

class FileLockHandle(
    val lock: FileLock,
    val channelRef: Ref.ObjectRef<FileChannel?>,
    val semaphore: java.util.concurrent.Semaphore
) : java.io.Closeable {
    override fun close() {
        try {
            lock.release()
        } finally {
            try {
                channelRef.element!!.close()
            } finally {
                semaphore.release()
            }
        }
    }
}
