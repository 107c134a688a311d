package app.bridge

import android.util.Log
import app.library.CloseConfirmed
import app.library.CloseSkipped
import app.library.CloseUnconfirmed
import app.library.LibrarySession
import app.library.DatabaseProblem
import app.library.PackUtils
import app.library.RomLibrary2 as PendingSession
import app.library.ProblemStatus
import app.library.SessionRegistry
import com.rallezo.bridge.BridgePlugin
import kotlin.jvm.internal.Ref
import app.bridge.TaskRunner2 as PluginHostTask
import app.bridge.SessionTask as PluginRefAction

class DatabaseOpenRunnable(
    val plugin: BridgePlugin,
    val generation: Ref.LongRef,
    val resultRef: Ref.ObjectRef<*>,
    val callback: Function1<*, *>,
    val errorRef: Ref.ObjectRef<*>,
    val stateRef: Ref.ObjectRef<*>,
) : Runnable {

    override fun run() {
        try {
            val trail = SessionRegistry.awaitClose(
                plugin.sessionSlot,
                // The library detached for this change closes first, so the wait below has its close to wait for.
                { plugin.closeLibrary(resultRef.element as LibrarySession?) },
                PluginRefAction(plugin, 4, generation) as () -> Boolean,
                OpenResultHandler(callback, errorRef, stateRef, plugin, generation, 0),
            )
            // A close that was never confirmed aborts the open. The throw is caught below and
            // recorded as a CANNOT_OPEN problem with message "close_unconfirmed".
            when (trail) {
                is CloseUnconfirmed -> {
                    Log.e("GBA-Bridge", "database operation refused: previous close not confirmed", trail.error)
                    throw IllegalStateException("close_unconfirmed", trail.error)
                }

                is CloseConfirmed, is CloseSkipped -> Unit
                else -> throw NoWhenBranchMatchedException()
            }
        } catch (e: Exception) {
            val gate = plugin.closeGate
            synchronized(gate.lock) {
                // A problem is recorded only for the open that is still current. A later
                // generation or an inactive gate leaves the session untouched.
                if (gate.active && gate.generation == generation.element) {
                    val session = errorRef.element as PendingSession
                    val info = PackUtils.loadLibrarySchema()
                    session.lastError = DatabaseProblem(
                        ProblemStatus.CANNOT_OPEN,
                        null,
                        info.version,
                        e.message ?: "cannot_open",
                    )
                    session.database = null
                }
            }
        } finally {
            val gate = plugin.closeGate
            // The busy and pending flags are cleared only for the current open. Stale sessions are
            // discarded while still under the gate lock.
            val current = synchronized(gate.lock) {
                if (gate.active && gate.generation == generation.element) {
                    plugin.busy = false
                    plugin.pendingOpen = false
                    true
                } else {
                    BridgePlugin.discardSession(errorRef)
                    false
                }
            }
            // 过期的打开请求不通知宿主线程，也不再抛出异常
            if (!current) return
            // Posted outside the gate lock.
            plugin.runOnHostThread(PluginHostTask(plugin, 1, generation))
        }
    }
}

/**
 * The confirm step of a database rebuild, restore or retry: while the open it belongs to is still
 * the current one, [callback] runs on the settings library ([errorRef]), which closes, replaces or
 * reopens the library database and records its new status there. The library itself is opened
 * again by the next openLibrary.
 */
class OpenResultHandler(
    val callback: Function1<*, *>,
    val errorRef: Ref.ObjectRef<*>,
    val stateRef: Ref.ObjectRef<*>,
    val plugin: BridgePlugin,
    val generation: Ref.LongRef,
    val kind: Int,
) : () -> Unit {
    override fun invoke() {
        val gate = plugin.closeGate
        val current = synchronized(gate.lock) { gate.active && gate.generation == generation.element }
        if (current) {
            (callback as (Any?) -> Any?).invoke(errorRef.element as PendingSession)
        }
    }
}
