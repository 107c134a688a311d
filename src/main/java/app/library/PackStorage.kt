package app.library

import java.io.File

/** Scratch space for read-only copies of pack databases that cannot be attached in place. */
class PackStorage(val tempDir: File)

// java.io.tmpdir is the app's cache directory on Android.
internal val packStorage: Lazy<PackStorage> = lazy {
    PackStorage(File(System.getProperty("java.io.tmpdir"), "pack-copies").apply { mkdirs() })
}
