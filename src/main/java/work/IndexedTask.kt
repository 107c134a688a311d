package work

import app.bridge.LeaseHolder
import java.util.concurrent.ExecutorService
import kotlin.jvm.internal.Ref

/**
 * Small bridge callbacks bound to one object; [kind] selects the job. The result type follows the
 * slot the task fills.
 */
class IndexedTask<R>(val kind: Int, val target: Any?) : () -> R {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): R = when (kind) {
        // Delivery time of the last phase batch, as the batch's post hook recorded it.
        2 -> (target as Ref.LongRef).element
        // The video plug-in has stopped: every clip lease still handed out is closed.
        5 -> (target as LeaseHolder).releaseLeases { Unit }
        // Cloud sync is done with its worker pool.
        else -> (target as ExecutorService).shutdown()
    } as R
}
