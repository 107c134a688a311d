/*
 * Writes one ScrapeStateRow in one of two ways, chosen by kind. It either binds key parameters to
 * a statement or fills a full ContentValues row.
 */
package app.library

import android.content.ContentValues

internal class GameRowMapper(val row: ScrapeStateRow, val kind: Int) : (Any) -> Unit {
    override fun invoke(any: Any) {
        // Kind 0 binds only gameId and then region, in that order. Every other kind fills every
        // column.
        when (kind) {
            0 -> {
                val statement = any as StatementBinder
                statement.bindLong(row.gameId)
                statement.bindString(row.region)
            }
            else -> {
                val values = any as ContentValues
                values.put("game_id", row.gameId)
                values.put("region", row.region)
                // Absent nullable fields are put as explicit nulls, so the column is cleared
                // rather than left out of the row.
                row.queriedAt?.let { values.put("queried_at", it) } ?: values.putNull("queried_at")
                row.result?.let { values.put("result", it) } ?: values.putNull("result")
                row.screenscraperGameId?.let { values.put("screenscraper_game_id", it) }
                    ?: values.putNull("screenscraper_game_id")
                // Each media field goes through SyncCodec.putPresenceOrigin under its column name.
                SyncCodec.putPresenceOrigin(values, "label", row.label)
                SyncCodec.putPresenceOrigin(values, "box_front", row.boxFront)
                SyncCodec.putPresenceOrigin(values, "box_back", row.boxBack)
                SyncCodec.putPresenceOrigin(values, "title_screen", row.titleScreen)
                SyncCodec.putPresenceOrigin(values, "screenshot", row.screenshot)
                SyncCodec.putPresenceOrigin(values, "logo", row.logo)
            }
        }
    }
}
