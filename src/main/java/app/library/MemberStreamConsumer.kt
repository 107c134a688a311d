package app.library

import app.bridge.CheatUtils
import app.bridge.DispatchFunction
import java.io.InputStream
import kotlin.jvm.internal.Ref

internal class MemberStreamConsumer(
    private val entries: LinkedHashMap<String, MutableList<Pair<ImportRowState, Any?>>>,
    private val onDone: () -> Unit,
    private val indexRef: Ref.IntRef,
    private val offsetRef: Ref.LongRef,
    private val delegate: DispatchFunction,
    private val pending: ArrayList<Any>,
) : (String, InputStream) -> Unit {
    override fun invoke(member: String, input: InputStream) {
        // Only the first entry for a member is copied; getValue throws if the member is absent.
        val first = entries.getValue(member).first().first
        try {
            // The copy limit is the entry's size capped at 64 MiB; the cast fails if size isn't a
            // Long.
            val limit = minOf(first.row["size"] as Long, 64 * 1024 * 1024L)
            LibraryStore.copyEntry(onDone, indexRef, offsetRef, delegate, pending, first, input, limit)
        } catch (e: Exception) {
            // Failures are recorded on the entry rather than thrown, so sibling entries still get
            // its state below.
            LibraryStore.recordFailure(first, e)
        }
        // Entries sharing the same archive member take the state of the first one
        entries.getValue(member).drop(1).forEach { it.first.state = first.state }
    }

}

/**
 * Copies one archive member to [row]'s file, failing past [limit] bytes. The row is finished as
 * copied and waits in [pending]; the member and byte counters advance and [onDone] hears of it.
 */
internal fun LibraryStore.copyEntry(
    onDone: () -> Unit,
    index: Ref.IntRef,
    offset: Ref.LongRef,
    progress: DispatchFunction,
    pending: ArrayList<Any>,
    row: ImportRowState,
    input: InputStream,
    limit: Long,
) {
    val bytes = CheatUtils.readLimited(input, limit.toInt())
    row.file.parentFile?.mkdirs()
    row.file.writeBytes(bytes)
    row.state = "copied"
    row.done = true
    index.element += 1
    offset.element += bytes.size
    pending.add(row)
    onDone()
}

