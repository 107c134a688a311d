package app.library

import android.database.Cursor

/** 从游标读取一行刮削状态。 */
internal val READ_SCRAPE: (Cursor) -> ScrapeStateRow = SyncCodec::readScrape
