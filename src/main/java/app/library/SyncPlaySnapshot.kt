package app.library

/**
 * Play sessions and external entries.
 */
data class SyncPlaySnapshot(val sessions: List<PlaySessionRow>, val external: List<SyncExternalPlay>) {
    /** The LAN merge's name for [external]. */
    val externalPlays: List<SyncExternalPlay> get() = external
}
