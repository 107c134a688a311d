/*
 * Converts Manifest values to and from UTF-8 JSON bytes, and also provides SHA-256 hex hashing and
 * directory fsync. parseManifest throws IllegalArgumentException unless version is 1, there are
 * one to three entries with positive, strictly rising sequences and 64-char lowercase hex hashes,
 * and the source is not blank. decode and encodeName only delegate.
 */
package app.capture

import org.json.JSONArray
import org.json.JSONObject
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.security.MessageDigest

internal object ManifestCodec {
    fun parseManifest(bytes: ByteArray): Manifest {
        val json = JSONObject(bytes.toString(Charsets.UTF_8))
        require(json.getInt("version") == 1)
        val raw = json.getJSONArray("entries")
        // An empty array, or one with a fourth entry, fails here before any entry is read.
        require(raw.length() in 1..3)
        val entries = (0 until raw.length()).map { i ->
            val entry = raw.getJSONObject(i)
            val currentEntry = ManifestEntry(entry.getLong("sequence"), entry.getString("hash"), if (entry.has("written_at") && !entry.isNull("written_at")) entry.getLong("written_at") else null)
            require(currentEntry.sequence > 0L && Regex("[0-9a-f]{64}").matches(currentEntry.hash))
            currentEntry
        }
        // Each neighbouring pair must rise, so sequences 1, 3, 7 pass but 1, 3, 3 fail.
        entries.zipWithNext().forEach { (current, next) -> require(current.sequence < next.sequence) }
        val manifest = Manifest(json.getString("source"), entries)
        require(manifest.source.isNotBlank())
        return manifest
    }

    /** The restore index reads a hold file as [parseManifest]. */
    fun decode(bytes: ByteArray): Manifest = parseManifest(bytes)

    /** A file-name part for a device: its [sha256Hex], as the session-start files are named. */
    fun encodeName(bytes: ByteArray): String = sha256Hex(bytes)

    fun serializeManifest(manifest: Manifest): ByteArray {
        val json = JSONObject().put("version", 1).put("source", manifest.source)
        val entries = JSONArray()
        manifest.entries.forEach { entry ->
            val item = JSONObject().put("sequence", entry.sequence).put("hash", entry.hash)
            // A null writtenAt leaves the key out, and parseManifest reads that back as null.
            entry.writtenAt?.let { item.put("written_at", it) }
            entries.put(item)
        }
        return json.put("entries", entries).toString().toByteArray()
    }

    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** fsyncs [directory] so renames in it are durable. */
    fun syncDirectory(directory: File) {
        // If the directory cannot be opened, the method returns without syncing.
        val descriptor = try {
            Os.open(directory.absolutePath, OsConstants.O_RDONLY, 0)
        } catch (_: ErrnoException) {
            return
        }
        try {
            Os.fsync(descriptor)
        } catch (_: ErrnoException) {
        } finally {
            // Runs whether or not fsync threw, so the descriptor is released.
            Os.close(descriptor)
        }
    }
}
