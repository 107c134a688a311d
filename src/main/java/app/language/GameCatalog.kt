/*
 * Queries one catalog: titles loads (title, game id) pairs for catalogId once, on first access,
 * and findVersion looks up a version by SHA-1 and size.
 */
package app.language

import app.bridge.AppHelpers

class GameCatalog(
    val database: Database,
    val catalogId: Int,
    val normalizationVersion: String
) : AutoCloseable {
    val titles = lazy {
        database.query(
            "SELECT g.game_id, g.title FROM game g, game_catalog gc WHERE g.game_id=gc.game_id AND gc.catalog_id=?",
            listOf(catalogId)
        ).map { row ->
            (row[1].toString() to AppHelpers.asLong(row[0]))
        }
    }

    /**
     * The hash is put into the SQL as a hex blob literal, while size is bound; the first matching
     * row wins, and no row gives null.
     */
    fun findVersion(sha1: DigestBytes, size: Long): VersionHit? {
        val row = database.query(
            "SELECT version_id, game_id FROM game_version WHERE sha1 = X'${sha1.toHex()}' AND size = ?",
            listOf(size)
        ).firstOrNull() ?: return null
        return VersionHit(AppHelpers.asLong(row[0]), AppHelpers.asLong(row[1]))
    }

    override fun close() {
        database.close()
    }
}
