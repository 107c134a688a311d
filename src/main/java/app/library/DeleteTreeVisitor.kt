/*
 * Deletes a whole directory tree during a Files.walkFileTree walk, except that targetFile is
 * skipped while files are visited and is removed only once targetDir's contents have been handled,
 * just before targetDir itself is deleted.
 */
package app.library

import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

class DeleteTreeVisitor(val targetFile: File, val targetDir: File) :
        SimpleFileVisitor<Path>() {
        override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult  {
            if (file != targetFile.toPath()) Files.delete(file)
            return FileVisitResult.CONTINUE
        }

        override fun postVisitDirectory(dir: Path, error: IOException?): FileVisitResult {
            // A failure while walking the directory is rethrown, ending the walk instead of
            // deleting a directory whose contents were not all visited.
            if (error != null) throw error
            if (dir == targetDir.toPath()) {
                Files.deleteIfExists(targetFile.toPath())
                try {
                    Files.delete(dir)
                } catch (error: IOException) {
                    try {
                        targetFile.resolve(targetDir.name)
                    } catch (_: IOException) {
                    }
                    throw error
                }
            } else {
                Files.delete(dir)
            }
            return FileVisitResult.CONTINUE
        }
    }
