/*
 * Hashes a stream fed in chunks: update passes each chunk to CRC32, MD5 and three SHA-1 digests,
 * counts the bytes and keeps the first 190 bytes. finish pads two of the SHA-1 copies up to the
 * next power of two, one with 0x00 bytes and one with 0xFF bytes, and builds a HashedContent, so
 * every update call must come before it.
 */
package app.language

import java.security.MessageDigest
import java.util.zip.CRC32
import kotlin.math.min

class ContentHasher {
    val crc32 = CRC32()
    val md5 = MessageDigest.getInstance("MD5")
    val sha1 = MessageDigest.getInstance("SHA-1")
    /**
     * Receives the same bytes as sha1; in finish, only this copy and sha1Ones also get the padding
     * bytes.
     */
    val sha1Zeros = MessageDigest.getInstance("SHA-1")
    val sha1Ones = MessageDigest.getInstance("SHA-1")
    val header = ByteArray(190)

    var bufferPos = 0
    var byteCount = 0L

    fun update(buffer: ByteArray, readBytes: Int, timing: ReadTiming?) {
        if (readBytes <= 0) return
        val remaining = header.size - bufferPos
        if (remaining > 0) {
            val n = min(remaining, readBytes)
            // Copies from the start of the chunk, filling only the header's free space.
            System.arraycopy(buffer, 0, header, bufferPos, n)
            bufferPos += n
        }
        val start = System.nanoTime()
        crc32.update(buffer, 0, readBytes)
        md5.update(buffer, 0, readBytes)
        sha1.update(buffer, 0, readBytes)
        sha1Zeros.update(buffer, 0, readBytes)
        sha1Ones.update(buffer, 0, readBytes)
        byteCount += readBytes.toLong()
        if (timing != null) {
            timing.hashNanos += System.nanoTime() - start
        }
    }

    fun finish(timing: ReadTiming?): HashedContent {
        val paddedStart = System.nanoTime()
        // Unless the size already is a power of two, also hash the content padded up to the
        // next power of two, once with 0x00 bytes and once with 0xFF bytes.
        val padded: PaddedHashes? = if (
            byteCount > 0L &&
            (byteCount and (byteCount - 1L)) == 0L
        ) {
            null
        } else {
            val size = byteCount
            val lower = size - 1L
            // Spreads the highest set bit of size - 1 into every lower bit, then adds one: size
            // 100 gives 99, then 127, so highestBit is 128 and fillSize is 28.
            val highestBit = (lower or (lower ushr 1)).let { it or (it ushr 2) }
                .let { it or (it ushr 4) }
                .let { it or (it ushr 8) }
                .let { it or (it ushr 16) }
                .let { it or (it ushr 32) }
                .plus(1L)
            val fillSize = highestBit - size
            // Size 0 spreads -1 to all ones, so highestBit and fillSize are both 0 and both padded
            // digests cover no bytes.
            val chunkSize = min(fillSize, 65536L).toInt()
            val zeroChunk = ByteArray(chunkSize)
            val oneChunk = ByteArray(chunkSize) { -1 }
            val zeroDigest = sha1Zeros
            val oneDigest = sha1Ones
            var remaining = fillSize
            while (remaining > 0L) {
                val writeSize = min(remaining, chunkSize.toLong()).toInt()
                zeroDigest.update(zeroChunk, 0, writeSize)
                oneDigest.update(oneChunk, 0, writeSize)
                remaining -= writeSize.toLong()
            }
            PaddedHashes(
                highestBit,
                DigestBytes(zeroDigest.digest()),
                DigestBytes(oneDigest.digest())
            )
        }
        val result = HashedContent(
            size = byteCount,
            crc32 = crc32.value,
            md5 = DigestBytes(md5.digest()),
            sha1 = DigestBytes(sha1.digest()),
            header = if (bufferPos == header.size) header else header.copyOf(bufferPos),
            padded = padded
        )
        if (timing != null) {
            timing.hashNanos += System.nanoTime() - paddedStart
        }
        return result
    }
}
