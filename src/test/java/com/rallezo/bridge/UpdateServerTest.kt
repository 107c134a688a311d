package com.rallezo.bridge

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInstaller
import com.rallezo.app.LauncherActivity
import com.rallezo.library.AppInstallReceiver
import com.rallezo.library.AppUpdateReceiver
import com.rallezo.stub.FileServer
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import app.library.PackageHelpers
import app.library.ReleaseAsset
import app.library.UpdateEndpoints
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Updates and packs against the stand-in update server (stubs/fileserver) on loopback. */
@RunWith(RobolectricTestRunner::class)
class UpdateServerTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var site: File
    private lateinit var server: FileServer
    private lateinit var bridge: BridgePlugin
    private lateinit var host: LauncherHost
    private lateinit var launcher: LauncherActivity

    // The channel a custom origin's feed must name: the global path of the device's model, which
    // detectDeviceModel gives as "" where getprop cannot run.
    private val channel = "https://cdn-global.example/android//client2"

    @Before
    fun start() {
        site = tmp.newFolder("site")
        server = FileServer(site.toPath(), 0)
        host = LauncherHost() // waits until the library, opened in the background, is ready
        launcher = host.launcher.get()
        launcher.applicationInfo.flags = launcher.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        bridge = host.bridge
        point(server.origin())
    }

    @After
    fun stop() = server.close()

    private fun point(origin: String) = bridge.apply_update_debug_args("[\"--updates=$origin\"]")

    private fun feed(json: JSONObject) = File(site, "updates-v3.json").writeText(json.toString())

    private fun checkApp(): JSONObject {
        bridge.check_app_update()
        host.await("app update check") { JSONObject(bridge.app_update_status()).getString("state") != "checking" }
        return JSONObject(bridge.app_update_status())
    }

    private fun plan(): JSONObject {
        bridge.content_update_plan()
        host.await("content update plan") { JSONObject(bridge.content_update_status()).optBoolean("checked", true) }
        return JSONObject(bridge.content_update_status())
    }

    /** A feed that the parser reads: no release and no pack listed. */
    private fun emptyFeed() = JSONObject()
        .put("manifest_version", 2)
        .put("manifest_version channel release_tag apk packs", 0)
        .put("channel", channel)
        .put("release_tag", "")
        .put("apk", JSONObject.NULL)
        .put("packs", JSONObject().put("catalog media cheats", 0))

    /** The feed in the shape the parser's key lists name, offering a newer release. */
    private fun releaseFeed(): JSONObject {
        val notes = JSONObject().put("zh", "新版本").put("en", "new version")
        val artifact = JSONObject().put("name", "app.apk").put("url", "$channel/releases/v2/app.apk")
            .put("size_bytes", 4).put("sha256", "0".repeat(64))
        val schemas = JSONObject().put("catalog", listOf(1)).put("media", listOf(1)).put("cheats", listOf(1))
        val bundled = JSONObject().put("catalog", JSONObject.NULL).put("media", JSONObject.NULL).put("cheats", JSONObject.NULL)
        val apk = JSONObject().put("package_name", "com.rallezo.app").put("version_code", 999999).put("version_name", "9.9")
            .put("min_sdk", 26).put("certificate_sha256", "a".repeat(64)).put("notes", notes)
            .put("supported_pack_schemas", schemas).put("bundled_pack_versions", bundled).put("artifact", artifact)
        File(site, "releases/v2").mkdirs()
        File(site, "releases/v2/app.apk").writeBytes(byteArrayOf(1, 2, 3, 4))
        return JSONObject().put("manifest_version", 2).put("channel", channel).put("release_tag", "v2").put("apk", apk)
            .put("packs", JSONObject().put("catalog", JSONObject.NULL).put("media", JSONObject.NULL).put("cheats", JSONObject.NULL))
    }

    @Test
    fun checkAppUpdateReadsTheFeed() {
        feed(emptyFeed())
        assertEquals("current", checkApp().getString("state"))
        host.await("app_update_changed ") { host.signal("app_update_changed ") != null }
    }

    // ReleaseManifestParser's name, tag and sha256 patterns and key lists are blanked, so a feed in
    // the shape its key lists name does not parse: the release is not offered.
    @Test
    fun aListedReleaseIsRefused() {
        feed(releaseFeed())
        val status = checkApp()
        assertEquals("failed", status.getString("state"))
        assertEquals("check", status.getString("reason"))
        assertEquals("", status.getString("version_name"))
    }

    // An install handed off before the process ended (its session id kept under "active", the relaunch
    // marker written): AppInstallReceiver takes the installer's outcome, AppUpdateReceiver reopens the
    // replaced app with the extra the UI reads once.
    @Test
    fun theInstallerOutcomeAndTheRelaunchAfterIt() {
        val marker = File(launcher.noBackupFilesDir, "app-update-relaunch")
        val session = launcher.getSharedPreferences("app-install-session", 0)
        fun handOff(id: Int) {
            session.edit().putInt("active", id).commit()
            PackageHelpers.writeRelaunchMarker(launcher, id)
        }
        fun outcome(id: Int, status: Int) = AppInstallReceiver().onReceive(launcher, Intent("com.rallezo.app.UPDATE_INSTALL_RESULT")
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, id).putExtra(PackageInstaller.EXTRA_STATUS, status))
        val replaced = Intent(Intent.ACTION_MY_PACKAGE_REPLACED)
        // A failed install drops the marker, so the next start is no relaunch.
        handOff(5)
        outcome(6, PackageInstaller.STATUS_FAILURE) // another session's outcome is not ours
        assertEquals(5, session.getInt("active", -1))
        outcome(5, PackageInstaller.STATUS_FAILURE)
        assertFalse(marker.exists())
        assertEquals(-1, session.getInt("active", -1))
        AppUpdateReceiver().onReceive(launcher, replaced)
        assertEquals(null, shadowOf(launcher.application).nextStartedActivity)
        // A successful one keeps it: the replaced app is reopened once, marked as updated.
        handOff(7)
        outcome(7, PackageInstaller.STATUS_SUCCESS)
        assertEquals(-1, session.getInt("active", -1))
        AppUpdateReceiver().onReceive(launcher, replaced)
        assertFalse(marker.exists())
        val relaunch = shadowOf(launcher.application).nextStartedActivity
        assertEquals(LauncherActivity::class.java.name, relaunch.component!!.className)
        shadowOf(launcher.packageManager).getInternalMutablePackageInfo(launcher.packageName).versionName = "2.0"
        assertEquals("", bridge.consume_updated_version())
        launcher.intent = relaunch
        assertEquals("2.0", bridge.consume_updated_version())
        assertEquals("", bridge.consume_updated_version())
    }

    @Test
    fun contentUpdatePlanListsWhatTheServerOffers() {
        feed(emptyFeed())
        val packs = plan().getJSONObject("packs")
        for (kind in listOf("catalog", "media", "cheats")) {
            assertEquals(kind, "unavailable", packs.getJSONObject(kind).getString("status"))
        }
        host.await("content_update_changed {\"ok\":true") { host.signal("content_update_changed {\"ok\":true") != null }
        // The bundled catalog is installed; media and cheats are not.
        val installed = JSONObject(bridge.content_pack_status())
        assertEquals("ready", installed.getJSONObject("catalog").getString("state"))
        assertEquals("absent", installed.getJSONObject("media").getString("state"))
    }

    @Test
    fun contentUpdateApplyEndsWithNothingToInstall() {
        feed(emptyFeed())
        plan()
        // Media packs are not content updates.
        assertEquals(false, JSONObject(bridge.content_update_apply("media")).getBoolean("ok"))
        assertEquals(true, JSONObject(bridge.content_update_apply("catalog")).getBoolean("started"))
        host.await("content download") { JSONObject(bridge.content_update_status()).getJSONObject("download").getString("state") != "downloading" }
        val done = JSONObject(bridge.content_update_status()).getJSONObject("download")
        assertEquals("failed", done.getString("state"))
        assertEquals("没有可更新的包", done.getString("reason"))
        host.await("content_update_finished ") { host.signal("content_update_finished ") != null }
        val task = JSONArray(bridge.download_tasks_status()).getJSONObject(0)
        assertEquals("catalog", task.getString("kind"))
        assertEquals("failed", task.getString("state"))
    }

    @Test
    fun anUnreachableServerFailsTheChecks() {
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        point("http://127.0.0.1:$closed")
        assertEquals("failed", checkApp().getString("state"))
        assertEquals("无法检查更新", plan().getString("reason"))
    }

    @Test
    fun aCorruptFeedIsRefused() {
        File(site, "updates-v3.json").writeBytes(byteArrayOf(0x50, 0x4b, 3, 4, -1, 0))
        assertEquals("failed", checkApp().getString("state"))
        assertEquals(false, plan().getBoolean("ok"))
    }

    // A downloaded asset whose bytes do not match its sha256 is dropped. The blanked name and sha256
    // patterns admit only "" for both, which no file's digest equals: the download runs and fails
    // its check, and neither the file nor its partial is kept.
    @Test
    fun aCorruptDownloadIsNotKept() {
        File(site, "app.apk").writeBytes(byteArrayOf(9, 9, 9, 9))
        val asset = ReleaseAsset("", server.origin() + "/app.apk", 4, "")
        val target = File(tmp.root, "updates/app.apk")
        val progress = ArrayList<Long>()
        val result = UpdateEndpoints.source.load(asset, target, null) { received, _ -> progress += received }
        assertEquals("Failed(reason=checksum)", result.toString())
        assertEquals(4L, progress.last())
        assertFalse(target.exists())
        assertEquals(listOf<String>(), target.parentFile.list()!!.toList())
        // An asset with a real digest is refused before it is fetched.
        assertEquals("Failed(reason=malformed)", UpdateEndpoints.source.load(asset.copy(sha256 = "0".repeat(64)), target, null) { _, _ -> }.toString())
    }
}
