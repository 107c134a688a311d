/*
 * Holds per-device counters that must all be positive and keyed by non-blank names, and an empty
 * map is allowed. merge takes the per-device maximum, so {a:2} merged with {a:1,b:3} gives
 * {a:2,b:3}. increment returns a new revision with one device's counter raised by one.
 */
package app.library

data class SyncRevision(
    val counters: Map<String, Long> = emptyMap()
) {
    init {
        require(counters.all { (device, value) -> device.isNotBlank() && value > 0L })
    }

    /** The sync code's names for [counters] and [isBehind]. */
    val counts: Map<String, Long> get() = counters

    fun dominates(other: SyncRevision): Boolean = isBehind(other)

    /**
     * True when the maps differ and this side matches or exceeds every counter of other, so
     * {a:2,b:1} against {a:1} gives true.
     */
    fun isBehind(other: SyncRevision): Boolean =
        counters != other.counters && other.counters.all { (device, value) ->
            counters.getOrDefault(device, 0L) >= value
        }

    fun merge(other: SyncRevision): SyncRevision =
        SyncRevision((counters.keys + other.counters.keys).associateWith { device ->
            maxOf(counters.getOrDefault(device, 0L), other.counters.getOrDefault(device, 0L))
        })

    fun increment(device: String): SyncRevision {
        require(device.isNotBlank())
        // addExact throws ArithmeticException instead of wrapping past Long.MAX_VALUE.
        return SyncRevision(counters + (device to Math.addExact(counters[device] ?: 0L, 1L)))
    }
}
