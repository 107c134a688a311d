package com.rallezo.library

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.bridge.BridgeThunk
import app.bridge.NamedThreadFactory
import app.bridge.PluginAction
import app.library.SyncSession2
import app.library.WebDavClient
import com.rallezo.bridge.LauncherHost
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowActivity
import work.IndexedTask

/**
 * The cloud sync session's round against the WebDAV stand-in: each ROM's save history (the
 * session-start backups a play leaves) goes up as `<sha1>-<size>-history.json` and comes down merged.
 */
@RunWith(RobolectricTestRunner::class)
class CloudHistorySyncTest {
    @get:Rule val temp = TemporaryFolder()
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs get() = context.getSharedPreferences("device-webdav", Context.MODE_PRIVATE)

    /** A device: the launcher with a scanned ROM whose history lives in its saves folder. */
    private inner class Device(code: String) {
        val host = LauncherHost()
        val rom: File = LauncherHost.rom(temp.root.resolve(code).apply { mkdirs() }, "h.gba", code)
        val id: String = host.addAndScan(rom.parentFile)!!
        val sha1 = MessageDigest.getInstance("SHA-1").digest(rom.readBytes())
        val base = sha1.joinToString("") { "%02x".format(it) }
        val saves = File(context.getExternalFilesDir(null), "saves/$base")
        fun history() = File(saves, "sync-history-index.json").takeIf { it.isFile }?.let { JSONObject(it.readText()) }
        fun sequences(index: JSONObject?) = index?.getJSONArray("entries")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            ?.map { it.getString("source").take(8) + ":" + it.getLong("sequence") }?.sorted() ?: emptyList()

        /** The game left [fill] in its battery save; the next play's start backs it up into the history. */
        fun play(fill: Int) {
            saves.mkdirs()
            File(saves, "$base.srm").writeBytes(ByteArray(8192) { fill.toByte() })
            val before = sequences(history()).size
            assertEquals("", host.bridge.play(id))
            var started: ShadowActivity.IntentForResult? = null
            host.await("game started") { host.started().also { started = it } != null }
            host.returnResult(started!!.intent, Activity.RESULT_OK, Intent().putExtra("session_id", started!!.intent.getStringExtra("session_id"))
                .putExtra("exit_reason", "user").putExtra("play_time_ms", 1000L))
            host.await("backup") { sequences(history()).size > before || before == 3 && history()!!.getJSONArray("retired").length() > 0 }
        }

        /** The sync session as the Bridge plug-in builds it, over the configured device's preferences. */
        fun session(): SyncSession2 {
            val bridge = host.bridge
            val lib = bridge.library!!
            val executor = ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, LinkedBlockingQueue(), NamedThreadFactory(12))
            @Suppress("UNCHECKED_CAST")
            return SyncSession2(lib.storage, lib.dataDir, bridge.stateLock, PluginAction(bridge, lib, 0) as () -> Boolean,
                BridgeThunk(bridge, 10), WebDavClient(prefs), prefs, executor, IndexedTask(12, executor), PluginAction(bridge, lib, 1))
        }

        /** A manual start runs the session's round; waits until [done] holds. */
        fun sync(done: () -> Boolean) = session().use { session ->
            session.startSync(true)
            host.await("sync round") { done() }
        }

        /** The server's copy; null while absent or still being written (the stand-in writes it in place). */
        fun remote() = File(store.root, "$base-4096-history.json").takeIf { it.isFile }?.let { runCatching { JSONObject(it.readText()) }.getOrNull() }
    }

    private fun configure() {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, WebDavClient.keyStore.deviceKey())
        val sealed = cipher.doFinal(JSONObject().put("username", "player").put("password", "secret").toString().toByteArray())
        prefs.edit().putString("address", address).putString("authentication", Base64.getEncoder().encodeToString(sealed))
            .putString("iv", Base64.getEncoder().encodeToString(cipher.iv)).commit()
    }

    @Test fun secondDeviceDownloadsAndMergesTheHistory() {
        configure()
        val a = Device("BHAE")
        a.play(1)
        a.sync { a.remote() != null }
        val first = a.sequences(a.history())
        assertEquals(first, a.sequences(a.remote()))
        // Device B: another app data folder (library, saves and installation id) with the same ROM.
        a.host.launcher.pause().stop()
        for (dir in listOf(File(context.filesDir, "library"), File(context.getExternalFilesDir(null), "saves"),
                File(context.noBackupFilesDir, "installation-id"))) dir.renameTo(File(dir.path + "-a"))
        val b = Device("BHAE")
        b.play(2)
        val own = b.sequences(b.history())
        b.sync { b.sequences(b.remote()).size == 2 }
        assertEquals((first + own).sorted(), b.sequences(b.history()))
        assertEquals(b.sequences(b.history()), b.sequences(b.remote()))
    }

    @Test fun serverHistoryKeepsEachDevicesNewestThreeSessionStarts() {
        configure()
        val a = Device("BHBE")
        for (fill in 1..3) a.play(fill)
        a.sync { a.sequences(a.remote()).size == 3 }
        val device = a.sequences(a.history())[0].substringBefore(':')
        // A fourth session start: the history keeps a device's newest three and retires the oldest,
        // and the next round takes the server's copy there too (the retired entry needs no confirmation).
        a.play(4)
        assertEquals(listOf(2, 3, 4).map { "$device:$it" }, a.sequences(a.history()))
        a.sync { a.sequences(a.remote()) == a.sequences(a.history()) }
        assertEquals(1L, a.remote()!!.getJSONArray("retired").getJSONObject(0).getLong("through"))
    }

    companion object {
        @ClassRule @JvmField val store = TemporaryFolder()
        private lateinit var server: Process
        private lateinit var address: String

        @BeforeClass @JvmStatic fun startServer() {
            server = ProcessBuilder("node", "stubs/webdav/server.js", "0", "player", "secret", store.root.path)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start()
            val line = server.inputStream.bufferedReader().readLine()
            assertNotNull("webdav stand-in did not start (npm ci --prefix stubs/webdav)", line)
            address = "http://127.0.0.1:" + line.split(" ")[1] + "/"
        }

        @AfterClass @JvmStatic fun stopServer() {
            server.destroy()
        }
    }
}
