/*
 * Optional catalog, media and cheats release packs, each possibly null.
 */
package app.library

data class ReleasePacks(
    val catalog: ReleasePack?,
    val media: ReleasePack?,
    val cheats: ReleasePack?,
)
