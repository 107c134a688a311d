package support

import app.bridge.JsonEncodeFunction
import app.library.Shelf
import app.library.LibraryFilter
import app.library.filterGames
import org.json.JSONObject

/**
 * The cartridges of one showcase [tab] (or of the hall [hallId] inside it) as a JSON array:
 * the shelf's cartridges in the UI language, narrowed by [filters] (a JSON object with query,
 * initial, genre and region; missing keys or malformed text filter nothing) and ordered by
 * [sortMode].
 */
class ShowcaseCall(
    val tab: String,
    val hallId: String,
    val filters: String,
    val sortMode: String,
    val locale: String,
    val kind: Int,
) : (Shelf) -> Any? {
    override fun invoke(shelf: Shelf): Any? {
        // The listed language stays the shelf's, as halls keeps it, for showcase_media and continue_last.
        if (locale.isNotEmpty()) shelf.shelfLang = locale
        val parsed = try {
            JSONObject(filters)
        } catch (e: Exception) {
            JSONObject()
        }
        val filter = LibraryFilter(
            query = parsed.optString("query", ""),
            initial = parsed.optString("initial", ""),
            genre = parsed.optString("genre", ""),
            region = parsed.optString("region", ""),
        )
        val games = shelf.collectCartridges().map { Shelf.localized(it, locale) }
        return filterGames(games, tab, hallId, filter, sortMode, locale)
            .joinToString(",", "[", "]", transform = JsonEncodeFunction(shelf.encoder(), 2))
    }
}
