package app.library

import java.io.OutputStream

/** Discards everything written and only counts the bytes. */
class ByteCounter : OutputStream() {
    var count = 0L
        private set

    override fun write(b: Int) {
        count++
    }

    /**
     * Only length is counted; the buffer contents and offset are never read.
     */
    override fun write(buffer: ByteArray, offset: Int, length: Int) {
        count += length.toLong()
    }
}
