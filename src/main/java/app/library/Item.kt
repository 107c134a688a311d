package app.library

import app.capture.HistoryRetention

/**
 * Only entry is nullable. view, content and retention are always present.
 */
data class Item(
    @JvmField val view: HistoryView,
    @JvmField val content: SyncUnit,
    @JvmField val entry: SyncHistoryEntry?,
    val retention: HistoryRetention,
) {
    /** The entry as a history record: its kind, content hash, time (seconds) and source device. */
    val record: Record get() = Record(view.kind, content.digest(), view.writtenAt, view.sourceDevice)

    /** What the entry restores, keyed by its row id. */
    val target: Target get() = Target(view.id)

    data class Record(val kind: String, val hash: String?, val time: Long, val source: String)

    data class Target(val id: String) {
        fun key(): String = id
    }
}

/** The restore plan's name for an index entry. */
typealias SaveItem = Item
