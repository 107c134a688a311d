/*
 * Runnable that dispatches on kind: it emits the payload as a named plugin signal, or, for kind 2,
 * treats the payload as a key and closes the video clip leased under it.
 */
package app.bridge

import com.rallezo.bridge.BridgePlugin

internal class BridgeSignalTask(
    private val plugin: BridgePlugin,
    private val payload: String,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> plugin.emitSignal("content_update_changed", payload)
            1 -> plugin.emitSignal("app_update_changed", payload)
            2 -> {
                // The lease is removed under the manager's lock, and close runs after the lock is
                // released, only if a lease existed for that key.
                val clip = synchronized(plugin.videoClipManager.lock) { plugin.videoClipManager.leases.remove(payload) }
                clip?.close()
            }
            else -> plugin.emitSignal("notice", payload)
        }
    }
}
