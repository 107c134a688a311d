/*
 * Pairs a ROM file and version id with one cheat code's hash.
 */
package app.library

data class CatalogCheatToggleRow(
    val romFileId: Long,
    val versionId: Long,
    val codeHash: ByteArray,
)
