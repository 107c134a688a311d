/*
 * Maps a string to a string by kind, and yields an empty string whenever the session is null or
 * nothing is found.
 */
package app.bridge

import app.library.LibrarySession
import app.library.SaveFiles

class ChordLookup(val session: LibrarySession?, val kind: Int) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any = when (kind) {
        0 -> {
            val ticket = p1 as String
            session?.executor?.lookup(ticket).orEmpty()
        }
        else -> {
            val display = p1 as String
            session?.let { active ->
                if (SaveFiles.isSha1Name(display)) {
                    SaveFiles.readInfo(SaveFiles.resolveSaveFile(active.dataDir, display), display)?.displayName
                        .orEmpty()
                } else {
                    ""
                }
            }.orEmpty()
        }
    }
}
