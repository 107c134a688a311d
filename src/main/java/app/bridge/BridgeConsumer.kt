/*
 * Runs one of several single-argument callbacks, chosen by kind, and casts the argument to
 * whatever that branch expects, so a wrong argument type throws ClassCastException. Kind 0 reads
 * an archive file's package data and returns ArchiveFacts or null. The other kinds return Unit.
 * They start an intent, toggle keep-screen-on, or hand work to the host thread, the main looper,
 * the UI thread or the release executor. Any kind above 9 (or negative) falls to the final branch,
 * which wraps a Runnable in PriorityRunnable for the host thread.
 */
package app.bridge

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import app.library.ArchiveFacts
import com.rallezo.bridge.BridgePlugin
import java.io.File
import java.security.MessageDigest
import app.bridge.GameVideoTask as StopVideoTask
import app.bridge.FdSyncer as PriorityRunnable

/**
 * One-argument callbacks used by [BridgePlugin]; [kind] selects which one runs.
 */
class BridgeConsumer(@JvmField val plugin: BridgePlugin, @JvmField val kind: Int) : (Any?) -> Any? {

    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> {
            val bridge = p1 as File
            // With no activity the whole branch yields null, as do a non-file path and unreadable
            // archive data.
            plugin.getActivity()?.let { activity ->
                if (bridge.isFile) {
                    @Suppress("DEPRECATION")
                    val info = activity.packageManager.getPackageArchiveInfo(
                        bridge.absolutePath,
                        PackageManager.GET_SIGNING_CERTIFICATES,
                    )
                    if (info == null) {
                        null
                    } else {
                        // Archive info is not tied to an installed location, so both source paths
                        // are pointed at the archive itself.
                        info.applicationInfo?.let { applicationInfo ->
                            applicationInfo.sourceDir = bridge.absolutePath
                            applicationInfo.publicSourceDir = bridge.absolutePath
                        }
                        // A digest is made only when there is exactly one signer. Multiple
                        // signers, or zero or several content signers, leave hash null.
                        val signer = info.signingInfo?.takeIf { !it.hasMultipleSigners() }
                            ?.apkContentsSigners
                            ?.singleOrNull()
                        // Bytes become two uppercase hex digits each, so a SHA-256 digest gives 64
                        // characters; bytes 0x0A, 0xFF start "0AFF".
                        val hash = signer?.let { signature ->
                            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                                .joinToString("") { byte -> "%02X".format(byte) }
                        }
                        val packageName = info.packageName
                        // Facts are only built when both values exist, never partially filled.
                        if (hash == null || packageName == null) {
                            null
                        } else {
                            ArchiveFacts(
                                versionCode = info.longVersionCode,
                                packageName = packageName,
                                certificateSha256 = hash,
                            )
                        }
                    }
                } else {
                    null
                }
            }
        }

        1 -> {
            val intent = p1 as Intent
            plugin.getActivity()?.startActivity(intent)
            Unit
        }

        2 -> {
            plugin.runOnHostThread(
                BridgeSignalTask(plugin, p1 as String, 1),
            )
            Unit
        }

        3 -> {
            plugin.runOnHostThread(
                BridgeActionTask(plugin, 0),
            )
            Unit
        }

        4 -> {
            val bridge = p1 as () -> Any?
            Handler(Looper.getMainLooper())
                .post(TaskRunner2(plugin, 0, bridge))
            Unit
        }

        5 -> {
            val action = p1 as () -> Any?
            val videoPlugin = plugin.findGameVideoPlugin()
            // Without a video plugin the action goes straight to the release executor. Otherwise
            // the plugin is disabled and a fresh token is taken before StopVideoTask runs the
            // action on main.
            if (videoPlugin == null) {
                BridgePlugin.releaseExecutor.execute(FunctionTask(action, 0))
            } else {
                videoPlugin.disabled = true
                val token = videoPlugin.tokenCounter.incrementAndGet()
                videoPlugin.postToMain(StopVideoTask(videoPlugin, token) { action() })
            }
            Unit
        }

        // Runs on the UI thread; runs in place when already there or when there is no activity.
        6 -> {
            val bridge = p1 as Runnable
            val activity = plugin.getActivity()
            if (activity != null && Looper.myLooper() != Looper.getMainLooper()) {
                activity.runOnUiThread(bridge)
            } else {
                bridge.run()
            }
            Unit
        }

        7 -> {
            val bridge = p1 as Boolean
            // If there is no activity or window, the flag is left untouched.
            plugin.getActivity()?.window?.let { window ->
                if (bridge) {
                    window.addFlags(FLAG_KEEP_SCREEN_ON)
                } else {
                    window.clearFlags(FLAG_KEEP_SCREEN_ON)
                }
            }
            Unit
        }

        8 -> {
            val bridge = p1 as String
            val gate = plugin.lifecycle
            // The generation is read under the lifecycle lock at call time and carried into
            // SyncTask.
            val token = synchronized(gate.lock) { gate.generation }
            plugin.runOnHostThread(
                SyncTask(plugin, token, bridge),
            )
            Unit
        }

        9 -> {
            plugin.runOnHostThread(
                BridgeSignalTask(plugin, p1 as String, 0),
            )
            Unit
        }

        else -> {
            val bridge = p1 as Runnable
            plugin.runOnHostThread(
                PriorityRunnable(bridge, 0),
            )
            Unit
        }
    }
}
