/*
 * Function object with two modes chosen by kind. In mode 0 the argument is the game library. It
 * looks up the game for rowId, picks a region through RegionResolver, optionally using a version
 * parsed from rawValue, and returns that region's preview art as JSON. It falls back to empty art
 * when the database, game, media pack or region key is missing. Any other kind treats the argument
 * as a statement binder, binds rowId and then rawValue, and returns Unit.
 */
package app.bridge

import app.library.Shelf as GameLibrary
import app.library.PreviewArt
import app.library.RegionResolver
import app.library.RegionSetQuery
import app.library.StatementBinder
import app.library.VersionDetail as VersionFacts

internal class RowQueryFunction(
    private val rowId: Long,
    private val rawValue: String,
    private val kind: Int,
) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? {
        return when (kind) {
            0 -> {
                val library = arg as GameLibrary
                // A non-numeric rawValue gives null, so the region comes from the game's defaults
                // alone.
                val versionId = rawValue.toLongOrNull()
                val game = library.gamesByIds(setOf(rowId))[rowId]
                val art: PreviewArt
                if (library.db != null && game != null) {
                    val pack = library.mediaPackFor(game)
                    if (pack == null) {
                        art = PreviewArt.EMPTY
                    } else {
                        // Only use the version when it belongs to this game
                        var version: VersionFacts? = null
                        if (versionId != null) {
                            version = library.versionsByIds(setOf(versionId))[versionId]
                            // A version belonging to another game is dropped. For example, version
                            // 7 with gameId 3 is ignored when rowId is 5.
                            if (version == null || version.gameId != rowId) {
                                version = null
                            }
                        }
                        // The fourth argument is true exactly when no usable version was found.
                        val query = RegionSetQuery(
                            version?.kind,
                            version?.region,
                            version?.baseRegion,
                            version == null,
                            null,
                            game.defaultRegion,
                            game.regions,
                        )
                        val key = RegionResolver.resolve(query).key
                        // Without a resolved region key there are no paths to look up, so the art
                        // stays empty.
                        art = if (key == null) {
                            PreviewArt.EMPTY
                        } else {
                            PreviewArt(key, pack.resolvePaths(rowId, key, library.options(), true))
                        }
                    }
                } else {
                    art = PreviewArt.EMPTY
                }
                JsonCodec.artToJson(art, library.flags())
            }
            else -> {
                val statement = arg as StatementBinder
                statement.bindLong(rowId)
                statement.bindString(rawValue)
                Unit
            }
        }
    }
}
