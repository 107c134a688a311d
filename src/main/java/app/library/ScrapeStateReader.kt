/*
 * Maps the cursor's current row to a scrape state row through SyncCodec.
 */
package app.library

import android.database.Cursor

val scrapeStateReader: (Cursor) -> ScrapeStateRow = { SyncCodec.readScrape(it) }
