package app.bridge

import android.content.ContentValues
import app.library.Shelf as MediaLibrary
import app.library.LibraryDatabase
import app.library.MediaPack
import app.library.PreviewArt as MediaSet
import app.library.MediaSet as PreviewArt
import app.library.RegionSetPaths
import app.library.ColumnMapper as RowMapper
import app.library.ShellAppearance as ShellStyle
import app.library.SqliteHelpers
import app.library.StatementBinder

/**
 * One callback class behind several game queries; [variant] selects which one it stands for:
 * 0 renders the game's Shell preview sets as a JSON array, 1 binds [gameId] to a statement,
 * 2 and 3 write [gameId] into content values as `game_id` or `rom_file_id`.
 */
class ShellRegionLookup(@JvmField val variant: Int, @JvmField val gameId: Long) : (Any?) -> Any? {

    /**
     * Any variant other than 0, 1 or 2 takes the rom_file_id branch; the non-JSON branches return
     * Unit.
     */
    override fun invoke(p1: Any?): Any? = when (variant) {
        0 -> {
            val library = p1 as MediaLibrary
            val stamp = library.stamp()
            // Stays empty, and so renders as "[]", when there is no current pack, no facts for the
            // game, or no pack serving it.
            var sets: Iterable<PreviewArt> = emptyList()
            if (library.currentPack != null) {
                val entry = library.gameFacts(setOf(gameId))[gameId]
                if (entry != null) {
                    val serving = library.packFor(entry)
                    if (serving != null) {
                        val featured = library.kinds()
                        val declared = entry.regionSets
                            .map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSortedSet()
                        // Declaring any region besides "wor" brings "wor" along as well.
                        val declaredSet = if (declared.any { it != "wor" }) declared + "wor" else declared
                        val store = library.store
                        // Shell styles per region: the game's own rows first, then those of its
                        // official versions; none unless the catalog is attached with both tables.
                        val styles: Map<String, ShellStyle> = if (store.catalogAttachment == null) {
                            emptyMap()
                        } else if (SqliteHelpers.query(
                                store.db,
                                "SELECT name FROM catalog.sqlite_master WHERE type='table' AND name IN ('shell_region','shell_version')",
                                null,
                                RowMapper<String>(25)
                            ).size != 2
                        ) {
                            emptyMap()
                        } else {
                            val rows = LinkedHashMap<String, ShellStyle>()
                            val ownSql = "SELECT region, shell_front, shell_back, shell_material FROM catalog.shell_region WHERE game_id=$gameId"
                            for ((region, style) in SqliteHelpers.query(store.db, ownSql, null, RowMapper<Pair<String, ShellStyle>>(28))) {
                                // putIfAbsent keeps the first style per region, so the game's own
                                // rows win over any version row.
                                rows.putIfAbsent(region, style)
                            }
                            val versionSql = """
                                SELECT v.region, sv.shell_front, sv.shell_back, sv.shell_material FROM catalog.shell_version sv
                                JOIN catalog.game_version v ON v.version_id=sv.version_id
                                WHERE v.game_id=$gameId AND v.kind='官方版本' ORDER BY v.version_id
                            """.trimIndent()
                            // Ordered by version_id, so among versions the earliest one supplies a
                            // region's style.
                            for ((region, style) in SqliteHelpers.query(store.db, versionSql, null, RowMapper<Pair<String, ShellStyle>>(28))) {
                                rows.putIfAbsent(region, style)
                            }
                            rows
                        }
                        // Regions come in sorted order, with "wor" appended last when it was added
                        // rather than declared.
                        val picked = declaredSet
                            .map { region -> MediaSet(region, serving.readAssetPaths(gameId, region, featured, false)) }
                            .filter { it.paths != RegionSetPaths.EMPTY }
                        // A region with no catalog style gets a null style.
                        sets = picked.map { PreviewArt(it, styles[it.region]) }
                    }
                }
            }
            sets.joinToString(",", "[", "]", transform = JsonEncodeFunction(stamp, 0))
        }
        1 -> {
            (p1 as StatementBinder).bindLong(gameId)
            Unit
        }
        2 -> {
            (p1 as ContentValues).put("game_id", gameId)
            Unit
        }
        else -> {
            (p1 as ContentValues).put("rom_file_id", gameId)
            Unit
        }
    }
}

// The library database and the media pack under the names this lookup reads them by.
private val LibraryDatabase.catalogAttachment: String? get() = catalogName

private val LibraryDatabase.db get() = database

private fun MediaPack.readAssetPaths(gameId: Long, region: String, featured: Map<Number, Number>, includeManual: Boolean) =
    resolvePaths(gameId, region, featured, includeManual)
