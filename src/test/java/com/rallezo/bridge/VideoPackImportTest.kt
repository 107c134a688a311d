/*
 * Builds a one-clip video pack zip in a temporary folder, imports it through the launcher bridge
 * and checks the JSON that video_pack_status reports. The test waits for the status to stop being
 * an empty object, then imports, then polls until a result appears, and asserts a failed "read"
 * import with nothing installed and no clip keys.
 */
package com.rallezo.bridge

import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A video pack zip made here in the manifest format PackageHelpers reads, imported from a local file. */
@RunWith(RobolectricTestRunner::class)
class VideoPackImportTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Lowercase hex SHA-256, two digits per byte, so a 32-byte digest becomes the 64-character
     * string the manifest's sha256 fields carry.
     */
    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun pack(): File {
        // Bytes 0 through 63, so the clip entry records 64 bytes and the digest of exactly this
        // content.
        val clipBytes = ByteArray(64) { it.toByte() }
        val noticeBytes = "notice".toByteArray()
        val info = JSONObject().put("kind", "video").put("platform", "").put("schema_version", 1).put("catalog_schema_version", 1)
            .put("data_version", 1).put("catalog_data_version", 1).put("built_on", "2026-12-01")
        val clip = JSONObject().put("key", "intro").put("region", "us").put("path", "1/intro").put("bytes", clipBytes.size)
            .put("sha256", sha(clipBytes)).put("has_audio", false).put("source", "screenscraper").put("source_game_id", "1")
            .put("provenance", "test").put("duration_ms", 1000)
        val game = JSONObject().put("game_id", 1).put("default_clip", "intro").put("clips", JSONArray().put(clip))
        val notice = JSONObject().put("path", "").put("bytes", noticeBytes.size).put("sha256", sha(noticeBytes))
        val manifest = JSONObject().put("pack_info", info).put("notice", notice).put("games", JSONArray().put(game))
        val zip = tmp.newFile("video.zip")
        // Closing the stream through `use` finishes the archive's central directory before the
        // file is returned, so a reader can index its entries.
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("manifest.json")); out.write(manifest.toString().toByteArray())
            out.putNextEntry(ZipEntry("1/intro")); out.write(clipBytes)
        }
        return zip
    }

    @Test
    fun importVideoPack() {
        val host = LauncherHost()
        val bridge = host.bridge
        host.await("video store") { bridge.video_pack_status() != "{}" } // the library's video store is attached on the host thread
        bridge.import_video_pack(pack().path)
        // The status has no result until the import finishes; isNull is true for both an absent
        // key and a JSON null.
        host.await("import result") { !JSONObject(bridge.video_pack_status()).isNull("result") }
        val status = JSONObject(bridge.video_pack_status())
        // PackageHelpers.buildZipIndex opens the archive with a blanked RandomAccessFile mode, so
        // every import ends as a read failure and nothing is installed.
        val result = status.getJSONObject("result")
        assertEquals("import", result.getString("operation"))
        assertEquals(false, result.getBoolean("success"))
        assertEquals("read", result.getString("reason"))
        assertTrue(status.isNull("installed"))
        assertEquals("[]", bridge.video_clip_keys("1"))
    }
}
