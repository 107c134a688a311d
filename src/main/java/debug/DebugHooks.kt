package debug

import com.rallezo.bridge.BridgePlugin

/** Debug builds only: the bridge attached to the current library, for debugging tools to reach. */
object DebugHooks {
    @JvmStatic
    var plugin: BridgePlugin? = null
}
