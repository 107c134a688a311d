package com.rallezo.bridge

import android.os.Looper
import com.rallezo.app.LauncherActivity
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPluginRegistry
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A media pack zip made here in the manifest format MediaPack reads, imported and removed. */
@RunWith(RobolectricTestRunner::class)
class MediaPackImportTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun <T> await(what: () -> T, done: (T) -> Boolean): T {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val value = what()
            if (done(value) || System.currentTimeMillis() > end) return value
            Thread.sleep(20)
        }
    }

    private fun pack(): File {
        val info = JSONObject().put("schema_version", 1).put("data_version", 3).put("catalog_schema_version", 4)
            .put("catalog_data_version", 1).put("built_on", "2026-12-01").put("catalog_built_on", "2026-11-30")
        val label = JSONObject().put("kind", "label").put("path", "1/usa/label.webp")
        val set = JSONObject().put("game_id", 1).put("region", "usa").put("files", JSONArray().put(label))
        val manifest = JSONObject().put("pack_info", info).put("sets", JSONArray().put(set))
        val zip = tmp.newFile("media.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("manifest.json")); out.write(manifest.toString().toByteArray())
            out.putNextEntry(ZipEntry("1/usa/label.webp")); out.write("RIFF\u0000\u0000\u0000\u0000WEBP".toByteArray())
        }
        return zip
    }

    @Test
    fun importThenRemoveAMediaPack() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val signals = ArrayList<String>()
        launcher.godot.signalListener = Godot.SignalListener { _, signal, args -> synchronized(signals) { signals += "$signal ${args.firstOrNull()}" } }
        val bridge = GodotPluginRegistry.getPluginRegistry().getPlugin("Bridge") as BridgePlugin
        await({ bridge.mediaPackImporter.pack }) { it != null } // set on the host thread once the library is in
        assertEquals("{\"started\":true}", bridge.import_media_pack(pack().path))
        val imported = JSONObject(await({ bridge.media_pack_status() }) { it.contains("\"ready\"") })
        assertEquals(3, imported.getInt("data_version"))
        assertTrue(await({ synchronized(signals) { signals.any { it.startsWith("media_pack_finished {\"ok\":true") } } }) { it })
        // content_pack_status reads the installed pack.
        val media = JSONObject(bridge.content_pack_status()).getJSONObject("media")
        assertEquals("ready", media.getString("state"))
        assertEquals(3, media.getInt("data_version"))

        bridge.remove_media_pack()
        assertEquals("absent", JSONObject(bridge.media_pack_status()).getString("state"))
        assertEquals("absent", JSONObject(bridge.content_pack_status()).getJSONObject("media").getString("state"))
        // The library's open ran to its end: no open error was left for a notice.
        assertNull(bridge.historyState)
    }
}
