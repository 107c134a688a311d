package app.library

import java.io.File

/** Entry points of the library's storage that other code reaches under this name. */
object LibraryStore {
    fun recoverPendingRestore(libraryDir: File) = DatabaseRestorer.recoverPendingRestore(libraryDir)

    fun restoreDatabase(libraryDir: File, source: File, backup: File?) =
        DatabaseRestorer.restoreDatabase(libraryDir, source, backup)
}
