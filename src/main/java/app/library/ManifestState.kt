package app.library

/** Result of loading the release manifest: loaded ([Ready2]) or [Failed]. */
abstract class ManifestState

typealias SyncStatus2 = ManifestState
typealias LoadResult2 = ManifestState
