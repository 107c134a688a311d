package app.library

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/** Default scan pool: one thread per core minus one, kept between 1 and 4. */
internal object DefaultScanPool : () -> ExecutorService {
    /** The pool itself, as LibrarySession names it (the object's instance). */
    val instance: WorkerPool get() = this

    override fun invoke(): ExecutorService {
        // Eight cores give 7, capped at 4; one core gives 0, raised to 1.
        val size = (Runtime.getRuntime().availableProcessors() - 1).coerceIn(1, 4)
        val namer = AtomicInteger(1)
        return Executors.newFixedThreadPool(size, ScanThreadFactory(namer))
    }
}

/** What SettlementManager keeps to make a scan's thread pool. */
typealias WorkerPool = () -> ExecutorService
