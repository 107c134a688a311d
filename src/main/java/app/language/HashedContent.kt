/*
 * Result of ContentHasher.finish; padded is null when size is a nonzero power of two.
 */
package app.language

data class HashedContent(
    val size: Long,
    val crc32: Long,
    val md5: DigestBytes,
    val sha1: DigestBytes,
    val header: ByteArray,
    val padded: PaddedHashes?
)
