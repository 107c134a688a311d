package app.library

import java.io.File

/** Deletes the leftovers of interrupted atomic writes ("<name>.tmp") in the library folder. */
internal fun clearTempFiles(libraryDir: File) {
    libraryDir.listFiles()?.filter { it.isFile && it.name.endsWith(".tmp") }?.forEach { it.delete() }
}
