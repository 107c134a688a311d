package app.library

import app.lorbetix.EmuHelpers
import app.language.FileStamp
import app.platform.PlatformCatalog
import java.io.File
import java.io.IOException

/** Walks folders recursively, collecting files with supported extensions. */
object FileScanner {
    /**
     * File extensions scanned for ROM identification: the `gba` platform's `content.extensions`
     * and `content.containers` from the platform catalog. Resolved when this object is
     * initialized; a platform that cannot be resolved throws there.
     */
    private val supportedExtensions: List<Any?> = run {
        // A platform that fails to resolve throws while this object initializes, so every first
        // use of FileScanner fails.
        val resolution = PlatformCatalog.resolvePlatform(EmuHelpers.getSettings(), "gba")
        val platform = resolution.value ?: throw IllegalArgumentException(resolution.reason.toString())
        // A missing or non-map content field also fails here, at initialization.
        val content = platform.fields.get("content") as Map<*, *>
        (content.get("extensions") as List<*>) + (content.get("containers") as List<*>)
    }

    fun hasSupportedExtension(name: String): Boolean {
        val dot = name.lastIndexOf('.')
        // Rejects names without a dot, names whose only dot is first (".gba"), and names ending in
        // a dot; "x.GBA" yields "gba".
        if (dot <= 0 || dot == name.length - 1) return false
        // The suffix is lowercased and matched by equality, so list entries only match if they are
        // lowercase strings.
        return name.substring(dot + 1).lowercase() in supportedExtensions
    }

    /**
     * Recursively collect all files with supported extensions from [folder].
     * Returns [ScanFolderResult.Err] if [folder] is not an existing directory, and
     * [ScanFolderResult.PartialFailure] if some directory could not be listed.
     */
    fun scanFolder(folder: File): ScanFolderResult {
        if (!folder.exists() || !folder.isDirectory) return ScanFolderResult.Err
        val found = mutableListOf<ScannedFile>()
        // One visited set is shared across the whole walk, so a directory is listed at most once.
        val failedPath = scanDirectory(folder, found, mutableSetOf())
        // A single unlistable directory discards everything found so far.
        if (failedPath != null) return ScanFolderResult.PartialFailure()
        // listFiles order is filesystem-dependent; sort so the result order is stable.
        found.sortBy { it.path }
        return ScanFolderResult.Success(found)
    }

    /**
     * Recursive helper. Returns the path that could not be listed (or the
     * [SecurityException]'s message), or null on success.
     */
    private fun scanDirectory(dir: File, result: MutableList<ScannedFile>, visited: MutableSet<String>): String? {
        // Visited directories are tracked by canonical path, so a link back to an ancestor is seen.
        val path = try { dir.canonicalPath } catch (e: IOException) { dir.absolutePath }
        // A directory seen before counts as success, not failure.
        if (!visited.add(path)) return null

        val entries = try {
            // A null listing is reported as failure with this directory's path.
            dir.listFiles() ?: return path
        } catch (e: SecurityException) {
            return e.message ?: path
        }

        for (entry in entries) {
            if (entry.isDirectory) {
                val failed = scanDirectory(entry, result, visited)
                // The first failure stops the walk; later siblings are not scanned.
                if (failed != null) return failed
            } else if (entry.isFile && hasSupportedExtension(entry.name)) {
                // Identification is deferred to identify, so the scan itself never opens file
                // contents; save files skip reading entirely.
                result += ScannedFile(
                    entry.absolutePath,
                    entry.name,
                    FileStamp(entry.length(), entry.lastModified()),
                    {
                        if (isSaveFile(entry.name)) Identified.Save else identity { entry.inputStream() }
                    },
                )
            }
        }
        return null
    }
}
