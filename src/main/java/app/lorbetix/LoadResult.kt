package app.lorbetix

/** Result of reading a save slot: Ready is ReadyState. */
sealed class LoadResult {
    /** No slot file. */
    object Failed : LoadResult()

    /** Empty, undecodable or version-stale slot. */
    object Rejected : LoadResult()
}
