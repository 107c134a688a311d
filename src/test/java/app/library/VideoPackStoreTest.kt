package app.library

import app.bridge.CallbackDispatcher
import app.bridge.ClipJsonWriter
import app.bridge.KeyedQuery
import app.bridge.Reader
import java.io.File
import java.security.MessageDigest
import java.util.UUID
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

/**
 * A video pack's generation served by the store, a clip leased and released, and imports refused.
 * The parser's platform and notice path are blanked in the code, so the manifest gives "" for both.
 */
@RunWith(RobolectricTestRunner::class)
class VideoPackStoreTest {
    @get:Rule val folder = TemporaryFolder()
    private val clip = ByteArray(3000) { (it % 251).toByte() }
    private val notice = "clips from screenscraper".toByteArray()

    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun file(path: String, bytes: ByteArray) = JSONObject().put("path", path).put("sha256", sha(bytes)).put("bytes", bytes.size)

    private fun manifest(): ByteArray = JSONObject()
        .put("pack_info", JSONObject().put("kind", "video").put("platform", "").put("schema_version", 1)
            .put("catalog_schema_version", 1).put("data_version", 3).put("catalog_data_version", 2).put("built_on", "2026-01-01"))
        .put("notice", file("", notice))
        .put("games", JSONArray().put(JSONObject().put("game_id", 7).put("default_clip", "intro").put("clips", JSONArray().put(
            file("7/intro", clip).put("key", "intro").put("region", "us").put("has_audio", true).put("source", "screenscraper")
                .put("source_game_id", "123").put("provenance", "test").put("duration_ms", 5000)))))
        .toString().toByteArray()

    private fun store() = VideoPackStore(folder.root, folder.root, VideoCatalogSnapshot(2, mapOf(7L to "us"), emptyMap()))

    private fun zip(name: String, vararg entries: Pair<String, ByteArray>): File = folder.newFile(name).also { out ->
        ZipOutputStream(out.outputStream()).use { zip -> entries.forEach { (path, bytes) -> zip.putNextEntry(ZipEntry(path)); zip.write(bytes); zip.closeEntry() } }
    }

    /** Why an import was refused (null when it succeeded); the result is also the store's lastResult. */
    private fun import(store: VideoPackStore, pack: File): ErrorReason? {
        val result = store.startTask("import", CallbackDispatcher(store, 15, pack.path)).get()
        assertEquals(result, store.snapshot().recentResult)
        return if (result.success) null else result.reason
    }

    /** The generation a finished import leaves: its files, the ownership and completion markers, the pointer. */
    private fun installed(): String {
        val generation = "gen-${UUID.randomUUID()}"
        val root = File(folder.root, "video-pack/$generation").apply { mkdirs() }
        val bytes = manifest()
        File(root, ".owned").writeText(generation)
        File(root, "manifest.json").writeBytes(bytes)
        File(root, "7").mkdir()
        File(root, "7/intro").writeBytes(clip)
        File(root, ".complete").writeText(JSONObject().put("sha256", sha(bytes)).put("data_version", 3).toString())
        File(folder.root, "video-state").mkdirs()
        File(folder.root, "video-state/current.json").writeText(JSONObject().put("task", "t1").put("generation", generation).toString())
        return generation
    }

    @Test fun installedPackLeasesAClipUntilReleased() {
        val generation = installed()
        val store = store()
        assertEquals(3L, store.snapshot().installed!!.dataVersion)
        // The plug-in's clip query: the game's clip in its preferred region, leased from the pack.
        val clipQuery = ClipJsonWriter(store)
        val reader = KeyedQuery(7L, null, 1).invoke(clipQuery) as Reader
        val json = JSONObject(reader.json)
        assertEquals(File(folder.root, "video-pack/$generation/7/intro").absolutePath, json.getString("path"))
        assertEquals("intro", json.getString("clip_key"))
        assertEquals(5000L, json.getLong("duration_ms"))
        assertEquals(1, store.activeCounts[generation])
        // No clip for a game the pack lacks.
        assertNull(KeyedQuery(8L, null, 1).invoke(clipQuery))
        val lease = reader.lease
        lease.close()
        lease.close()
        assertNull(store.activeCounts[generation])
        // A well-formed pack stops at the zip index, whose file mode is blanked in the code, and
        // the installed pack keeps being served.
        val pack = zip("pack.zip", "manifest.json" to manifest(), "notice" to notice, "7/intro" to clip)
        assertEquals(ErrorReason.READ, import(store, pack))
        assertEquals(generation, store.snapshot().installed!!.generation)
        store.close()
    }

    @Test fun truncatedForeignAndManifestlessPacksAreRefused() {
        val store = store()
        val whole = zip("whole.zip", "manifest.json" to manifest(), "7/intro" to clip).readBytes()
        val truncated = folder.newFile("truncated.zip").apply { writeBytes(whole.copyOf(whole.size - 30)) }
        assertEquals(ErrorReason.CORRUPT, import(store, truncated))
        val foreign = folder.newFile("foreign.zip").apply { writeBytes("PK\u0005\u0007 not a zip at all".toByteArray()) }
        assertEquals(ErrorReason.CORRUPT, import(store, foreign))
        val manifestless = zip("other.zip", "readme.txt" to notice)
        assertEquals(ErrorReason.NOT_VIDEO, import(store, manifestless))
        assertNull(store.snapshot().installed)
        store.close()
    }
}
