package app.library

/**
 * Pairs a sync unit with its optional value and source device.
 */
data class SyncSaveSnapshot(val content: SyncUnit, val value: SyncValue?, val sourceDevice: String?)

typealias SaveSnapshot = SyncSaveSnapshot

/** A snapshot prepared of a save unit (BackgroundTask2 kind 16), with the ref it answers. */
data class SnapshotResult(val base: String, val version: Long, val snapshot: SyncSaveSnapshot, val extra: Any? = null)
