/*
 * Runnable that starts a built-in game activity after recording the session on the plugin: session
 * id, current token owner, callback id and result flag. It builds the launch intent, adds the
 * device appearance extras and starts the activity for a result. On success it unbinds the settle
 * queue and logs preparation time. If any step throws, it runs a guarded token check, clears the
 * stored fields and reports the failure.
 */
package app.bridge

import android.app.Activity
import android.os.SystemClock
import android.util.Log
import app.library.BuiltinLaunch
import app.library.Duplicate
import app.library.Proceed
import com.rallezo.bridge.BridgePlugin
import app.bridge.SessionTask as BridgeCallback

internal class LaunchActivityTask(
    private val plugin: BridgePlugin,
    private val launchRequest: BuiltinLaunch,
    private val callbackId: String,
    private val resultFlag: Boolean,
    private val activity: Activity,
    private val romId: Long,
    private val startTimeMs: Long,
) : Runnable {
    override fun run() {
        plugin.playSessionId = launchRequest.sessionId
        val tokens = plugin.sessionTokens
        // The owner is read while holding the tokens' lock.
        plugin.playTicket = synchronized(tokens.lock) { tokens.currentOwner }
        plugin.recreatedSession = callbackId
        plugin.playRestored = resultFlag
        try {
            val intent = launchRequest.buildIntent(activity.packageName)
            val appearance = plugin.deviceAppearance
            intent.putExtra("device_model", appearance.first)
            intent.putExtra("device_color", appearance.second)
            activity.startActivityForResult(intent, 5262595)
            // A transition of (0, 0) switches to the new activity without an animation.
            activity.overridePendingTransition(0, 0)
            plugin.settleQueue.unbind()
            // Elapsed-realtime difference; for example, a start at 1000 ms and arrival here at
            // 1240 ms logs prepare_ms=240.
            val prepareMs = SystemClock.elapsedRealtime() - startTimeMs
            Log.i("GBA-Bridge", "launch_activity rom=" + romId + " prepare_ms=" + prepareMs)
        } catch (e: Exception) {
            // Roll back the session bookkeeping when the activity could not be started
            val sessionId = launchRequest.sessionId
            val result = tokens.guardedRun(plugin.playTicket, sessionId, BridgeCallback(plugin, 2, launchRequest) as () -> Boolean)
            // A Duplicate result skips endSession; otherwise the session ends, and the second
            // argument is true only for Proceed.
            if (result !is Duplicate) {
                tokens.endSession(sessionId, result is Proceed)
            }
            plugin.playSessionId = null
            plugin.recreatedSession = null
            plugin.playTicket = null
            plugin.reportLaunchFailure(callbackId, resultFlag, e)
        }
    }
}
