/*
 * Before each test, writes a catalog that holds game 1 and a complete video pack generation
 * straight onto disk. The test then starts the launcher and checks four things through the Bridge:
 * that it reports that generation as installed, lists the clip's key, and leases the clip for game
 * 1 in region us. It also checks that the storage's lease count for the generation goes from 1
 * back to 0 after release. Between acquire and release, the GameVideo plug-in plays the leased
 * file, and its status must report the token that play returned.
 */
package com.rallezo.bridge

import android.database.sqlite.SQLiteDatabase
import app.library.SqliteHelpers
import app.library.SyncCodec
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import org.godotengine.godot.plugin.GodotPluginRegistry
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Clips of an installed video pack through the Bridge, played by the GameVideo plug-in. No import can
 * install one (PackageHelpers.buildZipIndex opens the zip with a blanked file mode), so the pack stands
 * where an earlier import leaves it, beside a catalog that lists its game.
 */
@RunWith(RobolectricTestRunner::class)
class VideoClipTest {
    /**
     * The clip is 64 bytes holding 0 to 63; its size and SHA-256 go into the manifest, so the file
     * written below matches its entry.
     */
    private val clip = ByteArray(64) { it.toByte() }
    private lateinit var generation: String

    /**
     * Produces lowercase hex with two digits per byte, so a 32-byte SHA-256 becomes a 64-character
     * string.
     */
    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Before
    fun installed() {
        val app = RuntimeEnvironment.getApplication()
        // The catalog pack with game 1, installed the way the app installs its bundled one.
        val pack = File(app.cacheDir, "catalog-pack.sqlite")
        SQLiteDatabase.openOrCreateDatabase(pack, null).use { db ->
            SqliteHelpers.executeScript(db, SqliteHelpers.readResourceText("library-schema/catalog.sql"))
            // This is the same catalog data version, 1, that the video manifest records as
            // catalog_data_version.
            db.execSQL("UPDATE pack_info SET data_version = 1")
            // The game_id 1 and region 'us' are the same values the clip entry uses and that
            // video_clip_acquire asks for.
            db.execSQL("INSERT INTO game (game_id, display_name, preferred_region) VALUES (1, 'Test Quest', 'us')")
        }
        SyncCodec.installFromPackage(File(app.filesDir, "catalog/catalog.sqlite"), "catalog") { pack.inputStream() }
        // The generation, its markers and the pointer, as VideoPackStore writes them.
        val notice = "notice".toByteArray()
        val manifest = JSONObject()
            .put("pack_info", JSONObject().put("kind", "video").put("platform", "").put("schema_version", 1)
                .put("catalog_schema_version", 1).put("data_version", 1).put("catalog_data_version", 1).put("built_on", "2026-12-01"))
            .put("notice", JSONObject().put("path", "").put("bytes", notice.size).put("sha256", sha(notice)))
            .put("games", JSONArray().put(JSONObject().put("game_id", 1).put("default_clip", "intro").put("clips", JSONArray().put(
                JSONObject().put("key", "intro").put("region", "us").put("path", "1/intro").put("bytes", clip.size).put("sha256", sha(clip))
                    .put("has_audio", false).put("source", "screenscraper").put("source_game_id", "1").put("provenance", "test")
                    .put("duration_ms", 1000)))))
            .toString().toByteArray()
        // A random name keeps each run's generation directory distinct, and the test compares it
        // with what the Bridge reports.
        generation = "gen-${UUID.randomUUID()}"
        val root = File(app.getExternalFilesDir(null), "video-pack/$generation").apply { mkdirs() }
        File(root, ".owned").writeText(generation)
        File(root, "manifest.json").writeBytes(manifest)
        File(root, "1").mkdir()
        File(root, "1/intro").writeBytes(clip)
        // The digest covers exactly the manifest bytes written above, so those bytes must not
        // change between the two writes.
        File(root, ".complete").writeText(JSONObject().put("sha256", sha(manifest)).put("data_version", 1).toString())
        File(app.filesDir, "video-state").mkdirs()
        // The pointer names the generation directory under video-pack, together with a task id.
        File(app.filesDir, "video-state/current.json").writeText(JSONObject().put("task", "t1").put("generation", generation).toString())
    }

    @Test
    fun anAcquiredClipPlaysUntilReleased() {
        val host = LauncherHost()
        val bridge = host.bridge
        // The store loads in the background, so "installed" stays null until it has read the
        // pointer.
        host.await("video store") { !JSONObject(bridge.video_pack_status()).isNull("installed") }
        assertEquals(generation, JSONObject(bridge.video_pack_status()).getJSONObject("installed").getString("generation"))
        assertEquals("[\"intro\"]", bridge.video_clip_keys("1"))
        val lease = JSONObject(bridge.video_clip_acquire("1", "us"))
        // The leased path is the clip's manifest path under the generation root.
        assertTrue(lease.getString("path").endsWith("$generation/1/intro"))
        val store = bridge.library!!.videoStorage!!
        // activeCounts holds the number of outstanding leases for each generation, so one acquire
        // gives a count of 1.
        assertEquals(1, store.activeCounts[generation])

        val video = GodotPluginRegistry.getPluginRegistry().getPlugin("GameVideo") as GameVideoPlugin
        val token = video.play(lease.getString("path"), 240, 160, false, 1.0)
        host.await("playing") { JSONObject(video.status()).optString("state") == "playing" }
        assertEquals(token, JSONObject(video.status()).getInt("token"))
        // Playback is stopped before the lease is released, so the file is not still being played
        // when the lease ends.
        video.stop()

        bridge.video_clip_release(lease.getString("lease"))
        // The count may drop after the call returns. The `?: 0` also accepts the generation's
        // entry being removed from the map instead of set to zero.
        host.await("released") { (store.activeCounts[generation] ?: 0) == 0 }
    }
}
