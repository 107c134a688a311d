/*
 * Describes one release asset by name, URL, byte size and SHA-256 hash.
 */
package app.library

data class ReleaseAsset(
    val assetName: String,
    val url: String,
    val sizeBytes: Long,
    val sha256: String
)
