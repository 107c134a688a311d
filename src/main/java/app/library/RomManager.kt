package app.library

import android.database.sqlite.SQLiteDatabase

/**
 * A ROM database view for PeerRegistry.resolveGameKey: hashes find a ROM by size and SHA-1,
 * metadata gives its stored identification record and user correction, catalog is set while
 * the catalog is attached to db.
 */
class RomManager(val database: Database) {
    class Database(val hashes: Hashes, val metadata: Metadata, val catalog: Any?, val db: SQLiteDatabase)

    fun interface Hashes {
        fun findByHash(size: Long, sha1: ByteArray): HashMatch?
    }

    data class HashMatch(val romId: Long)

    interface Metadata {
        fun record(romId: Long): Record?

        fun identity(romId: Long): UserCorrectionRow?
    }

    /** A stored identification in Identification's field order, and the version it matched. */
    data class Record(
        val code: String,
        val version: Long?,
        val meta: Boolean,
        val meta2: String?,
        val source: String?,
        val versionId: Long?,
    )
}
