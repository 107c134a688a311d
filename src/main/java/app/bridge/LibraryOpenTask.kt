/*
 * Opens the library on a background thread for one connection generation and reports the outcome
 * to the host thread. It first waits up to 3 seconds for an earlier session's close to finish. It
 * then resolves the storage directories, installs the bundled catalog and cheat packs, and calls
 * LibraryStore.openOrCreateLibrary. Results are written to the plugin under lifecycle.lock, and
 * only while the lifecycle is active with the same generation; otherwise the task returns. Each
 * outcome that is still current posts a ServiceCallTask with its own integer code.
 */
package app.bridge

import android.content.Context
import android.os.Environment
import android.util.Log
import androidx.startup.StartupException
import app.capture.HistoryConfirmationException
import app.capture.HistoryRetention
import app.library.LibraryStore
import app.library.LinkChangeError
import app.library.RomLibrary2
import app.library.SetChangeError
import app.library.SyncCodec
import app.library.SystemClock2
import support.LibraryFacade as PendingStore
import com.rallezo.bridge.BridgePlugin
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Opens the library in the background; every result is applied only while the
 * connection generation it was started for is still the current one.
 */
class LibraryOpenTask(val plugin: BridgePlugin, val generation: Long, val context: Context, val connection: HistoryRetention?) : Runnable {
    override fun run() {
        val expectedRetention = connection
        val bridge = plugin
        val lifecycle = bridge.lifecycle
        val gen = generation
        // Stop before any blocking work if a newer connection has already replaced this one.
        if (!lifecycle.isCurrent(gen)) return
        val appContext: Context
        try {
            // Wait for the previous host's close to finish before opening again.
            val closer = bridge.sessionTokens.closes
            // This is null when no earlier session left a close in progress.
            val pendingClose = closer.pendingClose as CompletableFuture<*>?
            if (pendingClose != null) {
                // A timeout, a cancellation or a close that failed makes get throw into the catch
                // below, so the library is not opened while a previous close is unconfirmed.
                pendingClose.get(3000L, TimeUnit.MILLISECONDS)
                // The future is cleared only after a successful wait, so a failed wait leaves it
                // in place for a later attempt.
                closer.pendingClose = null
            }
        } catch (e: Exception) {
            Log.e("GBA-Bridge", "previous host close not confirmed; refusing another connection", e)
            // The generation check and the field writes share lifecycle.lock, so other code
            // holding the same lock sees both or neither.
            synchronized(lifecycle.lock) {
                if (lifecycle.active && lifecycle.generation == gen) {
                    bridge.loadPending = false
                    bridge.historyState = "close_unconfirmed"
                }
            }
            // This is posted after the lock is released, whether or not the branch above wrote
            // state, and it carries this task's generation.
            bridge.runOnHostThread(ServiceCallTask(bridge, gen, 4))
            return
        }
        // Check again, because the wait above may have lasted up to 3 seconds.
        if (!lifecycle.isCurrent(gen)) return
        appContext = context
        // Android returns null here when shared storage is unavailable.
        val external = appContext.getExternalFilesDir(null)
        if (external == null) {
            synchronized(lifecycle.lock) {
                if (lifecycle.active && lifecycle.generation == gen) {
                    bridge.loadPending = false
                    bridge.historyState = "no_external_dir"
                }
            }
            bridge.runOnHostThread(ServiceCallTask(bridge, gen, 5))
            return
        }
        // The library lives in internal storage, while saves go under the external app directory.
        val video = appContext.filesDir
        val libraryDir = File(video, "library")
        val savesDir = File(external, "saves")
        // This value is kept if the package lookup throws or reports a null versionName.
        var versionName = "0.1"
        try {
            val installedVersion = appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
            if (installedVersion != null) {
                versionName = installedVersion
            }
        } catch (e: Exception) { }
        // The library is built outside the lock; if the generation has gone stale, it is closed
        // below instead of being published.
        val romLibrary = RomLibrary2(libraryDir, versionName, SystemClock2.Default)
        synchronized(lifecycle.lock) {
            if (lifecycle.active && lifecycle.generation == gen) {
                bridge.pendingStore = PendingStore(romLibrary)
            } else {
                romLibrary.closeDatabase()
                return
            }
        }
        try {
            val catalogFilesDir = appContext.filesDir
            val catalogDb = File(catalogFilesDir, "catalog/catalog.sqlite")
            // A failure here is not caught locally and ends the load through the generic catch,
            // unlike the cheats pack below, whose failure is ignored.
            SyncCodec.replaceFileFromStream(
                dest = catalogDb,
                label = "目录数据包",
                open = AssetStreamOpener(appContext, 0)
            )
            val noBackupDir = appContext.noBackupFilesDir
            // It is kept under noBackupFilesDir, which Android excludes from automatic backup.
            val installationId = InstallationIdStore.readOrCreateInstallationId(noBackupDir)
            val builtinStaging = File(appContext.filesDir, "builtin-staging")
            val cheatsDb = File(appContext.filesDir, "cheats/cheats.sqlite")
            try {
                SyncCodec.replaceFileFromStream(
                    dest = cheatsDb,
                    label = "金手指数据包",
                    open = AssetStreamOpener(appContext, 1)
                )
            } catch (e: Exception) { }
            // This is the public Documents directory, not an app-scoped one.
            val documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
            val mediaDir = File(documentsDir, "Pocket Museum")
            val openPaths = OpenPaths(libraryDir, catalogDb, savesDir, installationId, builtinStaging, cheatsDb, external, mediaDir)
            synchronized(lifecycle.lock) {
                if (lifecycle.active && lifecycle.generation == gen) {
                    bridge.mediaSource = openPaths
                } else {
                    return
                }
            }
            // The result is expected to be a SetChangeError or a LinkChangeError; a
            // HistoryConfirmationException from this call is handled separately below.
            val result = LibraryStore.openOrCreateLibrary(libraryDir, catalogDb, savesDir, installationId, builtinStaging, cheatsDb, mediaDir, null, expectedRetention, 528)
            if (result is SetChangeError) {
                synchronized(lifecycle.lock) {
                    if (lifecycle.active && lifecycle.generation == gen) {
                        bridge.initializeLibrary(result.cause)
                    } else {
                        // Stale generation: keep the close future so the next open waits for it.
                        bridge.sessionTokens.closes.pendingClose = result.cause.shutdown()
                        return
                    }
                }
                bridge.runOnHostThread(ServiceCallTask(bridge, gen, 0))
                // Background tasks start only after the host notification is posted, and outside
                // the lock.
                result.cause.backgroundTasks.start()
                return
            }
            if (result is LinkChangeError) {
                // The action is built outside the lock but invoked inside it, so it runs only for
                // the current generation.
                val openAction = SessionTask(bridge, 0, result)
                synchronized(lifecycle.lock) {
                    if (lifecycle.active && lifecycle.generation == gen) {
                        openAction.invoke()
                    } else {
                        return
                    }
                }
                bridge.runOnHostThread(ServiceCallTask(bridge, gen, 1))
                return
            }
            // Any other result type is treated as a failure and handled by the generic catch.
            throw StartupException()
        } catch (e: HistoryConfirmationException) {
            // This handler comes before the generic Exception handler, so confirmation requests
            // get their own state instead of an error string.
            synchronized(lifecycle.lock) {
                if (lifecycle.active && lifecycle.generation == gen) {
                    bridge.loadPending = false
                    bridge.pendingHistoryPlan = e.preview
                    bridge.historyDecided = false
                } else {
                    return
                }
            }
            bridge.runOnHostThread(ServiceCallTask(bridge, gen, 2))
        } catch (e: Exception) {
            synchronized(lifecycle.lock) {
                if (lifecycle.active && lifecycle.generation == gen) {
                    bridge.loadPending = false
                    // An exception with a null message records "library_unavailable".
                    bridge.historyState = e.message ?: "library_unavailable"
                } else {
                    return
                }
            }
            // Failures from the catalog install, the installation id or the open itself all end up
            // here.
            bridge.runOnHostThread(ServiceCallTask(bridge, gen, 3))
        }
    }
}

// Installs a bundled pack over [dest] unless the installed one is the same or newer.
private fun SyncCodec.replaceFileFromStream(dest: File, label: String, open: () -> java.io.InputStream) =
    installFromPackage(dest, label, open)
