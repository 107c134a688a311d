package app.library

import java.io.InputStream
import java.security.MessageDigest

/** What identifying one scanned file gives: a save file, which is never read, or its content's size and SHA-1. */
sealed class Identified {
    object Save : Identified()

    class Content(val size: Long, val sha1: ByteArray) : Identified()
}

/** Battery and state saves that sit beside ROMs ("x.sav", "x.srm") are not ROM candidates. */
fun isSaveFile(name: String): Boolean = name.substringAfterLast('.', "").lowercase() in setOf("sav", "srm")

/** Reads the stream to its end, counting bytes and hashing them with SHA-1. */
fun identity(open: () -> InputStream): Identified {
    val digest = MessageDigest.getInstance("SHA-1")
    var size = 0L
    open().use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
            size += read
        }
    }
    return Identified.Content(size, digest.digest())
}
