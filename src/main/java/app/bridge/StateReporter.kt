package app.bridge

import app.library.VideoSnapshot
import app.library.ListenerHandle
import app.library.VideoResult as StateResult
import app.library.VideoPackStore as StateStore
import org.json.JSONObject
import java.util.concurrent.CompletableFuture
import app.bridge.BridgeConsumer as HostDispatcher
import app.bridge.CallbackDispatcher as StoreObserver

/**
 * Follows one state store at a time, keeps one listener subscription on it, and renders its
 * snapshot or a pending result as JSON strings. updateSession swaps the store under this object's
 * monitor and closes the old listener before adding a new one. current and problem are volatile,
 * so the readers, which do not take that monitor, see the latest values. Each read of store state
 * takes store.lock.
 */
class StateReporter(val writeThread: HostDispatcher) {
    companion object {
        @JvmStatic
        fun futureToJson(future: CompletableFuture<*>?): String = when {
            future == null -> """{"success":false,"reason":"read"}"""
            !future.isDone -> "{}"
            else -> StateJson.resultJson(future.get() as StateResult).toString()
        }
    }

    @Volatile var current: StateStore? = null
    var subscription: ListenerHandle? = null
    @Volatile var problem = ""

    /**
     * problem is cleared on every call, even when the store is unchanged.
     */
    @Synchronized fun updateSession(latest: StateStore?) {
        problem = ""
        // The same store keeps its existing subscription, so repeated calls do not stack
        // listeners.
        if (current === latest) return
        subscription?.close()
        current = latest
        subscription = latest?.addListener(StoreObserver(this, 2, latest) as (VideoSnapshot) -> Unit)
    }

    /**
     * A snapshot takes priority. With no store, a non-empty problem is reported, and otherwise
     * "{}".
     */
    fun currentStateJson(): String = current
        ?.let { synchronized(it.lock) { it.snapshot() } }
        ?.let { StateJson.snapshotJson(it).toString() }
        ?: if (problem.isEmpty()) "{}" else JSONObject().put("problem", problem).toString()

    /** The state JSON that video_pack_changed carries. */
    fun describe(): String = currentStateJson()

    /**
     * Gives "{}" when there is no store, waitForIdle is false, nothing is pending, lastResult is
     * null, or saveResult throws. The result JSON is built only after a successful save.
     */
    fun flushPending(waitForIdle: Boolean): String {
        val store = current ?: return "{}"
        var out: StateResult? = null
        synchronized(store.lock) {
            if (waitForIdle && store.resultPending) {
                val pendingResult = store.lastResult
                if (pendingResult != null) {
                    // Pending is cleared before saveResult and restored if it throws. Listeners are
                    // notified only after saveResult succeeds.
                    store.resultPending = false
                    try {
                        store.saveResult()
                    } catch (e: Exception) {
                        // keep the result pending for the next call
                        store.resultPending = true
                        return@synchronized
                    }
                    store.notifyListeners()
                    out = pendingResult
                }
            }
        }
        // The JSON is built outside store.lock, from the result captured while the lock was held.
        return out?.let { StateJson.resultJson(it).toString() } ?: "{}"
    }
}
