package app.bridge

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

internal object InstallationIdStore {
    private const val VALUE_FILE = "installation-id"
    private const val STAGING_FILE = "installation-id.incoming"

    /**
     * Reads the installation identifier from [dir], creating a new random UUID and
     * persisting it if the file is absent or malformed. A valid stored value is
     * returned in canonical UUID form.
     *
     * Writes go through a staging file and an atomic move.
     */
    @Synchronized
    internal fun readOrCreateInstallationId(dir: File): String {
        val target = File(dir, VALUE_FILE)

        if (target.isFile) {
            // trim tolerates a trailing newline or spaces around a hand-edited value.
            val raw = target.readText(Charsets.US_ASCII).trim()
            try {
                // An accepted value comes back in canonical form, but the file itself is left
                // unchanged.
                val parsed = UUID.fromString(raw).toString() // canonical lowercase form
                return parsed
            } catch (_: IllegalArgumentException) {
                // malformed → overwrite with a fresh UUID
            }
        }

        dir.mkdirs()
        val newId = UUID.randomUUID().toString()
        val staging = File(dir, STAGING_FILE)
        FileOutputStream(staging).use { stream ->
            stream.write(newId.toByteArray(Charsets.US_ASCII))
            // Synced before the move, so after a crash the renamed file holds the full identifier.
            stream.fd.sync()
        }
        // REPLACE_EXISTING overwrites a malformed file. ATOMIC_MOVE means readers see either the
        // old file or the new one, never a partial write.
        Files.move(staging.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        return newId
    }
}
