/*
 * Reports the library as ready exactly when a database is given, without opening or querying it.
 */
package engine

import app.library.LibraryDatabase

object LibraryProbe {
    fun probe(database: LibraryDatabase?): LibraryReadiness = LibraryReadiness(database != null)
}
