/*
 * Bundles nullable version, region and game-code strings, a suspectedModified flag and a set of
 * strings into one value with data-class equality.
 */
package app.library

data class RegionSetQuery(
    val versionKind: String?,
    val region: String?,
    val baseRegion: String?,
    val suspectedModified: Boolean,
    val gameCode: String?,
    val preferredRegion: String?,
    val regionSets: Set<String>,
)
