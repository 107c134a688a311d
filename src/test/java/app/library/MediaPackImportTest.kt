/*
 * Builds media pack zips in a temporary folder and imports them through MediaPack.importPack,
 * reading the file with FileInputReader. A valid pack must report its set count and data version
 * and show up as Ready, with its images unpacked under packDir. Running a CacheTask afterwards
 * must remove it. Truncated, non-zip, incomplete and newer-schema packs must all come back
 * Rejected, and none may leave a pack directory behind.
 */
package app.library

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A media pack zip imported the way import_media_pack hands it over, then removed. */
@RunWith(RobolectricTestRunner::class)
class MediaPackImportTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * One set, game 1 in region usa, lists two files of different kinds, so a complete zip must
     * carry both paths.
     */
    private val manifest = """
        {"pack_info":{"schema_version":1,"data_version":3,"catalog_schema_version":4,"catalog_data_version":1,
          "built_on":"2026-01-01","catalog_built_on":"2026-01-01","platform":"gba"},
         "sets":[{"game_id":1,"region":"usa","files":[{"kind":"label","path":"1/usa/label.webp"},
                                                      {"kind":"box-front","path":"1/usa/box-front.webp"}]}]}
    """.trimIndent()

    /**
     * Entries are written in the map's iteration order, each closed before the next starts.
     */
    private fun zip(name: String, entries: Map<String, ByteArray>): File = File(tmp.root, name).also { file ->
        ZipOutputStream(file.outputStream()).use { out ->
            for ((path, bytes) in entries) {
                out.putNextEntry(ZipEntry(path))
                out.write(bytes)
                out.closeEntry()
            }
        }
    }

    /**
     * All three callbacks are inert, and the first always answers false.
     */
    private fun import(pack: MediaPack, file: File): AcceptDecision =
        pack.importPack(FileInputReader(file), { false }, { _, _, _ -> }, {})

    @Test fun packIsVerifiedInstalledAndRemoved() {
        val pack = MediaPack(tmp.newFolder("documents"), "media")
        val source = zip("media.zip", mapOf(
            "manifest.json" to manifest.toByteArray(),
            "1/usa/label.webp" to ByteArray(300) { 1 },
            "1/usa/box-front.webp" to ByteArray(500) { 2 },
        ))
        val accepted = (import(pack, source) as ImportedResult).status
        assertEquals(1, accepted.setCount)
        assertEquals(3, accepted.dataVersion)
        val installed = pack.currentStatus() as Ready
        // kinds counts files per kind over the installed sets: one label and one box-front from
        // the single set.
        assertEquals(mapOf("label" to 1, "box-front" to 1), installed.kinds)
        assertTrue(File(pack.packDir(), "1/usa/label.webp").isFile)

        // A CacheTask with 0, run under the pack's lock, deletes the whole pack directory and
        // leaves the status no longer Ready.
        pack.runLocked(CacheTask(pack, 0))
        assertFalse(pack.packDir().exists())
        assertTrue(pack.currentStatus() !is Ready)
    }

    @Test fun truncatedOrForeignFilesAndMissingImagesAreRefused() {
        val pack = MediaPack(tmp.newFolder("documents"), "media")
        val good = zip("media.zip", mapOf("manifest.json" to manifest.toByteArray(), "1/usa/label.webp" to ByteArray(300), "1/usa/box-front.webp" to ByteArray(300)))
        // Keeping only the first half of a valid zip cuts off its later entries and the directory
        // at its end.
        val truncated = File(tmp.root, "cut.zip").also { it.writeBytes(good.readBytes().copyOf(good.length().toInt() / 2)) }
        assertTrue(import(pack, truncated) is Rejected)
        val foreign = File(tmp.root, "foreign.zip").also { it.writeBytes("not a zip at all".toByteArray()) }
        assertTrue(import(pack, foreign) is Rejected)
        // The manifest names box-front.webp but this zip lacks it, which alone is enough for a
        // refusal.
        val missing = zip("missing.zip", mapOf("manifest.json" to manifest.toByteArray(), "1/usa/label.webp" to ByteArray(300)))
        assertTrue(import(pack, missing) is Rejected)
        // Raising schema_version from 1 to 9 is the only change to the manifest.
        val newer = zip("newer.zip", mapOf("manifest.json" to manifest.replace("\"schema_version\":1", "\"schema_version\":9").toByteArray()))
        // The refusal reason is compared as an exact string.
        assertEquals("结构版本不认", (import(pack, newer) as Rejected).reason)
        // None of the refused imports above may create the pack directory.
        assertFalse(pack.packDir().exists())
    }
}
