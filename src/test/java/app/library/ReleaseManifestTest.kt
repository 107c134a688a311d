package app.library

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReleaseManifestTest {
    private val hash = "ab".repeat(32)

    private fun artifact(name: String) = JSONObject().put("name", name)
        .put("url", "stable/releases/r7/$name").put("size_bytes", 1234).put("sha256", hash)

    private fun version(schema: Int, data: Int) =
        JSONObject().put("schema_version", schema).put("data_version", data)

    private fun manifest(packageName: String) = JSONObject()
        .put("manifest_version", 2).put("channel", "stable").put("release_tag", "r7")
        .put("apk", JSONObject().put("package_name", packageName).put("version_code", 42)
            .put("version_name", "1.4").put("min_sdk", 26).put("certificate_sha256", hash)
            .put("notes", JSONObject().put("zh", "修复").put("en", "Fixes"))
            .put("supported_pack_schemas", JSONObject().put("catalog", JSONArray().put(3))
                .put("media", JSONArray().put(1)).put("cheats", JSONArray().put(2)))
            .put("bundled_pack_versions", JSONObject().put("catalog", version(3, 9))
                .put("media", JSONObject.NULL).put("cheats", JSONObject.NULL))
            .put("artifact", artifact("app-42.apk")))
        .put("apk_rollout", JSONObject().put("version_code", 42).put("percent", 25))
        .put("packs", JSONObject().put("catalog", JSONObject.NULL).put("cheats", JSONObject.NULL)
            .put("media", version(1, 5).put("notes", JSONObject().put("zh", "图").put("en", "Art"))
                .put("catalog_base", version(3, 9)).put("full", artifact("media-5.zip"))
                .put("deltas", JSONArray())))

    @Test
    fun parsesManifestAndRefusesForeignPackage() {
        val parsed = ReleaseManifestParser.parseManifest("stable", manifest("com.rallezo.app"))
        assertEquals(42L, parsed.apk!!.versionCode)
        assertEquals("Fixes", parsed.apk!!.notesEn)
        assertEquals(25, parsed.apkRollout!!.percent)
        assertEquals("media-5.zip", parsed.packs.media!!.full.assetName)
        assertEquals(9, parsed.apk!!.bundledPackVersions.catalog!!.dataVersion)
        assertNull(parsed.packs.catalog)
        try {
            ReleaseManifestParser.parseManifest("stable", manifest("com.example.other"))
            fail("a foreign package must be refused")
        } catch (e: ReasonException) {
            assertEquals("malformed", e.reason)
        }
    }
}
