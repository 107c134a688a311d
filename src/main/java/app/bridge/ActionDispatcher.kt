/*
 * Dispatches one of three actions, chosen by the index fixed at construction, on two untyped
 * arguments that each branch casts to its own types. Index 0 streams an APK file into a
 * package-installer session and commits it with a broadcast for the result. Index 1 and every
 * other index post a SignalEmitter to the host thread, and index 2 prepares a ROM launch. The
 * launch branch reads and clears plugin state under plugin.stateLock. It then registers a
 * reference-counted staging file against the launch's session id in plugin.sessionTokens.
 */
package app.bridge

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import app.library.InstallResult
import app.library.LaunchContent
import app.library.LaunchContext
import app.library.BuiltinLaunch as LaunchPackage
import app.library.PackageHelpers
import app.library.ParseFailure
import app.library.PathRefCounter
import app.library.ProfileRegistry
import app.library.RomLauncher
import app.library.RomLibrary2
import app.library.UpdateRelaunchHelper
import com.rallezo.bridge.BridgePlugin
import com.rallezo.library.AppInstallReceiver
import java.io.File

class ActionDispatcher(
    @JvmField val plugin: BridgePlugin,
    @JvmField val index: Int,
) : (Any?, Any?) -> Any? {
    override fun invoke(
        firstArg: Any?,
        secondArg: Any?,
    ): Any? {
        return when (index) {
            0 -> run {
                val apk = firstArg as File
                val callback = secondArg as (InstallResult) -> Unit
                // -1 marks that no session has been created yet; the catch block uses it to pick
                // the failure path.
                var sessionId = -1
                val pending = UpdateRelaunchHelper.pendingCallbacks
                // This runs before the try, so a null activity throws IllegalStateException to the
                // caller and the callback is never called.
                val application = checkNotNull(plugin.getActivity()).applicationContext
                val installer = application.packageManager.packageInstaller
                try {
                    val params =
                        PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                            setAppPackageName(application.packageName)
                            // No user confirmation is asked for only when UpdateRelaunchHelper
                            // reports install permission; otherwise the system prompts the user.
                            setRequireUserAction(
                                if (UpdateRelaunchHelper.hasInstallPermission(application)) {
                                    PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
                                } else {
                                    PackageInstaller.SessionParams.USER_ACTION_REQUIRED
                                },
                            )
                        }

                    sessionId = installer.createSession(params)
                    // The new id is persisted under "active", and the callback is stored in
                    // pendingCallbacks under the same id, before any bytes are written.
                    application.getSharedPreferences("app-install-session", Context.MODE_PRIVATE)
                        .edit()
                        .putInt("active", sessionId)
                        .apply()
                    pending.put(sessionId, callback)

                    // The APK is copied as a single "base.apk" entry sized to the file length, and
                    // fsync flushes it before the writer closes.
                    installer.openSession(sessionId).use { session ->
                        session.openWrite("base.apk", 0, apk.length()).use { output ->
                            apk.inputStream().use { input -> input.copyTo(output) }
                            session.fsync(output)
                        }

                        val intent =
                            Intent(application, AppInstallReceiver::class.java)
                                .setAction("${application.packageName}.UPDATE_INSTALL_RESULT")

                        // Using sessionId as the request code keeps each session's PendingIntent
                        // distinct; FLAG_MUTABLE lets the installer add its status extras to the
                        // broadcast.
                        val sender =
                            PendingIntent.getBroadcast(
                                application,
                                sessionId,
                                intent,
                                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                            )

                        // The relaunch marker is written before commit, so it already exists when
                        // commit hands the session to the system.
                        PackageHelpers.writeRelaunchMarker(application, sessionId)
                        session.commit(sender.intentSender)
                    }
                } catch (_: Exception) {
                    // Any exception, including one from commit, lands here. Once a session exists
                    // it is abandoned, with errors ignored, and the failure goes through
                    // finishRelaunch with its id; before that point the callback gets FAILED
                    // directly.
                    if (sessionId >= 0) {
                        try {
                            installer.abandonSession(sessionId)
                        } catch (_: Exception) {
                        }
                        UpdateRelaunchHelper.finishRelaunch(application, sessionId, InstallResult.FAILED)
                    } else {
                        callback(InstallResult.FAILED)
                    }
                }
                Unit
            }

            1 -> run {
                val json = firstArg as String
                val isUser = secondArg as Boolean
                // The emitter is posted rather than run here; this branch passes 1 as the last
                // argument and the else branch passes 0, with otherwise identical arguments.
                plugin.runOnHostThread(SignalEmitter(plugin, json, isUser, 1))
                Unit
            }

            2 -> run {
                val launch = firstArg as LaunchContent
                val request = secondArg as LaunchContext
                val activity = plugin.getActivity() ?: throw ParseFailure("宿主还没起来")
                // contentKey must parse as a Long: "42" gives 42, while "abc" throws ParseFailure.
                val rom = launch.contentKey.toLongOrNull() ?: throw ParseFailure("没有这张卡带")
                val preparation: LaunchPackage
                // Library, language, accent and the sound flag are read under stateLock, so
                // reading and clearing the accent happen as one step.
                synchronized(plugin.stateLock) {
                    val library = plugin.library ?: throw ParseFailure("游戏库还没准备好")
                    val storedLanguage = plugin.pendingStore?.currentLanguage()
                    // Only "zh_CN" and "en" map to a code; any other stored value, or no store,
                    // gives null.
                    val language = when (storedLanguage) {
                        "zh_CN" -> "zh"
                        "en" -> "en"
                        else -> null
                    }

                    val accent = plugin.launchAccent
                    // Clearing the accent makes it apply to this launch only.
                    plugin.launchAccent = null
                    // The boolean argument is true unless a store exists and its global setting
                    // equals the compared value; a missing store or database yields true.
                    preparation =
                        library.metadata.prepareLaunch(
                            rom,
                            launch.startFresh,
                            language,
                            plugin.pendingStore?.let { manager ->
                                (manager.store as RomLibrary2).database
                                    ?.syncTracker?.getGlobalSetting("界面音效") != "关"
                            } != false,
                            accent,
                            StoredItemLoader(activity, 0) as (String) -> ByteArray,
                        )
                }

                // Looks for "<saveBase>.gba" in the media source's staging directory; a missing
                // source or a path that is not a file skips registration.
                val cheatApk = plugin.mediaSource?.let { source ->
                    val state = File(source.staging, "${preparation.saveBase}.gba")
                    state.takeIf { it.isFile }
                }
                cheatApk?.let { apk ->
                    val tracker = plugin.sessionTokens
                    val token = preparation.sessionId
                    val refs = ProfileRegistry.refCounts
                    val apkPath = apk.absolutePath
                    synchronized(refs) {
                        // Reference count for the path: an absent entry becomes 1, and an entry of
                        // 2 becomes 3.
                        refs.put(apkPath, (refs[apkPath] ?: 0) + 1)
                    }
                    val pathRef = PathRefCounter(apkPath)

                    // The previous entry that put returns for the same session id is released with
                    // false after the tracker lock is left.
                    synchronized(tracker.lock) {
                        tracker.closeSlot.put(token, pathRef)
                    }?.release(false)
                }

                // The preparation is returned whether or not a staging file was registered.
                preparation
            }

            else -> run {
                val json = firstArg as String
                val isUser = secondArg as Boolean
                plugin.runOnHostThread(SignalEmitter(plugin, json, isUser, 0))
                Unit
            }
        }
    }
}
