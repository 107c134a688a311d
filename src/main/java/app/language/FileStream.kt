package app.language

import org.apache.commons.compress.archivers.sevenz.SevenZFile
import java.io.Closeable
import java.io.InputStream
import java.io.RandomAccessFile

/**
 * A kind that does not match the source type makes every read throw ClassCastException.
 */
class FileStream(
    val source: Closeable,
    val kind: Int,
) : InputStream() {
    // kind 0 reads from a 7z archive entry, anything else from a plain file.
    override fun read(): Int = when (kind) {
        0 -> (source as SevenZFile).read()
        else -> (source as RandomAccessFile).read()
    }

    /**
     * Passes through the source's byte count, or -1 at end.
     */
    override fun read(b: ByteArray, off: Int, len: Int): Int = when (kind) {
        0 -> (source as SevenZFile).read(b, off, len)
        else -> (source as RandomAccessFile).read(b, off, len)
    }
}
