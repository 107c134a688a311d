/*
 * Builds a small media pack zip in a temporary folder, imports it through the Bridge plug-in that
 * LauncherHost loads, and then removes it. The steps must run in order: first wait for the
 * importer's pack, then start the import, then poll media_pack_status until it is ready, then wait
 * for the finished signal. Only after that are the two status reports compared, and both must
 * agree on state and data_version before and after removal.
 */
package com.rallezo.bridge

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A media pack zip made here in the manifest format MediaPack reads, imported and removed. */
@RunWith(RobolectricTestRunner::class)
class MediaPackImportTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun pack(): File {
        // The data_version of 3 is the value that both later checks read back, so a change here
        // must be matched in both assertions.
        val info = JSONObject().put("schema_version", 1).put("data_version", 3).put("catalog_schema_version", 4)
            .put("catalog_data_version", 1).put("built_on", "2026-12-01").put("catalog_built_on", "2026-11-30")
        val label = JSONObject().put("kind", "label").put("path", "1/usa/label.webp")
        // The label's path must equal the zip entry name written below, so the file the manifest
        // lists can be found in the archive.
        val set = JSONObject().put("game_id", 1).put("region", "usa").put("files", JSONArray().put(label))
        val manifest = JSONObject().put("pack_info", info).put("sets", JSONArray().put(set))
        val zip = tmp.newFile("media.zip")
        // use closes the stream, and closing writes the zip's central directory; the file cannot
        // be read as a zip before that.
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("manifest.json")); out.write(manifest.toString().toByteArray())
            out.putNextEntry(ZipEntry("1/usa/label.webp")); out.write("RIFF\u0000\u0000\u0000\u0000WEBP".toByteArray())
        }
        return zip
    }

    @Test
    fun importThenRemoveAMediaPack() {
        val host = LauncherHost()
        val bridge = host.bridge
        host.await("media pack importer") { bridge.mediaPackImporter.pack != null } // set on the host thread once the library is in
        // The call only reports that the import started; the import itself runs later, which is
        // why the status is polled next.
        assertEquals("{\"started\":true}", bridge.import_media_pack(pack().path))
        host.await("media pack ready") { bridge.media_pack_status().contains("\"ready\"") }
        val imported = JSONObject(bridge.media_pack_status())
        assertEquals(3, imported.getInt("data_version"))
        // LauncherHost records a signal as its name, a space and its first argument, and signal()
        // matches by prefix, so only the start of the JSON is checked.
        host.await("media_pack_finished") { host.signal("media_pack_finished {\"ok\":true") != null }
        // content_pack_status reads the installed pack.
        val media = JSONObject(bridge.content_pack_status()).getJSONObject("media")
        assertEquals("ready", media.getString("state"))
        assertEquals(3, media.getInt("data_version"))

        // The statuses are read right after this call with no wait, so removal shows up in both
        // reports at once.
        bridge.remove_media_pack()
        assertEquals("absent", JSONObject(bridge.media_pack_status()).getString("state"))
        assertEquals("absent", JSONObject(bridge.content_pack_status()).getJSONObject("media").getString("state"))
        // The library's open ran to its end: no open error was left for a notice.
        assertNull(bridge.historyState)
    }
}
