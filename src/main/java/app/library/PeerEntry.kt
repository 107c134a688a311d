package app.library

/**
 * One LAN peer in PeerRegistry's map, keyed by service name. resolved means NSD resolved it;
 * lastSeen is when a greeting last announced it.
 */
class PeerEntry(
    var serviceName: String,
    val host: String,
    val port: Int,
    var label: String,
    var resolved: Boolean,
    var lastSeen: Long?,
) {
    // The NSD peer update reads the same fields under these names.
    val id: String get() = serviceName
    var nsdVisible: Boolean
        get() = resolved
        set(value) { resolved = value }
    val lastGreetAt: Long? get() = lastSeen
}
