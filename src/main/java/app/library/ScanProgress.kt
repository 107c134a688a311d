package app.library

/**
 * Immutable snapshot, so each progress update needs a new copy.
 */
data class ScanProgress(
    val active: Boolean,
    val phase: String,
    val found: Int,
    val done: Int,
    val total: Int,
    val listed: Int,
) {
    /** The same progress once the scan stopped; a finished scan also reports its cartridge count. */
    fun inactive(): ScanProgress = copy(active = false)

    fun inactive(listed: Int): ScanProgress = copy(active = false, listed = listed)
}
