/*
 * Tracks one transfer's progress, stage and state under a single lock and reports them as JSON. A
 * transfer can be cancelled only while the stage is "transferring" and the state is "downloading".
 * Cancelling marks the state "cancelled" and then runs the registered cancel action outside the
 * lock. An action registered after cancellation runs at once, while beginVerify and setState drop
 * the stored action.
 */
package app.library

import org.json.JSONObject

class TransferTask(var sizeBytes: Long, val kind: String, val name: String) {
    private val lock = Any()
    private var stage: String = "transferring"
    private var state = "downloading"
    var received = 0L
    private var cancelAction: (() -> Unit)? = null

    fun setCancelAction(action: (() -> Unit)?) {
        val run = synchronized(lock) {
            cancelAction = action
            state == "cancelled"
        }
        if (run) action?.invoke()
    }

    /**
     * Returns false once the transfer is cancelled; otherwise it moves to "verifying", after which
     * cancel refuses.
     */
    fun beginVerify(): Boolean = synchronized(lock) {
        if (state == "cancelled") return false
        stage = "verifying"
        cancelAction = null
        true
    }

    fun setState(next: String) = synchronized(lock) {
        state = next
        cancelAction = null
    }

    fun setStage(next: String) {
        synchronized(lock) {
            stage = next
        }
    }

    /**
     * Returns false and runs nothing unless the transfer is still transferring and downloading;
     * for example, it refuses after beginVerify.
     */
    fun cancel(): Boolean {
        val action = synchronized(lock) {
            if (stage != "transferring" || state != "downloading") return false
            state = "cancelled"
            cancelAction
        }
        action?.invoke()
        return true
    }

    fun isCancelled(): Boolean = synchronized(lock) { state == "cancelled" }

    fun isActive(): Boolean = !isCancelled()

    fun setProgress(received: Long, total: Long) {
        synchronized(lock) {
            this.received = received
            sizeBytes = total
        }
    }

    fun toJson(): JSONObject = synchronized(lock) {
        JSONObject()
            .put("kind", kind)
            .put("name", name)
            .put("stage", stage)
            .put("state", state)
            .put("received", received)
            .put("size_bytes", sizeBytes)
            .put("can_cancel", stage == "transferring" && state == "downloading")
    }
}
