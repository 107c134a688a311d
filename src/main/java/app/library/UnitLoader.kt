/*
 * Loads a save document for a ROM identity and sync unit: kind 0 runs a kind-1 loader inside a
 * database call, and any other kind loads under the state lock.
 */
package app.library

import app.library.SyncRomIdentity as RomIdentity

class UnitLoader(private val session: SyncSession, private val key: RomIdentity?, private val unit: SyncUnit2, private val kind: Int) : () -> SyncSaveDocument {
    override fun invoke(): SyncSaveDocument = when (kind) {
        0 -> session.store.withDatabase(UnitLoader(session, key, unit, 1))
        else -> {
            val store = session.store
            ScopedLocks.runLocked(LibraryLocks.state) { store.loadState(key, unit) }
        }
    }
}
