/*
 * Immutable record of one pending load: id, slot kind and retention.
 */
package app.lorbetix

import app.capture.HistoryRetention

data class LoadRequest(
    val id: Long,
    val kind: SaveSlot,
    val approved: HistoryRetention?,
)
