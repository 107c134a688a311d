/*
 * Deferred action whose kind selects the target and effect: refresh a video plugin's status,
 * release its surfaces, mark playback as failed, or pass token as a digit to a cheat code screen.
 * For the plugin kinds, token lets an action detect that a newer playback generation has started.
 */
package app.bridge

import app.cheats.CheatCodeScreen
import com.rallezo.bridge.GameVideoPlugin
import org.json.JSONObject

internal class VideoActionTask(
    private val token: Int,
    private val kind: Int,
    private val target: Any,
) : () -> Unit {

    constructor(token: Int, plugin: GameVideoPlugin, kind: Int) : this(token, kind, plugin as Any)

    override fun invoke() {
        when (kind) {
            0 -> { val p = target as GameVideoPlugin
                // Status refreshes only if no newer token was issued and this token is the last
                // one recorded.
                if (token == p.tokenCounter.get() && p.lastToken == token) p.updateStatus() }
            1 -> { val p = target as GameVideoPlugin
                if (p.activeToken <= token) p.releaseSurfaces()
                // Surfaces are released only when no newer playback is active, but releasedToken
                // still keeps the largest token seen. For example, it stays 4 when token 3
                // arrives.
                p.releasedToken = maxOf(p.releasedToken, token) }
            2 -> { val p = target as GameVideoPlugin
                if (token == p.tokenCounter.get()) {
                    p.player?.markError()
                    p.mainHandler.removeCallbacks(p.frameTask)
                    p.statusJson = JSONObject().put("state", "error").put("token", token).toString()
                } }
            else -> (target as CheatCodeScreen).enterDigit(token)
        }
    }
}
