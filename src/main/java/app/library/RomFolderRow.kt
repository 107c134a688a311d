/*
 * Holds one ROM folder row, whose lastFullScanAt may be null.
 */
package app.library

data class RomFolderRow(
    val romFolderId: Long,
    val uri: String,
    val displayName: String,
    val status: String,
    val lastFullScanAt: Long?,
)
