package app.bridge

import app.library.VideoSnapshot
import app.library.ListenerHandle
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import app.bridge.DispatchFunction2 as CallbackAdapter
import app.bridge.BridgeConsumer as HostDispatcher
import app.bridge.BridgeThunk as HostNotifier
import app.bridge.ClipJsonWriter as PlayNode
import app.bridge.BackgroundTask2 as LeaseCleanup
import app.bridge.Reader as LeaseReading
import app.bridge.CommandTask as SessionWatcher

/**
 * Holds the current play session, its store listener and the leases handed out against it. All
 * mutable fields are guarded by lock.
 */
class LeaseHolder(
    val writeThread: HostDispatcher,
    val resultThread: HostNotifier,
    val decodeThread: HostDispatcher,
    val producerThread: HostNotifier,
) {
    var session: PlayNode? = null
        private set
    var subscription: ListenerHandle? = null
    var generation = 0L
    var leaseCounter = 0L
    var closed = false
    var stopped = false
    val lock = Any()
    /**
     * Long.MIN_VALUE marks "not set yet".
     */
    var lastSeen = Long.MIN_VALUE
    var releaseAfter = Long.MIN_VALUE
    val leases = LinkedHashMap<String, AutoCloseable>()
    var destroyed = false
    // The host dispatcher lease checks are queued on.
    val primaryRunner: HostDispatcher get() = writeThread

    /**
     * Swaps the session under the lock, then closes the old listener and registers the new one
     * outside it.
     */
    @JvmName("swapSession")
    fun setSession(latest: PlayNode?) {
        val target = Ref.LongRef()
        val stale: ListenerHandle?
        var handle: ListenerHandle? = null
        var kept = false
        synchronized(lock) {
            stale = subscription
            subscription = null
            session = latest
            // Each call gets a new generation. A call that finishes after a newer one can detect that and
            // drop its own listener.
            target.element = ++generation
            lastSeen = Long.MIN_VALUE
            closed = false
            stopped = false
        }
        stale?.close()
        if (latest != null) producerThread.invoke()
        if (latest != null) {
            val watcher = SessionWatcher(this, latest, target, 2)
            handle = latest.store.addListener(CallbackAdapter(1, watcher) as (VideoSnapshot) -> Unit)
        }
        synchronized(lock) {
            // Keep the handle only if no newer setSession ran while the listener was being added.
            if (generation == target.element) {
                subscription = handle
                kept = true
            }
        }
        // A newer session was set meanwhile: this subscription is not kept.
        if (!kept) handle?.close()
    }

    /**
     * Tries at most twice. It returns "{}" when the holder is closed, there is no session, read
     * returns null, or both attempts are lost.
     */
    fun acquireLease(read: (PlayNode) -> Any?): String {
        repeat(2) {
            var key: String? = null
            val node = synchronized(lock) { if (closed) null else session } ?: return "{}"
            val trace = read(node) as LeaseReading? ?: return "{}"
            val store = node.store
            val live = synchronized(store.lock) { store.snapshot() }
            // A reading taken against another snapshot revision is dropped and retried.
            if (trace.revision != live.revision) {
                trace.lease.close()
            } else {
                synchronized(lock) {
                    // The session may have changed or been closed during read. In that case the
                    // lease is not registered and is closed below.
                    if (session === node && !closed) {
                        // Lease keys are "1", "2", "3" and so on, never reused.
                        val next = (++leaseCounter).toString()
                        leases[next] = trace.lease
                        key = next
                    }
                }
                if (key != null) {
                    return JSONObject(trace.json).put("lease", key).toString()
                }
                trace.lease.close()
            }
        }
        return "{}"
    }

    fun releaseLeases(done: () -> Any?) {
        // The keys are copied under the lock, and the cleanup itself runs on decodeThread.
        val keys = synchronized(lock) { leases.keys.toList() }
        decodeThread.invoke(LeaseCleanup(this, done, keys, 2))
    }
}
