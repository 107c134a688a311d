/*
 * Compresses byte arrays with zlib's Deflater, computes CRC32 values over slices, and inflates
 * data back only when it decompresses to exactly the stated size. Each compress or inflate call
 * creates its own native Deflater or Inflater and ends it, so no state is kept between calls.
 */
package app.capture

import java.util.zip.CRC32
import java.util.zip.DataFormatException
import java.util.zip.Deflater
import java.util.zip.Inflater

object Compression {
    fun compress(raw: ByteArray): ByteArray {
        val deflater = Deflater(6)
        deflater.setInput(raw)
        deflater.finish()
        val output = java.io.ByteArrayOutputStream(raw.size / 2 + 32)
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        try {
            // deflate fills at most one buffer per call, so it repeats until finished(); end() in
            // finally frees native memory even if a write throws.
            while (!deflater.finished()) {
                val count = deflater.deflate(buffer)
                if (count > 0) output.write(buffer, 0, count)
            }
        } finally {
            deflater.end()
        }
        return output.toByteArray()
    }

    fun checksum(bytes: ByteArray, offset: Int, length: Int): Long {
        val crc = CRC32()
        if (length > 0) crc.update(bytes, offset, length)
        return crc.value
    }

    fun inflate(bytes: ByteArray, expectedSize: Int): ByteArray? {
        // Sizes above 8 MiB are rejected
        if (expectedSize < 0 || expectedSize > 8 * 1024 * 1024) return null
        val inflater = Inflater()
        inflater.setInput(bytes)
        return try {
            val output = ByteArray(expectedSize)
            var written = 0
            // Once output is full, one more inflate into a spare byte probes for extra data; a
            // byte there pushes written past expectedSize and the result becomes null.
            while (written <= expectedSize && !inflater.finished()) {
                val count = if (written < expectedSize) {
                    inflater.inflate(output, written, expectedSize - written)
                } else {
                    inflater.inflate(ByteArray(1))
                }
                if (count == 0) break
                written += count
            }
            if (written != expectedSize || !inflater.finished() || inflater.remaining != 0) {
                return null
            }
            output
        } catch (e: DataFormatException) {
            null
        } finally {
            inflater.end()
        }
    }
}
