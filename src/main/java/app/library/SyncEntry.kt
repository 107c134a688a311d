package app.library

/**
 * A plain holder; displayName and hint may be null.
 */
class SyncEntry(
    val name: String,
    val displayName: String?,
    val priority: Int,
    val hint: String?
) {
    // A LAN peer's view (PeerRegistry.toPeerInfos): the service name, host, port and label.
    val address: String? get() = displayName
    val port: Int get() = priority
    val label: String? get() = hint
}
