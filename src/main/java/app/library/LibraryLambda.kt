package app.library

/** Text forms of library items; kind 21 is a review unit as "id=chosen device" (empty when none). */
class LibraryLambda(private val kind: Int) : (Any?) -> CharSequence {
    override fun invoke(item: Any?): CharSequence = when (kind) {
        21 -> (item as SyncLanDiff).let { "${it.sessionId}=${it.selectedDevice.orEmpty()}" }
        else -> throw IllegalArgumentException("kind $kind")
    }
}
