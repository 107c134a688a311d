package app.library

/**
 * Play sessions and external entries, both kept as untyped lists.
 */
data class SyncPlaySnapshot(val sessions: List<Any>, val external: List<Any>)
