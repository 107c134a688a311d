/*
 * Supplies zero-argument callbacks chosen by kind. They read activity state with fallbacks, emit
 * named signals, report whether background work is running, or build objects from plugin state.
 * Kind 17 wires other BridgeThunk and BridgeConsumer kinds into an UpdateTask, so update logic
 * reaches the activity only through these callbacks. Branches return different types, and any
 * unlisted kind returns playSessionId.
 */
package app.bridge

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import app.library.ArchiveFacts
import app.library.IdentificationRepository
import app.library.PrefsHolder
import app.library.UpdateRelaunchHelper
import app.library.UpdateTask
import com.rallezo.bridge.BridgePlugin
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Zero-argument callbacks used by [BridgePlugin]; [kind] selects which one runs.
 */
class BridgeThunk(@JvmField val plugin: BridgePlugin, @JvmField val kind: Int) : () -> Any? {

    override fun invoke(): Any? = when (kind) {
        0 -> {
            val activity = plugin.getActivity()
            // External files storage is preferred, with internal filesDir as the fallback. With no
            // activity the result is null rather than a File.
            val directory = activity?.getExternalFilesDir(null) ?: plugin.getActivity()?.filesDir
            directory?.let { File(it, "updates/pocket-museum.apk") }
        }

        1 -> {
            val store = plugin.getPreferenceStore()
            // Locking the store makes check-then-create atomic, so concurrent callers cannot each
            // generate and return different ids.
            synchronized(store) {
                val existing = store.prefs.getString("installation_id", null)
                existing ?: run {
                    // Sixteen random bytes become 32 lowercase hex characters.
                    val bytes = ByteArray(16)
                    SecureRandom().nextBytes(bytes)
                    val generated = bytes.joinToString("") { byte -> "%02x".format(byte) }
                    // commit writes synchronously and returns false on failure. check then throws
                    // IllegalStateException, so an id is never returned unless it was stored.
                    check(
                        store.prefs.edit().putString("installation_id", generated).commit(),
                    )
                    generated
                }
            }
        }

        2 -> {
            plugin.getActivity()?.let { activity ->
                try {
                    // A lookup failure or a missing activity both report version 0.
                    activity.packageManager.getPackageInfo(activity.packageName, 0).longVersionCode
                } catch (e: Exception) {
                    0L
                }
            } ?: 0L
        }

        3 -> {
            plugin.getActivity()?.let { activity ->
                try {
                    @Suppress("DEPRECATION")
                    val info = activity.packageManager.getPackageInfo(
                        activity.packageName,
                        PackageManager.GET_SIGNING_CERTIFICATES,
                    )
                    // Uses the same single-signer rule and uppercase hex format as BridgeConsumer
                    // kind 0.
                    val signer = info.signingInfo?.takeIf { !it.hasMultipleSigners() }
                        ?.apkContentsSigners
                        ?.singleOrNull()
                    signer?.let { signature ->
                        MessageDigest
                            .getInstance("SHA-256")
                            .digest(signature.toByteArray())
                            .joinToString("") { byte -> "%02X".format(byte) }
                    }
                } catch (e: Exception) {
                    null
                }
            }
        }

        4 -> {
            plugin.getActivity()?.let { activity ->
                try {
                    // The helper is asked first. canRequestPackageInstalls is queried only if it
                    // says false. Only SecurityException maps to false, and other exceptions
                    // propagate.
                    UpdateRelaunchHelper.hasInstallPermission(activity) ||
                        activity.packageManager.canRequestPackageInstalls()
                } catch (e: SecurityException) {
                    false
                }
            } ?: false
        }

        // The literal package name is used only when there is no activity.
        5 -> plugin.getActivity()?.packageName ?: "com.rallezo.app"

        6 -> {
            // Three signals are emitted in this fixed order.
            plugin.emitSignal("cartridges_changed")
            plugin.emitSignal("library_changed")
            plugin.emitSignal("database_changed")
        }

        7 -> {
            plugin.emitSignal("database_changed")
        }

        8 -> {
            val s = plugin.historyState
            // A null historyState is reported as "library_unavailable".
            plugin.emitSignal("notice", s ?: "library_unavailable")
        }

        9 -> {
            plugin.emitSignal("notice", "no_external_dir")
        }

        10 -> plugin.playSessionId
        11 -> {
            plugin.emitSignal("database_changed")
        }

        12 -> {
            plugin.emitSignal("database_changed")
        }

        // True while any background work is still running.
        13 -> {
            val scanning = plugin.folderSession.isScanning()
            val installing = plugin.mediaPackInstaller.importing.get()
            // A missing backup store counts as not writing, via the == true comparison. A pending
            // write is read under the store's gate lock.
            val journal = plugin.backupService.activeStore()?.let { store ->
                synchronized(store.gate) { store.pendingWrite != null }
            } == true
            val tracker = plugin.unmatchedTracker
            // The tracker's count is read under its own lock. Any positive count means a refresh
            // is in progress.
            val coverRefresh = synchronized(tracker.lock) { tracker.activeCount > 0 }
            val restoring = plugin.restoreInProgress.get()
            val sync = plugin.lanSyncActive()
            scanning || installing || journal || coverRefresh || restoring || sync
        }

        14 -> {
            plugin.emitSignal("battery_changed")
        }

        15 -> plugin.library
        16 -> {
            PrefsHolder(
                checkNotNull(plugin.getActivity()).getSharedPreferences("updates", Context.MODE_PRIVATE),
            )
        }

        17 -> {
            // Arguments are positional. Each kind listed here must match the function type
            // UpdateTask expects in that slot.
            UpdateTask(
                BridgeThunk(plugin, 0) as () -> File?,
                BridgeConsumer(plugin, 0) as (File) -> ArchiveFacts?,
                BridgeThunk(plugin, 2) as () -> Long,
                LazyInitializer(0) as () -> Int,
                BridgeThunk(plugin, 3) as () -> String?,
                BridgeThunk(plugin, 4) as () -> Boolean,
                BridgeThunk(plugin, 5) as () -> String,
                BridgeConsumer(plugin, 1) as (Intent) -> Unit,
                ActionDispatcher(plugin, 0),
                BridgeConsumer(plugin, 2) as (String) -> Unit,
                BridgeThunk(plugin, 1),
            )
        }

        // Emits only if the lifecycle is still active and its generation did not change meanwhile.
        18 -> {
            val gate = plugin.lifecycle
            val token = synchronized(gate.lock) { gate.generation }
            synchronized(gate.lock) {
                // The signal is emitted while the lock is still held, so generation cannot change
                // between the test and the emit.
                if (gate.active && gate.generation == token) {
                    plugin.emitSignal("video_changed")
                }
            }
        }

        19 -> {
            plugin.findGameVideoPlugin()?.disabled = false
            Unit
        }

        // The whole snapshot and preview build runs under stateLock.
        20 -> synchronized(plugin.stateLock) {
            plugin.getActivePlaySession()?.let { session ->
                val export = IdentificationRepository(session.storage).exportUnmatchedSnapshot(
                    "",
                    plugin.folderSession::snapshot,
                )
                // Rows with the same sha1 count once, and rows lacking a sha1 all collapse into
                // one null key. For example, sha1 values a, a, b give a count of 2. totalSize is
                // taken from the export unchanged.
                val identifications = export.entries.distinctBy { row -> row["sha1"] }
                Preview(
                    identifications.size,
                    export.totalSize,
                    CallbackDispatcher(plugin, 0, session),
                )
            } ?: Preview(0, 0L, Dispatcher(20))
        }

        // An empty string stands in for a missing media source or documents folder.
        21 -> plugin.mediaSource?.documents?.absolutePath.orEmpty()
        22 -> plugin.library
        23 -> plugin.library
        24 -> plugin.folderSession.mediaRoot
        25 -> plugin.folderSession.isScanning() || plugin.folderSession.rematching
        else -> plugin.playSessionId
    }
}
