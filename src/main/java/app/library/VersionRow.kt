/*
 * Holds one version row read from a Cursor through readVersion, and withVersionId copies it with
 * new ids.
 */
package app.library

import android.database.Cursor

data class VersionRow(
    @JvmField val versionId: Long, val gameId: Long, val kind: String, val baseVersionId: Long?, val region: String?, @JvmField val rev: Int?, val gameCode: String?,
    val headerByte: Int?, val displayName: String, val originalName: String
) {
    companion object {
        fun read(cursor: Cursor): VersionRow = readVersion(cursor)
    }

    /**
     * Same result as copy(versionId = versionId, baseVersionId = baseVersionId).
     */
    fun withVersionId(versionId: Long, baseVersionId: Long?) = VersionRow(versionId, gameId, kind, baseVersionId, region, rev, gameCode, headerByte, displayName, originalName)
}
