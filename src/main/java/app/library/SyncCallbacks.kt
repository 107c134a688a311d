/*
 * Picks behaviour by mode. Mode 0 logs a Long as enqueue-to-delivered milliseconds. Mode 1 looks
 * up a String id among the labeled peers in the device-lan-pairings preferences and returns the
 * matching label, or an empty string if none matches. Any other mode runs a Runnable on
 * owner.serialExecutor.
 */
package app.library

import android.content.Context

class SyncCallbacks(private val owner: LanSyncSession, private val mode: Int) : Function1<Any?, Any?> {
    override fun invoke(arg: Any?): Any? = when (mode) {
        0 -> {
            val ms = arg as Long
            owner.logDebug("compare_review boundary=${"EVENTS".lowercase()} enqueue_to_delivered_ms=$ms")
        }
        1 -> {
            val token = arg as String
            owner.context.applicationContext
                .getSharedPreferences("device-lan-pairings", Context.MODE_PRIVATE)
                .let { prefs ->
                    val registry = PeerRegistry(prefs)
                    registry.listLabeled().firstOrNull { it.id == token }?.label ?: ""
                }
        }
        else -> {
            val r = arg as Runnable
            owner.serialExecutor.execute(r)
        }
    }
}

/** LanSyncSession's name for these callbacks. */
typealias SessionFunction = SyncCallbacks
