/*
 * Immutable record of one pending save: id, slot kind and retention.
 */
package app.lorbetix

import app.capture.HistoryRetention

data class SaveRequest(
    val id: Long,
    val kind: SaveSlot,
    val approved: HistoryRetention?,
)
