package app.bridge

import app.language.ContentHasher
import app.language.HashedContent
import app.language.LimitExceededException
import app.language.ReadTiming
import app.lorbetix.KeyBinding
import java.io.InputStream

/** Whole-stream hashing for the ROM scan (the archive walk calls it under this name). */
object CandidateGroup {
    /**
     * Hashes [input] to its end. An archive member ([member]) is decompressed while it is read: that
     * time counts as inflateNanos and it may not pass 64 MiB.
     */
    fun hashStream(input: InputStream, member: Boolean, timing: ReadTiming): HashedContent {
        val hasher = ContentHasher()
        val buffer = ByteArray(262144)
        var size = 0L
        while (true) {
            val start = System.nanoTime()
            val read = input.read(buffer)
            val end = System.nanoTime()
            if (read < 0) break
            if (read == 0) continue
            size += read
            if (member) {
                if (size > 67108864L) throw LimitExceededException()
                timing.inflateNanos += end - start
            }
            hasher.update(buffer, read, timing)
        }
        return hasher.finish(timing)
    }

    /** The binding of [group] that maps a key to the action [name], or null when none does. */
    fun findByName(group: List<KeyBinding>, name: String): KeyBinding? = group.firstOrNull { it.action == name }
}
