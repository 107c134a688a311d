/*
 * Records which owner holds one piece of content for a ROM file.
 */
package app.library

data class SyncOwnedContent(
    val romFileId: Long,
    val contentKind: String,
    val contentKey: String,
    val owner: String,
)
