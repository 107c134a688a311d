/*
 * Exposes a file as a DataSource whose stream comes from a FileCheck, and forwards imports to
 * MediaPack.importPack.
 */
package app.library

import java.io.File
import java.io.InputStream

internal class FileInputReader(val file: File) : DataSource() {
    var stream: InputStream? = null
    private val source = FileCheck(file, 3)

    fun openStream(): InputStream = source() as InputStream

    /** Imports this file into [pack] (MediaPack.importPack with untyped callbacks). */
    @Suppress("UNCHECKED_CAST")
    fun run(pack: MediaPack, isCancelled: () -> Any?, onProgress: Function3<*, *, *, *>, beforeCommit: () -> Any?) =
        pack.importPack(this, { isCancelled() == true }, { done, bytes, total ->
            (onProgress as Function3<Any?, Any?, Any?, Any?>)(done, bytes, total)
        }, { beforeCommit() })
}
