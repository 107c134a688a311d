package support

import app.bridge.BridgeActionTask
import app.capture.HistoryRetention
import app.library.FavoriteToggle
import app.library.LibrarySession
import com.rallezo.bridge.BridgePlugin

/**
 * Bridge work chosen by [kind]: 1 (host thread) tells the UI a cartridge's favourite mark changed;
 * 2 (library executor) carries out a history-retention plan the user kept, then reports the
 * library changed.
 */
class PluginTask private constructor(
    val kind: Int,
    val plugin: BridgePlugin,
    val lib: LibrarySession?,
    val entry: Map.Entry<String, HistoryRetention>?,
    val toggle: FavoriteToggle?,
    val cartridgeId: String?,
) : Runnable {
    constructor(plugin: BridgePlugin, lib: LibrarySession, entry: Map.Entry<String, HistoryRetention>, kind: Int) :
        this(kind, plugin, lib, entry, null, null)

    constructor(kind: Int, plugin: BridgePlugin, toggle: FavoriteToggle, cartridgeId: String) :
        this(kind, plugin, null, null, toggle, cartridgeId)

    override fun run() {
        when (kind) {
            1 -> plugin.emitSignal("favorite_changed", cartridgeId, toggle!!.favorite)
            else -> {
                val plan = entry!!
                lib!!.applyRetention(plan.key, plan.value)
                plugin.runOnHostThread(BridgeActionTask(plugin, 3))
            }
        }
    }
}
