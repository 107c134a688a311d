package app.library

/** Result of loading the release manifest: loaded ([Ready2]), [Failed], or no manifest ([MissingLoad]). */
sealed class ManifestState

/** The update source published no manifest. */
object MissingLoad : ManifestState() {
    override fun toString() = "Missing"
}

typealias SyncStatus2 = MissingLoad
typealias LoadResult2 = ManifestState
