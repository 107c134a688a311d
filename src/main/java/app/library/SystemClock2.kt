package app.library

import java.time.ZoneId

/**
 * Supplier-based clock, so tests can pass a fixed millis function.
 */
class SystemClock2(
    private val nowMillisSupplier: () -> Long,
    val zone: ZoneId,
) {
    fun epochMillis(): Long = nowMillisSupplier()

    companion object {
        // Reads the system wall clock and system default zone.
        internal val Default = SystemClock2(System::currentTimeMillis, ZoneId.systemDefault())
    }
}
