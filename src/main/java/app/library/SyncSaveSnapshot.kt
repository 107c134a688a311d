package app.library

/**
 * Pairs a sync unit with its optional value and source device.
 */
data class SyncSaveSnapshot(val content: SyncUnit, val value: SyncValue?, val sourceDevice: String?)

typealias SaveSnapshot = SyncSaveSnapshot
