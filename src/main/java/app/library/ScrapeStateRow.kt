/*
 * Records one game's scrape state for one region: query time, result and remote game id, plus a
 * presence value for each of six media kinds.
 */
package app.library

data class ScrapeStateRow(
    val gameId: Long,
    val region: String,
    val queriedAt: Long?,
    val result: String?,
    val screenscraperGameId: Long?,
    val label: MediaPresence,
    val boxFront: MediaPresence,
    val boxBack: MediaPresence,
    val titleScreen: MediaPresence,
    val screenshot: MediaPresence,
    val logo: MediaPresence,
)
