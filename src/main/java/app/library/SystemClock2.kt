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

    /** [epochMillis] as RomLauncher calls it. */
    fun epochMs(): Long = epochMillis()

    fun now(): Long = epochMillis()

    companion object {
        // Reads the system wall clock and system default zone.
        internal val Default = SystemClock2(System::currentTimeMillis, ZoneId.systemDefault())

        /** [Default] as IdentificationRepository names it (WallClock.DEFAULT). */
        internal val DEFAULT: SystemClock2 get() = Default
    }
}

/** IdentificationRepository's name for the wall clock. */
typealias WallClock = SystemClock2
