/*
 * Acts on a Shelf in one of two ways, fixed by which public constructor built it. The toggle path
 * parses the id, removes or adds the favorite in the library and reports the outcome as a
 * FavoriteToggle, then refreshes the plugin's sync session when the plugin's library resolves
 * files through this same shelf. The list path gathers the requested cartridges from the shelf,
 * loads any that are absent, orders them, applies the shelf query and encodes them as one
 * bracketed string.
 */
package app.bridge

import com.rallezo.bridge.BridgePlugin
import app.library.FavoriteToggle
import app.library.PackUtils
import app.library.Shelf
import app.library.ShowcaseCartridge

// mode 0 toggles the favorite state of cartridgeId and returns a FavoriteToggle;
// mode 1 returns the cartridges listed in cartridgeId as a bracketed, comma-separated list.
class ShelfAction private constructor(
    val mode: Int,
    val plugin: BridgePlugin,
    val cartridgeId: String
) : (Shelf) -> Any {
    /**
     * Putting the plugin first selects the list mode; the two constructors differ only in argument
     * order.
     */
    constructor(plugin: BridgePlugin, cartridgeId: String) : this(1, plugin, cartridgeId)

    constructor(cartridgeId: String, plugin: BridgePlugin) : this(0, plugin, cartridgeId)

    override fun invoke(shelf: Shelf): Any {
        when (mode) {
            0 -> {
                val parsed = PackUtils.parseGameOrRomId(cartridgeId)
                // An id that PackUtils cannot parse yields FavoriteToggle(false, false), which
                // also skips the session refresh below.
                val toggleResult = if (parsed == null) {
                    FavoriteToggle(false, false)
                } else {
                    val (kind, targetId) = parsed
                    val db = shelf.session.library
                    // Only the kind "game" uses game favorites; every other parsed kind is handled
                    // as a rom file id.
                    when (kind) {
                        "game" -> {
                            // Presence in the list picks the direction: a present id is removed
                            // and reported with false, an absent one is added and reported with
                            // true.
                            if (targetId in db.listFavoriteGameIds()) {
                                db.database.delete("favorite", "game_id = ?", arrayOf(targetId.toString()))
                                FavoriteToggle(true, false)
                            } else {
                                db.addFavoriteGame(targetId)
                                FavoriteToggle(true, true)
                            }
                        }
                        else -> {
                            if (targetId in db.listFavoriteRomFileIds()) {
                                db.deleteFavoritesByRomFile(targetId)
                                FavoriteToggle(true, false)
                            } else {
                                db.addFavoriteRomFile(targetId)
                                FavoriteToggle(true, true)
                            }
                        }
                    }
                }
                if (toggleResult.known) {
                    synchronized(plugin.stateLock) {
                        // The refresh runs only when the plugin's library uses this very shelf
                        // instance as its fileResolver, compared by identity while stateLock is
                        // held.
                        plugin.library?.let { s ->
                            if (s.fileResolver === shelf) s.syncSession?.refreshLastSeen()
                        }
                    }
                }
                return toggleResult
            }
            else -> {
                val ids = BridgePlugin.splitCartridgeIds(cartridgeId)
                var cartridges: Iterable<ShowcaseCartridge> = emptyList()
                // An empty id list leaves cartridges empty, so the result is "[]".
                if (ids.isNotEmpty()) {
                    val wanted = ids.toSet()
                    var found: List<ShowcaseCartridge> = (shelf.cartridges ?: emptyList()).filter { it.id in wanted }
                    // For example, wanted {a, b, c} with only a on the shelf leaves missing as {b,
                    // c}.
                    val missing = wanted - found.map { it.id }.toSet()
                    if (missing.isNotEmpty()) {
                        // Cartridges not on the shelf yet are loaded, by game and rom ids when a catalog is present.
                        val loaded = if (shelf.session.catalog == null) {
                            shelf.loadCartridges()
                        } else {
                            val parsed = missing.mapNotNull { PackUtils.parseGameOrRomId(it) }
                            val gameIds = parsed.filter { it.first == "game" }.map { it.second }.toSet()
                            // Game ids are expanded into their rom ids and joined with the rom ids
                            // given directly; ids that fail to parse are dropped.
                            val romIds = shelf.romResolver.romIdsForGames(gameIds)
                            shelf.loadCartridges(romIds + parsed.filter { it.first == "rom" }.map { it.second })
                        }
                        // Only loaded cartridges whose ids were missing are appended, so any other
                        // loaded entries are discarded.
                        found = found + loaded.filter { it.id in missing }
                    }
                    // The final order comes from shelf.ordered, not from the order of the
                    // requested ids.
                    cartridges = shelf.ordered(found).map { cartridge ->
                        val query = shelf.query
                        if (query.isNotEmpty()) Shelf.withQuery(cartridge, query) else cartridge
                    }
                }
                val encoder = shelf.encoder()
                // For example, two cartridges give "[x,y]", with each element written by
                // JsonEncodeFunction.
                return cartridges.joinToString(",", "[", "]", transform = JsonEncodeFunction(encoder, 2))
            }
        }
    }
}
