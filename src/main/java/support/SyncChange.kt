package support

import app.library.LibrarySession
import com.rallezo.bridge.BridgePlugin
import kotlin.jvm.internal.Ref

/**
 * The post hook of the LAN session's phase batch: each delivered state goes to the UI as
 * lan_sync_changed while [lib] is still the plug-in's library. [changed] tells the delivery
 * listener that the state reached the UI, and [epoch] keeps the delivery time (System.nanoTime)
 * that the listener measures the wait against.
 */
class SyncChange(
    val changed: Ref.BooleanRef,
    val plugin: BridgePlugin,
    val lib: LibrarySession,
    val epoch: Ref.LongRef,
    val kind: Int,
) : (Any?) -> Any? {
    override fun invoke(payload: Any?): Any? {
        val current = synchronized(plugin.stateLock) { plugin.library === lib }
        changed.element = current
        if (current) {
            plugin.emitSignal("lan_sync_changed", payload as String)
            epoch.element = System.nanoTime()
        }
        return Unit
    }
}
