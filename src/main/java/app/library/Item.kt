package app.library

import app.capture.HistoryRetention

/**
 * Only entry is nullable. view, content and retention are always present.
 */
data class Item(
    val view: HistoryView,
    val content: SyncUnit,
    val entry: SyncHistoryEntry?,
    val retention: HistoryRetention,
)
