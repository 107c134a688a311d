/*
 * Holds two untyped slots whose contents depend on the role. Constructor kind 1 fills first with
 * an ArrayDeque, and any other kind fills second with a NoOpServiceConnection. toMap copies the
 * slots as byte arrays. unbind clears first before unbinding, so repeat calls return early.
 */
package app.bridge

import android.content.Context

class SaveState {
    @JvmField
    var first: Any? = null

    @JvmField
    var second: Any? = null

    constructor()

    constructor(kind: Int) {
        when (kind) {
            1 -> first = ArrayDeque<Any?>()
            else -> second = NoOpServiceConnection()
        }
    }

    fun toMap(): Map<String, ByteArray?> {
        // Copies keep callers from changing stored arrays. An empty slot maps to null.
        val srmBytes = (first as ByteArray?)?.let(ByteArray::copyOf)
        val resumeBytes = (second as ByteArray?)?.let(ByteArray::copyOf)
        return mapOf("srm" to srmBytes, "resume" to resumeBytes)
    }

    fun unbind() {
        val binding = first as Context? ?: return
        first = null
        binding.unbindService(second as NoOpServiceConnection)
    }
}
