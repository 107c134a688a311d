package app.library

import java.io.InputStream
import kotlin.jvm.internal.Ref

/**
 * Any kind other than 0 sets found to false without reading the entry.
 */
class StreamNonEmptyCheck(val found: Ref.BooleanRef, val kind: Int) : (String, Any) -> Unit {
    override fun invoke(name: String, entry: Any) {
        when (kind) {
            // Drains the stream and records whether any byte was read.
            0 -> {
                val kept = entry as InputStream
                var total = 0L
                // total is a Long, so streams past 2 GiB don't overflow the count.
                val buffer = ByteArray(65536)
                while (true) {
                    val read = kept.read(buffer)
                    if (read < 0) break
                    total += read
                }
                found.element = total > 0L
            }
            // A read failure counts as empty.
            else -> found.element = false
        }
    }
}
