/*
 * Deletes, on construction, each regular file in dir named gba-pack-*.db, making it writable
 * first.
 */
package app.library

import java.io.File

class PackCleaner(val dir: File) {
  init {
    dir.listFiles()
        .orEmpty()
        .filter { file -> file.isFile && file.name.startsWith("gba-pack-") && file.name.endsWith(".db") }
        .forEach { file ->
          file.setWritable(true)
          file.delete()
        }
  }
}
