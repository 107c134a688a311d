package app.lorbetix

import app.bridge.NamedThreadFactory
import app.bridge.TaskRunner3
import app.capture.HistoryRetention
import app.capture.SessionBackupStore
import java.io.Closeable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Runs queued work in order on a single worker thread: [enqueue] hands a
 * task to the queue and returns immediately.
 */
internal class RequestQueue(
    val store: SessionBackupStore,
    val timeout: Long,
) : Closeable {
    /** Single-thread pool the queued work runs on. */
    val executor: ExecutorService = Executors.newSingleThreadExecutor(
        NamedThreadFactory(4),
    )

    /** Hands a copy of [request] to the worker and returns without blocking on it. */
    fun enqueue(request: ByteArray, timestamp: Long?, generation: HistoryRetention?) {
        // The queued task gets its own copy, so later changes to request by the caller do not
        // reach it.
        val copy = request.copyOf()
        executor.execute(TaskRunner3(this, copy, timestamp, generation, 3))
    }

    /** Shuts the worker down and waits until it has finished. */
    override fun close() {
        executor.shutdown()
        // shutdown still lets queued tasks run, and this loop has no overall limit, so close
        // blocks until they all finish.
        while (!executor.awaitTermination(1, TimeUnit.SECONDS)) Unit
    }

}
