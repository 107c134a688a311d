package app.library

import app.events.TaskRunnable

internal class PhaseLog(
    private val dispatch: (TaskRunnable) -> Any?,
    private val post: (Any?) -> Any?,
) {
    private val lock = Any()
    private val entries = ArrayDeque<PhaseSample>()
    private var scheduled = false
    var phase: String? = null
        private set
    var listener: PhaseListener? = null; private set
    private var clock: () -> Long = NanoClockRef
    private var onDelivered: () -> Long = NanoTimeFunction

    /**
     * Repeated samples for the same phase merge into one entry with its payload overwritten, so
     * the queue grows only when the phase changes.
     */
    fun recordPhase(phase: String, payload: Any?) {
        var needDispatch = false
        synchronized(lock) {
            // Only the first switch into REVIEW is stamped, and only while a listener is set.
            val stamp = if (listener != null && phase == "REVIEW" && this.phase != phase) clock() else null
            this.phase = phase
            val last = entries.lastOrNull()
            if (last != null && last.phase == phase) {
                last.payload = payload
            } else {
                entries.addLast(PhaseSample(phase = phase, payload = payload, timestamp = stamp))
            }
            // Only one dispatch is requested while scheduled stays true; later calls just add to
            // the queue.
            if (!scheduled) {
                scheduled = true
                needDispatch = true
            }
        }
        // Runs after the lock is released, so dispatch is never called while holding lock.
        if (needDispatch) dispatch(
            TaskRunnable(
                9,
                this
            )
        )
    }

    /**
     * The dispatched delivery (TaskRunnable kind 9): the queued samples' payloads go to post in
     * order, and a stamped sample's wait from record to delivery (ms) goes to the listener.
     */
    fun deliver() {
        val samples: List<PhaseSample>
        val target: PhaseListener?
        val deliveredAt: () -> Long
        synchronized(lock) {
            samples = entries.toList()
            entries.clear()
            // A phase recorded from now on schedules a new delivery.
            scheduled = false
            target = listener
            deliveredAt = onDelivered
        }
        for (sample in samples) {
            post(sample.payload)
            val stamp = sample.timestamp ?: continue
            target?.invoke((deliveredAt() - stamp) / 1_000_000L)
        }
    }

    /** Sets the listener with the default delivery clock, as [configure] does. */
    fun register(listener: PhaseListener) = configure(this, listener)

    companion object {
        fun configure(
            log: PhaseLog,
            listener: PhaseListener,
            deliveredAt: () -> Long = NanoClockRef,
        ) {
            // All three fields change under the lock, so recordPhase never sees a new listener
            // with the old clock.
            synchronized(log.lock) {
                log.listener = listener
                log.clock = NanoClockRef
                log.onDelivered = deliveredAt
            }
        }
    }
}
