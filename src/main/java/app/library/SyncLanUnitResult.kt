/*
 * Pairs an item id with its remote status and optional local status.
 */
package app.library

data class SyncLanUnitResult(
    val id: String,
    val remote: ItemStatus,
    val local: ItemStatus?,
)
