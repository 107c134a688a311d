package support

import app.bridge.ActionDispatcher
import app.library.LaunchContent
import app.library.LaunchContext
import app.library.ParseFailure
import app.library.SkinConfig
import com.rallezo.bridge.BridgePlugin

/**
 * Prepares the built-in launch of [romId] in the background (BridgePlugin.prepareLaunch): the
 * launch backing (ActionDispatcher 2) stages the ROM and its save and yields the BuiltinLaunch
 * that LaunchTask later starts. [resume] keeps the save state, so the launch is not fresh.
 */
class PlayPreparation(
    val plugin: BridgePlugin,
    val romId: String,
    val resume: Boolean,
    val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        val host = plugin.activity ?: throw ParseFailure("宿主还没起来")
        val content = LaunchContent(contentKey = romId, startFresh = !resume, readableUri = null, kind = SkinConfig.BUILTIN)
        return ActionDispatcher(plugin, 2).invoke(content, LaunchContext(host.packageName))
    }
}
