/*
 * Pairs a region string with its set of paths; EMPTY is the blank value.
 */
package app.library

data class PreviewArt(val region: String, val paths: RegionSetPaths) {
    companion object {
        val EMPTY = PreviewArt("", RegionSetPaths.EMPTY)
    }
}
