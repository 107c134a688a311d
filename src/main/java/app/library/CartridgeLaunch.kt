/*
 * Holds one ROM file's id, SHA-1, size, document URI, member path and names.
 */
package app.library

data class CartridgeLaunch(
    val romFileId: Long,
    val sha1: ByteArray,
    val size: Long,
    val documentUri: String,
    val memberPath: String,
    val fileName: String,
    val displayName: String,
    val versionNote: String?,
)
