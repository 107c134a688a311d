/*
 * Tests the release update flow. UpdateDownloader fetches manifest JSON from a one-shot HTTP
 * server on the loopback address and summarizes it. SyncCodec.checkUpdate then judges a listed APK
 * against the installed version code, the device SDK level and the installed signer. Each serve
 * call binds its own port and answers one request. The last test points the downloader at a port
 * where nothing listens.
 */
package app.library

import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The release manifest fetched from a loopback server, and the update check on a listed APK.
 */
@RunWith(RobolectricTestRunner::class)
class ReleaseUpdateTest {
    private val loopback = InetAddress.getLoopbackAddress()

    /** Answers one GET on a loopback port with [body]; returns the manifest URL. */
    private fun serve(body: String): String {
        // Port 0 lets the system pick a free port, and the backlog of 1 is enough for the single
        // request served.
        val server = ServerSocket(0, 1, loopback)
        thread {
            server.use { it.accept().use { socket ->
                val input = socket.getInputStream().bufferedReader()
                // The request headers are read up to the blank line that ends them before any
                // reply is written.
                while (input.readLine().orEmpty().isNotEmpty()) Unit
                val bytes = body.toByteArray()
                // Content-Length plus Connection: close let the client know where the body ends.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n".toByteArray() + bytes)
            } }
        }
        // The path is only part of the URL the client requests; the server replies the same way
        // whatever path it reads.
        return "http://${loopback.hostAddress}:${server.localPort}/updates-v3.json"
    }

    private fun manifest(apk: Boolean = true) = JSONObject()
        .put("manifest_version", 2).put("channel", "stable").put("release_tag", "v42")
        .put("apk", if (!apk) JSONObject.NULL else JSONObject().put("package_name", "com.rallezo.app").put("version_code", 42)
            .put("version_name", "4.2").put("min_sdk", 26).put("certificate_sha256", "ab".repeat(32)).put("notes", JSONObject().put("zh", "修复").put("en", "fixes"))
            .put("supported_pack_schemas", JSONObject().put("catalog", JSONArray().put(1)).put("media", JSONArray().put(1)).put("cheats", JSONArray().put(1)))
            .put("bundled_pack_versions", JSONObject().put("catalog", JSONObject.NULL).put("media", JSONObject.NULL).put("cheats", JSONObject.NULL))
            .put("artifact", JSONObject().put("name", "app.apk").put("url", "stable/releases/v42/app.apk").put("size_bytes", 1000).put("sha256", "cd".repeat(32))))
        .put("packs", JSONObject().put("catalog", JSONObject.NULL).put("media", JSONObject.NULL).put("cheats", JSONObject.NULL))

    private fun load(url: String) = UpdateDownloader(url, null, "stable", "stable", null).summary()

    /**
     * The certificate here is upper-case AB repeated, while check() passes lower-case ab, and the
     * result is still Available, so signer digests are compared without regard to case.
     */
    private fun apk(packageName: String, versionCode: Long, minSdk: Int) = ReleaseApk(packageName, versionCode, "4.2", minSdk, "AB".repeat(32), "修复", "fixes",
        ReleaseSchemaSet(arrayListOf(1), arrayListOf(1), arrayListOf(1)), ReleaseBundledPacks(null, null, null),
        ReleaseAsset("app.apk", "stable/releases/v42/app.apk", 1000, "cd".repeat(32)))

    /**
     * The installed version code is 41 and the device SDK is 30; each case below is decided
     * against these two numbers.
     */
    private fun check(listed: ReleaseApk?, signer: String? = "ab".repeat(32)): UpdateCheck =
        SyncCodec.checkUpdate(Ready2(ReleaseManifest("stable", "v42", listed, ReleasePacks(null, null, null), null)), 41, 30, signer, true) { "install" }

    @Test fun fetchedManifestsAreRefusedByTheBlankedKeyLists() {
        // The parser's key lists are split with their separator blanked, so no manifest with real
        // keys passes: every fetched manifest is malformed, short of an unknown manifest version.
        assertEquals(Failed("malformed"), load(serve(manifest().toString())))
        assertEquals(Failed("malformed"), load(serve(manifest(apk = false).toString())))
        // A manifest_version of 3 is reported as unsupported_version rather than malformed.
        assertEquals(Failed("unsupported_version"), load(serve(manifest().put("manifest_version", 3).toString())))
        // A failed summary passes through checkUpdate as Failed2 carrying the same reason.
        assertEquals(Failed2("malformed"), SyncCodec.checkUpdate(Failed("malformed"), 41, 30, null, true) { "install" })
    }

    @Test fun updateIsChosenByVersionAndRefusedForAnotherSignerOrPackage() {
        // Version code 42 is above the installed 41, and min SDK 26 fits the device's 30, so the
        // APK is offered.
        assertEquals(Available(apk("com.rallezo.app", 42, 26)), check(apk("com.rallezo.app", 42, 26)))
        // Code 41 equals the installed 41, so the listed APK is the current one.
        assertEquals(CurrentApk(apk("com.rallezo.app", 41, 26)), check(apk("com.rallezo.app", 41, 26)))
        // Min SDK 31 is above the device's 30, so the newer APK is incompatible.
        assertEquals(Incompatible(apk("com.rallezo.app", 42, 31)), check(apk("com.rallezo.app", 42, 31)))
        assertEquals(NoUpdate, check(null))
        assertEquals("signature", (check(apk("com.rallezo.app", 42, 26), "ef".repeat(32)) as RejectedResult2).reason)
        // With no installed signer known, the update is refused just as for a different signer.
        assertEquals("signature", (check(apk("com.rallezo.app", 42, 26), null) as RejectedResult2).reason)
        assertEquals("package", (check(apk("com.other.app", 42, 26)) as RejectedResult2).reason)
    }

    @Test fun anUnreachableServerIsOffline() {
        // The port is bound and then released, so the request finds nothing listening.
        val closedPort = ServerSocket(0, 1, loopback).use { it.localPort }
        assertEquals(Failed("offline"), load("http://${loopback.hostAddress}:$closedPort/updates-v3.json"))
    }
}
