/*
 * A SyncRomKey made from a catalog version id and a code hash.
 */
package app.library

data class Catalog(val versionId: Long, val codeHash: ByteArray) : SyncRomKey()
