/*
 * Exposes a ROM cartridge library on Android to a Godot scene as the plugin named Bridge: each
 * @UsedByGodot method is a call the scene can make, and most answer at once with a JSON string or
 * a plain value built on the calling thread. Library state lives in fields that are read and
 * changed inside synchronized(stateLock), and hostEpoch's active flag and generation counter let
 * background work notice that the activity was recreated or destroyed while it ran. Opening,
 * closing and rebuilding the library are queued on the single libraryExecutor thread, and
 * attachLibrary then connects the opened session to the shelf, media pack, video clips, queued
 * play results and cloud sync. Calls that change data ask refreshHostUi to post an update to the
 * host thread, and declared signals such as database_changed tell the scene to read again. The
 * extension members at the end give library and database classes the short names the bridge reads
 * them by.
 */
package com.rallezo.bridge

import android.app.Activity
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.database.sqlite.SQLiteException
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import debug.DebugHooks
import app.library.PrefsHolder as AppPrefs
import app.library.UpdateTask as AppUpdater
import app.library.CatalogLoader as CatalogQuery
import app.library.PhaseLog as ChangeBatch
import app.library.TickCount as CloseTicket
import app.library.VideoGame as ClipGroup
import app.library.SyncSession2 as CloudSync
import app.library.Cartridge
import app.library.detectDeviceModel
import app.library.PlatformStamps
import app.library.Stamp
import app.library.ConnectTask
import app.library.EmptySetCache as ContentDebug
import app.library.SyncCategories as ContentKinds
import engine.Defaults
import app.library.RomLibrary as DetailService
import app.library.ListenTask as DiscoverTask
import app.library.TransferTask as DownloadTask
import app.library.CoreOptions as EmulatorSettings
import app.library.SettlementManager as Endpoint
import app.library.FavoriteToggle
import app.library.FileNames as ByteCodec
import app.library.OpState as ImportPhase
import app.library.LanSyncSession as LanSession
import app.library.LibrarySession as Library
import engine.LibraryProbe
import engine.LibraryReadiness
import app.library.LoadException as LibraryUnavailableException
import app.library.PairingCallback as LinkAction
import engine.ListingCount
import engine.LiveSettings
import engine.LocalRom
import app.library.MediaPack
import app.library.MissingPack as MediaPackAbsent
import app.library.Ready as MediaPackInstalled
import app.library.CacheTask as MediaPackRemoval
import app.library.PackStatus as MediaPackStatus
import app.library.EmptyTransfer as PackMissing
import app.library.SyncLanRemembered as Pairing
import app.library.PackageHelpers as PathRules
import app.library.SyncPhase as PeerPhase
import app.library.WebDavClient as Persistence
import app.library.ReassignResult
import app.library.FileScanner as RomExtensions
import app.library.IdentificationRepository as ScanResultsQuery
import app.library.SaveRow
import app.library.RomLibrary2 as SettingsService
import app.library.SaveFiles as Sha1Text
import app.library.Shelf
import app.library.defaultSortMode
import app.library.packStateJson
import app.library.LibraryDatabase
import app.library.SettingsDao
import app.library.PeerRegistry as Store
import engine.SyncUnit
import app.library.UpdateEndpoints as UpdateEndpoint
import app.splash.SplashCallback as SessionHook
import com.rallezo.library.SyncSavedProvider
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.GodotPluginRegistry
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot
import org.json.JSONArray
import org.json.JSONObject
import app.library.ColumnMapper as HexByte
import app.capture.HistoryRetention as RetentionPlan
import app.bridge.StoredItemLoader as ActivityCall
import app.bridge.StartupTask as BackgroundInit
import app.bridge.CallbackDispatcher as Binder
import app.bridge.BatteryMonitor
import app.bridge.SocketConnector as BootLaunch
import app.bridge.OperationFunction1 as BoundFunction
import app.bridge.OperationFunction0 as BoundGetter
import support.BridgeFormat
import app.bridge.AppHelpers.buildCartridgesJson
import app.bridge.AppHelpers.buildStatusJson
import app.bridge.AppHelpers.listStorageVolumes
import app.bridge.AppHelpers.quoteJson
import app.bridge.AppHelpers.readBatteryState
import app.bridge.RomEntry as BrowseEntry
import app.bridge.StorageVolumeEntry
import app.bridge.BrowseResult
import app.bridge.KeyedQuery as ClipRequest
import app.bridge.RequestTask as SaveOperation
import app.bridge.ClipJsonWriter as ClipSource
import app.bridge.TaskRunner3 as CloseAfterScan
import app.library.SessionRegistry as CloseCoordinator
import app.bridge.PackDownloader as ContentUpdates
import app.bridge.DatabaseOpenRunnable as DatabaseMutation
import app.bridge.SystemPropertyKeys as DeviceProperties
import support.FlagCall
import app.bridge.ScanProbe as FolderCallback
import app.bridge.FolderSession
import app.bridge.ShellRegionLookup as GameIdCall
import app.bridge.RowQueryFunction as GameVersionCall
import app.bridge.ConditionalGate as HostEpoch
import app.bridge.RomAction as KeyedCall
import app.bridge.PlayLoadFailure as LaunchFailureNotice
import app.bridge.PendingRequest as LaunchPreparer
import app.bridge.LaunchTask
import app.bridge.ChordLookup as LibraryCall
import app.bridge.ChangeNotifier as LibraryClose
import support.LibraryFacade
import app.bridge.PluginAction as LibraryHook
import app.bridge.LibraryOpenTask
import app.bridge.BackgroundTask2 as LinkCommand
import app.bridge.SaveState as Mailbox
import app.bridge.BackgroundTask as MediaPackImport
import app.bridge.SessionFlags as MediaPackImporter
import app.bridge.JsonCodec as MediaPackJson
import app.bridge.ThrottledFrameCallback as MediaPackProgress
import app.bridge.NamedThreadFactory
import app.bridge.BridgeSignalTask as NoticeRunnable
import app.bridge.ShowcaseTask as PairCall
import app.bridge.TaskRunner2 as PairedRunnable
import support.PlayPreparation
import app.bridge.SessionResult as PlayResult
import app.bridge.ActionDispatcher
import app.bridge.PluginAction
import app.bridge.BridgeConsumer as PluginConsumer
import app.bridge.ExportTask as PluginHook
import app.bridge.ShelfAction as PluginKeyCall
import app.bridge.BridgeActionTask as PluginRunnable
import app.bridge.BridgeThunk as PluginSupplier
import support.ShowcaseCall
import app.bridge.LabelLookup as SortCall
import app.bridge.TabValueSetter as SortWrite
import support.SplashExitHandler
import app.bridge.SplashHandle as StartupCover
import app.bridge.Dispatcher as StaticCall
import app.bridge.AsyncCheck as StatusRefresher
import app.bridge.OpenPaths as StorageLayout
import support.SyncChange
import app.bridge.CommandTask as TripleCall
import app.bridge.ExportController as UnmatchedRoms
import app.bridge.LeaseHolder as VideoClips
import app.bridge.DispatchFunction2 as VideoPackCall
import app.bridge.StateReporter as VideoPackState
import support.PluginTask
import work.IndexedTask
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class BridgePlugin(godot: Godot) : GodotPlugin(godot) {
    companion object {
        /**
         * A single thread takes every library open, close and database mutation in the order they
         * were queued, so a close queued by onMainDestroy cannot overlap an open queued before it.
         * Because it lives in the companion, a recreated plugin instance queues onto the same
         * thread.
         */
        val libraryExecutor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(0))
        val clipExecutor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(1))
        /**
         * The same executor object as libraryExecutor under another name, so anything submitted
         * here is ordered with the opens, closes and mutations.
         */
        @JvmField val workerExecutor: ExecutorService = libraryExecutor
        /**
         * The same object as clipExecutor, which video_clip_release posts its release work to.
         */
        val releaseExecutor: ExecutorService get() = clipExecutor
        /**
         * One Store for the whole process; every plugin instance builds its CloseCoordinator on
         * it.
         */
        val closeBarrier: Store = Store()

        /**
         * The answer when no final database status can be given yet: database_status returns it
         * while databaseBusy is set, schemaMigrationMutation while a mutation or open is running
         * and after queueing one, and database_retry after restarting a retention prompt or a
         * rematch.
         */
        private const val PENDING_STATUS: String =
            "{\"ok\":false,\"pending\":true,\"reason\":\"unreadable\",\"db_version\":0,\"supported_version\":1,\"detail\":\"\",\"backups\":[]}"

        @JvmStatic
        fun emitLibraryChanges(plugin: BridgePlugin, ref: Ref.LongRef) {
            val epoch = plugin.hostEpoch
            val value = ref.element
            synchronized(epoch.lock) {
                if (epoch.active && epoch.generation == value) {
                    plugin.emitSignal("database_changed")
                    if (plugin.library != null) {
                        plugin.emitSignal("library_changed")
                        plugin.emitSignal("cartridges_changed")
                    }
                }
            }
        }

        @JvmStatic
        fun discardSession(ref: Ref.ObjectRef<*>) {
            (ref.element as SettingsService).closeDatabase()
        }

        // Reads a flat JSON array of strings; anything malformed yields an empty list.
        @JvmStatic
        fun splitCartridgeIds(json: String): List<String> {
            // Trimming first lets input such as "  [ ]  " count as an empty array instead of
            // failing the bracket check.
            val text = json.trim()
            var index = 0
            // Anything not wrapped in square brackets, such as a bare string or an object, falls
            // to the empty list at the end.
            if (text.startsWith("[") && text.endsWith("]")) {
                val body = text.substring(1, text.length - 1).trim()
                if (body.isEmpty()) {
                    return emptyList()
                }
                val values = ArrayList<String>()
                // Each pass skips commas and whitespace, then expects one quoted string. Trace for
                // ["a", "b"]: the body is "a", "b"; the first pass reads a, the second skips the
                // comma and space and reads b, giving [a, b]. Adjacent strings with no comma
                // between them are also accepted, while a number or a bare word makes the whole
                // result empty.
                while (index < body.length) {
                    while (index < body.length && (body[index] == ',' || body[index].isWhitespace())) {
                        index++
                    }
                    if (index >= body.length) {
                        break
                    }
                    // A non-string element such as 1 or null rejects the whole input, so callers
                    // never receive a partial list.
                    if (body[index] != '"') {
                        return emptyList()
                    }
                    index++
                    val builder = StringBuilder()
                    while (index < body.length) {
                        val ch = body[index]
                        if (ch == '\\' && index + 1 < body.length) {
                            builder.append(body[index + 1])
                            index += 2
                            continue
                        }
                        if (ch == '"') {
                            break
                        }
                        builder.append(ch)
                        index++
                    }
                    // Reaching the end of the body without a closing quote rejects the whole
                    // input, so "[\"abc]" gives an empty list.
                    if (index >= body.length || body[index] != '"') {
                        return emptyList()
                    }
                    values.add(builder.toString())
                    // Steps past the closing quote; the next pass then skips the separator before
                    // the following element.
                    index++
                }
                return values
            }
            return emptyList()
        }
    }

    /**
     * The settings and pending-entry facade, assigned outside this class; while it is null the
     * settings, pending and catalog calls answer with fixed defaults instead of failing.
     */
    var settingsFacade: LibraryFacade? = null
    /**
     * The storage layout whose documents folder attachLibrary uses as the media root;
     * schemaMigrationMutation hands it to the mutation task.
     */
    var mediaSource: StorageLayout? = null
    @Volatile
    var shelf: Shelf? = null
    var lanEndpoint: Endpoint? = null
    /**
     * Set by closeLibrary when it queues a close; once set, a closeLibrary(null) call returns
     * early instead of queueing another.
     */
    var closeFuture: CompletableFuture<*>? = null
    @Volatile
    @JvmField var godotReady: Boolean = false
    @Volatile
    @JvmField var library: Library? = null
    @Volatile
    var libraryOpening: Boolean = false
    /**
     * True from schemaMigrationMutation until the mutation finishes; database_status answers
     * PENDING_STATUS meanwhile and further mutations are refused.
     */
    var databaseBusy: Boolean = false
    @Volatile
    var openError: String? = null
    /**
     * A retention plan that must be answered before the open continues. While it is set,
     * openLibrary(null) refuses to start, so only the reopen in history_retention_answer, which
     * passes the plan, gets through.
     */
    var retentionPlan: RetentionPlan? = null
    /**
     * Set when the user declines the plan in retentionPlan; boot_snapshot then stops reporting
     * loading and history_retention_pending stops offering that plan.
     */
    var retentionDeclined: Boolean = false
    /**
     * This and the next four fields describe the running play session; onMainActivityResult reads
     * them into the play result and resets each one.
     */
    var playSessionId: String? = null
    var playTicket: CloseTicket? = null
    var resumed: Boolean = false
    var recreatedSession: String? = null
    var playRestored: Boolean = false
    @Volatile
    var launchAccent: String? = null
    /**
     * The monitor guarding library, the facade, the flags above and most Godot calls; hostEpoch is
     * built on it, and the folder session and content updates receive it too.
     */
    @JvmField val stateLock: Any = Any()
    val startupCover: StartupCover = StartupCover()
    /**
     * Holds the active flag and generation counter; onMainCreate and onMainDestroy each add one to
     * the generation, and tasks compare the value they captured against it.
     */
    val hostEpoch: HostEpoch = HostEpoch(stateLock)
    /**
     * True only while apply_restore runs, with refresher.runCheck called on both sides so the
     * status check sees the change.
     */
    val restoring: AtomicBoolean = AtomicBoolean(false)
    /**
     * The status checker that runCheck is called on after exports, restores, LAN changes and
     * resume; FolderSession and the media pack importer get its refresh method as their change
     * callback.
     */
    val refresher: StatusRefresher =
        StatusRefresher(PluginSupplier(this, 13), PluginConsumer(this, 6), PluginConsumer(this, 7))
    /**
     * Scan, rematch and folder commands; it shares stateLock and calls refresher.refresh when its
     * state changes.
     */
    val folderSession: FolderSession =
        FolderSession(
            stateLock,
            PluginSupplier(this, 22),
            PluginConsumer(this, 8),
            BoundGetter(0, refresher, StatusRefresher::class.java, "refresh", "refresh()V", 0, 0),
        )
    val contentUpdates: ContentUpdates =
        ContentUpdates(
            stateLock,
            PluginSupplier(this, 23),
            PluginSupplier(this, 24),
            PluginSupplier(this, 25),
            PluginConsumer(this, 9),
            ActionDispatcher(this, 3),
        )
    val videoPackState: VideoPackState = VideoPackState(PluginConsumer(this, 3))
    @Volatile
    var deviceAppearance: Pair<String, String> = Pair("", "")
    val batteryMonitor: BatteryMonitor = BatteryMonitor(PluginSupplier(this, 14))
    /**
     * Queue and sink for play results: onMainActivityResult queues results in first while second
     * is null, and attachLibrary installs the sink in second and drains the queue.
     */
    val playResults: Mailbox = Mailbox(1)
    /**
     * The play result waiting for boot_play_return; "{}" means nothing is waiting.
     */
    var bootPlayReturn: String = "{}"
    val launchPreparer: LaunchPreparer = LaunchPreparer()
    /**
     * Unbound in onMainDestroy.
     */
    @JvmField val settleQueue: Mailbox = Mailbox(0)
    @JvmField val sessionTokens: CloseCoordinator = CloseCoordinator(closeBarrier)
    @JvmField val settingsStore: Persistence = Persistence(Store(ActionDispatcher(this, 2)), Defaults())
    /**
     * Backup, export, restore and save-page calls all go through this facade, always inside
     * stateLock.
     */
    val backupFacade: LibraryFacade = LibraryFacade(PluginSupplier(this, 15))
    val mediaPackImporter: MediaPackImporter =
        MediaPackImporter(BoundGetter(0, refresher, StatusRefresher::class.java, "refresh", "refresh()V", 0, 1))
    /**
     * Serializes app-update and content-update commands, kept apart from stateLock so those
     * commands do not take the library lock.
     */
    val updateGate: Any = Any()
    /**
     * Both holders are created on first use through appPrefs() and appUpdater(), which cast the
     * lazy value.
     */
    val appPrefsHolder: Lazy<Any?> = lazy(PluginSupplier(this, 16))
    val appUpdaterHolder: Lazy<Any?> = lazy(PluginSupplier(this, 17))
    val videoClips: VideoClips =
        VideoClips(PluginConsumer(this, 4), PluginSupplier(this, 18), PluginConsumer(this, 5), PluginSupplier(this, 19))
    val unmatchedTracker: UnmatchedRoms =
        UnmatchedRoms(
            PluginSupplier(this, 20),
            BoundGetter(
                0,
                folderSession,
                FolderSession::class.java,
                "exportScanState",
                "exportScanState()Lcom/rallezo/library/ExportScanState;",
                0,
                3,
            ),
            refresher,
            PluginSupplier(this, 21),
            PluginHook(0, this),
        )

    // Names the helper classes use for the members above.
    @JvmField val lifecycle: HostEpoch = hostEpoch
    /**
     * These accessors only rename fields above; reads and writes reach the same storage, so
     * changing one name changes all of them.
     */
    val closeGate: HostEpoch get() = hostEpoch
    val sessionSlot: CloseCoordinator get() = sessionTokens
    val openPaths: StorageLayout? get() = mediaSource
    val backupService: LibraryFacade get() = backupFacade
    var pendingStore: LibraryFacade?
        get() = settingsFacade
        set(value) { settingsFacade = value }
    val videoClipManager: VideoClips get() = videoClips
    @JvmField val videoPack: VideoPackState = videoPackState
    val mediaPackInstaller: MediaPackImporter get() = mediaPackImporter
    val restoreInProgress: AtomicBoolean get() = restoring
    var busy: Boolean
        get() = databaseBusy
        set(value) { databaseBusy = value }
    /**
     * pendingOpen, loadPending and libraryReady all read and write libraryOpening, so setting
     * libraryReady to true marks an open as running.
     */
    var pendingOpen: Boolean
        get() = libraryOpening
        set(value) { libraryOpening = value }
    var loadPending: Boolean
        get() = libraryOpening
        set(value) { libraryOpening = value }
    /**
     * historyState and libraryMessage both read and write openError.
     */
    var historyState: String?
        get() = openError
        set(value) { openError = value }
    var pendingHistoryPlan: RetentionPlan?
        get() = retentionPlan
        set(value) { retentionPlan = value }
    var historyDecided: Boolean
        get() = retentionDeclined
        set(value) { retentionDeclined = value }
    fun getPreferenceStore(): AppPrefs = appPrefs()
    /**
     * Both names return activeLibrary(), which is null while an open or mutation runs or the host
     * epoch is stale, unlike the session property, which returns library as it stands.
     */
    fun getActivePlaySession(): Library? = activeLibrary()
    fun currentLibrary(): Library? = activeLibrary()
    fun initializeLibrary(lib: Library) = attachLibrary(lib)
    val session: Library? get() = library
    // SessionTask's names (kind 0, a failed open): the settings facade that keeps the problem, the
    // loading flag the other failure paths clear as loadPending, and the open error text; and the
    // boot play result settlePlay leaves for boot_play_return.
    val statusHolder: LibraryFacade? get() = settingsFacade
    var libraryReady: Boolean
        get() = libraryOpening
        set(value) { libraryOpening = value }
    var libraryMessage: String?
        get() = openError
        set(value) { openError = value }
    var bootPlayResult: String
        get() = bootPlayReturn
        set(value) { bootPlayReturn = value }
    // The media stamp of the open library, which play results and load failures carry.
    fun currentSyncState(): Stamp = synchronized(stateLock) { PlatformStamps.buildStamp(library?.storage) }

    @UsedByGodot
    fun play(romId: String): String {
        return play(romId, false)
    }

    @UsedByGodot
    fun play(romId: String, resume: Boolean): String {
        return launchRom(romId, "", resume)
    }

    @UsedByGodot
    fun about_info(): String =
        synchronized(stateLock) {
            val facade = settingsFacade
            if (facade != null) facade.aboutInfo() else "{}"
        }

    @UsedByGodot
    fun accept_all_pending(): String {
        val (json, changed) =
            synchronized(stateLock) {
                val facade = settingsFacade
                if (facade != null) {
                    facade.acceptAllPending()
                } else {
                    Pair("{\"accepted\":0,\"skipped\":0}", false)
                }
            }
        if (changed) {
            refreshHostUi()
        }
        return json
    }

    @UsedByGodot
    fun accept_pending(pendingId: String): String {
        val (json, changed) =
            synchronized(stateLock) {
                val facade = settingsFacade
                if (facade != null) {
                    facade.acceptPending(pendingId)
                } else {
                    Pair("{\"ok\":false}", false)
                }
            }
        if (changed) {
            refreshHostUi()
        }
        return json
    }

    @UsedByGodot
    fun add_folder(path: String): String = folderSession.addFolder(path)

    @UsedByGodot
    fun app_update_status(): String = appUpdater().snapshot()

    @UsedByGodot
    fun apply_restore(idsJson: String, replaceIdsJson: String, preview: String): String {
        restoring.set(true)
        refresher.runCheck()
        val result =
            try {
                val applied = synchronized(stateLock) { backupFacade.applyRestore(idsJson, replaceIdsJson, preview) }
                refreshHostUi()
                applied
            } finally {
                restoring.set(false)
                refresher.runCheck()
            }
        return result
    }

    @UsedByGodot
    fun apply_update_debug_args(argsJson: String) {
        val context: Context = activity ?: return
        val debuggable = (context.applicationInfo.flags and 2) != 0
        val args = ArrayList<String>()
        try {
            val array = JSONArray(argsJson)
            for (i in 0 until array.length()) {
                args.add(array.optString(i))
            }
        } catch (e: Exception) {
            return
        }
        var endpoint: String? = null
        if (debuggable) {
            // Takes the first --updates= argument, trimmed; a missing or empty value leaves
            // endpoint null.
            val value = args.firstOrNull { it.startsWith("--updates=") }?.removePrefix("--updates=")?.trim() ?: ""
            if (value.isNotEmpty()) {
                val uri =
                    try {
                        URI(value)
                    } catch (e: Exception) {
                        null
                    }
                // Only a bare http(s) origin, optionally pointing at the update feed, is accepted.
                if (uri != null &&
                    (uri.scheme == "http" || uri.scheme == "https") &&
                    uri.rawUserInfo == null
                ) {
                    val rawQuery = uri.rawQuery
                    if (rawQuery.isNullOrEmpty() && uri.rawFragment == null) {
                        // A value with a user part, a query, a fragment, no host, or a path other
                        // than empty, "/" or /updates-v3.json is dropped, leaving endpoint null.
                        val host = uri.host
                        if (host != null && !host.isBlank()) {
                            val path = uri.path ?: ""
                            if (path.isEmpty() || path == "/" || path == "/updates-v3.json") {
                                val port = if (uri.port != -1) ":" + uri.port else ""
                                val hostText = if (uri.host.contains(':')) "[" + uri.host + "]" else uri.host
                                endpoint = uri.scheme + "://" + hostText + port
                            }
                        }
                    }
                }
            }
        }
        // The source is resolved twice: first with the current testChannel, then again after
        // reading the stored test_channel flag; the second result is the one kept.
        UpdateEndpoint.customOrigin = endpoint
        UpdateEndpoint.source =
            UpdateEndpoint.resolve(
                detectDeviceModel(),
                Locale.getDefault().language,
                endpoint,
                UpdateEndpoint.testChannel,
            )
        val testChannel = appPrefs().prefs.getBoolean("test_channel", false)
        UpdateEndpoint.testChannel = testChannel
        UpdateEndpoint.source =
            UpdateEndpoint.resolve(
                detectDeviceModel(),
                Locale.getDefault().language,
                UpdateEndpoint.customOrigin,
                testChannel,
            )
    }

    @UsedByGodot
    fun arm_scans() {
        folderSession.rescanPending = true
    }

    @UsedByGodot
    fun boot_permission_missing(): Boolean {
        val context: Context? = activity
        if (context != null) {
            context.getSharedPreferences("boot_launch", 0)
        }
        return false
    }

    @UsedByGodot
    fun boot_play_return(): String =
        synchronized(stateLock) {
            val pending = bootPlayReturn
            bootPlayReturn = "{}"
            pending
        }

    @UsedByGodot
    fun boot_snapshot(): String =
        synchronized(stateLock) {
            val session = folderSession
            val loading = libraryOpening || retentionPlan != null && !retentionDeclined
            val error = openError
            session.readyStatus(error ?: "", loading)
        }

    @UsedByGodot
    fun browse(path: String, mode: String): String {
        val host = activity ?: return "{\"ok\":false,\"path\":\"\",\"parent\":\"\",\"code\":\"not_ready\",\"entries\":[]}"
        val places = listStorageVolumes(host)
        val result: BrowseResult =
            run browse@{
                if (path.isBlank()) {
                    return@browse BrowseResult(
                        true,
                        "",
                        "",
                        places.map { place -> BrowseEntry(-1, place.name, place.path, "folder", place.mounted) },
                        "",
                    )
                }
                val file = File(path)
                val absolute = if (file.isAbsolute) file.path else file.absolutePath
                // Trailing separators are removed so comparisons with the roots match, for example
                // /storage/x/ becomes /storage/x.
                val normalized = absolute.trimEnd('/', '\\')
                val roots = places.map { place -> place.path }.filter { root -> !root.isBlank() }
                // A path under none of the registered volume roots is refused as outside, even if
                // it exists.
                if (roots.isEmpty() || roots.none { root -> PathRules.isChildPath(root, normalized) }) {
                    return@browse BrowseResult(false, normalized, "", emptyList(), "outside")
                }
                val place = places.firstOrNull { item -> !item.path.isBlank() && PathRules.isChildPath(item.path, normalized) }
                // A path on an unmounted volume, or one that is not a directory, is reported as
                // unreadable.
                if (place != null && !place.mounted) {
                    return@browse BrowseResult(false, normalized, "", emptyList(), "unreadable")
                }
                val folder = File(normalized)
                if (!folder.isDirectory) {
                    return@browse BrowseResult(false, normalized, "", emptyList(), "unreadable")
                }
                val files =
                    try {
                        folder.listFiles()
                    } catch (e: SecurityException) {
                        null
                    } ?: return@browse BrowseResult(false, normalized, "", emptyList(), "failed")
                val entries = ArrayList<BrowseEntry>()
                for (child in files) {
                    val entry =
                        if (child.isDirectory) {
                            BrowseEntry(-1, child.name, child.absolutePath, "folder", true)
                        } else if (child.isFile) {
                            val zip = child.name.endsWith(".zip", true)
                            if (mode == "file") {
                                BrowseEntry(0, child.name, child.absolutePath, if (zip) "zip" else "file", true)
                            } else if (mode == "folder_or_zip" && zip) {
                                BrowseEntry(0, child.name, child.absolutePath, "zip", true)
                            } else {
                                null
                            }
                        } else {
                            null
                        }
                    if (entry != null) {
                        entries.add(entry)
                    }
                }
                // Sorted by the StaticCall(17) key, with ties broken by the StaticCall(18) key.
                val sorted = entries.sortedWith(compareBy(StaticCall(17) as (BrowseEntry) -> Comparable<*>?, StaticCall(18) as (BrowseEntry) -> Comparable<*>?))
                var parent = ""
                // A registered root has no parent to step up to.
                if (roots.none { root -> PathRules.isSamePath(root, folder.absolutePath) }) {
                    val parentFile = folder.parentFile
                    if (parentFile != null) {
                        val parentPath = parentFile.absolutePath
                        if (roots.any { root -> PathRules.isChildPath(root, parentPath) }) {
                            parent = parentPath
                        }
                    }
                }
                BrowseResult(true, normalized, parent, sorted, "")
            }
        val entriesJson = result.entries.joinToString(",", transform = StaticCall(11) as (BrowseEntry) -> CharSequence)
        // Built by hand; path, parent and code pass through quoteJson, and ok is written as true
        // or false.
        return "{\"ok\":" + result.ok +
            ",\"path\":" + quoteJson(result.path) +
            ",\"parent\":" + quoteJson(result.parent) +
            ",\"code\":" + quoteJson(result.code) +
            ",\"entries\":[" + entriesJson + "]}"
    }

    @UsedByGodot
    fun browse_counts(pathsJson: String): String {
        val counts =
            splitCartridgeIds(pathsJson).map { rawPath ->
                val folder = File(rawPath)
                var count = 0
                if (folder.isDirectory) {
                    val children =
                        try {
                            folder.listFiles()
                        } catch (e: SecurityException) {
                            null
                        }
                    if (children != null) {
                        var roms = 0
                        for (child in children) {
                            if (child.isFile && RomExtensions.hasSupportedExtension(child.name)) {
                                roms++
                            }
                        }
                        count = roms
                    }
                }
                count
            }
        return counts.joinToString(",", "[", "]")
    }

    @UsedByGodot
    fun cancel_app_update(): String {
        val updater = appUpdater()
        val task = synchronized(updater.lock) { updater.task }
        if (task != null && task.cancel()) {
            updater.listener.invoke(updater.snapshot())
        }
        return updater.snapshot()
    }

    @UsedByGodot
    fun cancel_export() {
        synchronized(stateLock) {
            val transfers = backupFacade.activeExport()
            if (transfers != null) {
                val gate = transfers.gate
                synchronized(gate) {
                    transfers.cancel()
                }
            }
        }
        refresher.runCheck()
    }

    @UsedByGodot
    fun cancel_media_pack_import() {
        mediaPackImporter.cancelled.set(true)
    }

    @UsedByGodot
    fun cancel_scan(): String = folderSession.handleCommand("", "cancel", "")

    @UsedByGodot
    fun cancel_video_pack_import(): Boolean {
        val pack = videoPackState.current
        var cancelled = false
        if (pack != null) {
            synchronized(pack.lock) {
                if (pack.operation == "import") {
                    val progress = pack.pendingOp
                    if (progress != null && progress.phase != ImportPhase.COMMITTING) {
                        cancelled = true
                        pack.cancelled = true
                    }
                }
            }
        }
        return cancelled
    }

    @UsedByGodot
    fun cartridge(cartridgeId: String): String {
        val json = withShelf(KeyedCall(cartridgeId, 6)) as String?
        return json ?: "{}"
    }

    @UsedByGodot
    fun cartridge_block(cartridgeId: String): String {
        val session = folderSession
        val json: String
        if (!Environment.isExternalStorageManager()) {
            json = "{\"reason\":\"permission\",\"folder_id\":\"\"}"
        } else {
            val lib = session.host.plugin.library
            if (lib == null) {
                json = "{\"reason\":\"absent\",\"folder_id\":\"\"}"
            } else {
                val romId = cartridgeId.toLongOrNull()
                if (romId != null) {
                    val folderId =
                        synchronized(session.lock) {
                            val ref = lib.storage.roms.foldersForRom(romId).firstOrNull()
                            ref?.folderId ?: ""
                        }
                    json = "{\"reason\":\"absent\",\"folder_id\":\"" + folderId + "\"}"
                } else {
                    json = "{\"reason\":\"absent\",\"folder_id\":\"\"}"
                }
            }
        }
        return json
    }

    @UsedByGodot
    fun cartridges(): String {
        openLibrary(null)
        return synchronized(stateLock) {
            val lib = library
            if (lib == null) emptyList<Cartridge>().buildCartridgesJson() else lib.cartridges.list().buildCartridgesJson()
        }
    }

    @UsedByGodot
    fun check_app_update(): String = synchronized(updateGate) { appUpdater().startCheck() }

    @UsedByGodot
    fun clean_unlocated(unlocatedId: String, removeFiles: Boolean) {
        synchronized(stateLock) {
            backupFacade.cleanUnlocated(unlocatedId, removeFiles)
        }
        refreshHostUi()
    }

    @UsedByGodot
    fun clear_displaced(databaseId: String) {
        synchronized(stateLock) {
            backupFacade.clearDisplaced(databaseId)
        }
    }

    @UsedByGodot
    fun clear_overrides(key: String): Int =
        synchronized(stateLock) {
            val facade = settingsFacade
            var removed = 0
            if (facade != null) {
                val database = (facade.settings as SettingsService).database
                if (database != null) {
                    val normalized = EmulatorSettings.displayNameOf(key)
                    if (normalized != null) {
                        val overrides = database.overrides
                        removed = overrides.count(normalized).toInt()
                        if (removed > 0) {
                            overrides.sql.delete("setting_override", "setting_key = ?", arrayOf(normalized))
                        }
                    }
                }
            }
            if (removed > 0 && LiveSettings.keys.contains(EmulatorSettings.displayNameOf(key))) {
                library?.syncSession?.settingsChanged()
            }
            removed
        }

    @UsedByGodot
    fun consume_updated_version(): String {
        val host = activity
        val versionName: String?
        if (host != null) {
            val intent = host.intent
            if (intent.getBooleanExtra("com.rallezo.updated", false)) {
                intent.removeExtra("com.rallezo.updated")
                versionName = host.packageManager.getPackageInfo(host.packageName, 0).versionName ?: ""
            } else {
                versionName = ""
            }
        } else {
            versionName = null
        }
        return versionName ?: ""
    }

    @UsedByGodot
    fun content_pack_status(): String {
        val statuses = contentUpdates.collectStates()
        val json = JSONObject()
        for (kind in (ContentKinds.allCategories as List<String>)) {
            val status = statuses[kind] ?: PackMissing
            json.put(kind, packStateJson(status))
        }
        return json.toString()
    }

    @UsedByGodot
    fun content_update_apply(kind: String): String = synchronized(updateGate) { contentUpdates.startDownload(kind) }

    @UsedByGodot
    fun content_update_cancel(kind: String): String {
        val updates = contentUpdates
        val task = synchronized(updates.lock) { updates.tasksByKind[kind] as DownloadTask? }
        if (task != null && task.cancel()) {
            updates.statusCallback.invoke(updates.statusJson())
        }
        return updates.statusJson()
    }

    @UsedByGodot
    fun content_update_debug_reinstall(kinds: String) {
        val context: Context? = activity
        val flags = context?.applicationInfo?.flags ?: 0
        val debuggable = (flags and 2) != 0
        val requested =
            kinds.split(',')
                .map { kind -> kind.trim() }
                .filter { kind -> setOf("catalog", "media", "cheats").contains(kind) }
                .toSet()
        val forced: Collection<String>
        if (debuggable) {
            val known = (ContentKinds.allCategories as List<String>).toSet()
            val kept = requested.toMutableSet()
            kept.retainAll(known)
            forced = kept
        } else {
            forced = emptySet()
        }
        ContentDebug.cache = forced as Set<String>
    }

    @UsedByGodot
    fun content_update_plan(): String = synchronized(updateGate) { contentUpdates.refreshStatus() }

    @UsedByGodot
    fun content_update_status(): String = contentUpdates.statusJson()

    @UsedByGodot
    fun continue_app_update(): String = synchronized(updateGate) { appUpdater().startDownload() }

    @UsedByGodot
    fun continue_last(): String {
        val json = withShelf(StaticCall(2)) as String?
        return json ?: "{}"
    }

    @UsedByGodot
    fun controller_axes(name: String): String {
        val devices = InputDevice.getDeviceIds().asIterable().mapNotNull { id -> InputDevice.getDevice(id) }
        val device =
            devices.firstOrNull { candidate ->
                candidate.name == name && candidate.supportsSource(InputDevice.SOURCE_JOYSTICK)
            } ?: return "{}"
        val axes =
            device.motionRanges
                .filter { range ->
                    range.isFromSource(InputDevice.SOURCE_JOYSTICK) || range.isFromSource(InputDevice.SOURCE_GAMEPAD)
                }.map { range -> range.axis }
                .distinct()
                .filter { axis -> axis != MotionEvent.AXIS_HAT_X && axis != MotionEvent.AXIS_HAT_Y }
                .sorted()
        val mapping = LinkedHashMap<String, Any?>()
        // Each name is given the available axes plus one or two candidate axis codes, for example
        // rightx with AXIS_Z and then AXIS_RX; the mapping keeps insertion order.
        BridgeFormat.putAxis(mapping, axes, "leftx", MotionEvent.AXIS_X)
        BridgeFormat.putAxis(mapping, axes, "lefty", MotionEvent.AXIS_Y)
        BridgeFormat.putAxis(mapping, axes, "rightx", MotionEvent.AXIS_Z, MotionEvent.AXIS_RX)
        BridgeFormat.putAxis(mapping, axes, "righty", MotionEvent.AXIS_RZ, MotionEvent.AXIS_RY)
        BridgeFormat.putAxis(mapping, axes, "lefttrigger", MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_BRAKE)
        BridgeFormat.putAxis(mapping, axes, "righttrigger", MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_GAS)
        return JSONObject(mapping).toString()
    }

    @UsedByGodot
    fun copy_progress(cartridgeId: String, sourceRomFileId: String, preview: String): String =
        runSaveOperation(SaveOperation(this, cartridgeId, sourceRomFileId, preview, 1))

    @UsedByGodot
    fun correct_pending(pendingId: String, patchJson: String): String {
        val (json, changed) =
            synchronized(stateLock) {
                val facade = settingsFacade
                if (facade != null) {
                    facade.correctPending(pendingId, patchJson)
                } else {
                    Pair("{}", false)
                }
            }
        if (changed) {
            refreshHostUi()
        }
        return json
    }

    /**
     * Does nothing unless lib is still the attached library, so a stale call after a reopen or
     * mutation has no effect. If the video storage cannot be opened, the session is cleared,
     * problem becomes read and the state JSON is written out.
     */
    fun bindVideoPack(lib: Library) {
        synchronized(stateLock) {
            if (library === lib) {
                val host = activity
                if (host != null) {
                    try {
                        videoPackState.updateSession(lib.getVideoStorage(host))
                    } catch (e: LibraryUnavailableException) {
                        val state = videoPackState
                        state.updateSession(null)
                        state.problem = "read"
                        state.writeThread.invoke(state.currentStateJson())
                    }
                }
            }
        }
    }

    @UsedByGodot
    fun database_rebuild(): String = schemaMigrationMutation(StaticCall(0))

    @UsedByGodot
    fun database_restore(backupId: String): String = schemaMigrationMutation(KeyedCall(backupId, 8))

    @UsedByGodot
    fun database_retry(): String {
        synchronized(stateLock) {
            if (retentionPlan != null) {
                retentionDeclined = false
                return PENDING_STATUS
            }
        }
        if (folderSession.problemJson() != null) {
            folderSession.startRematch()
            return PENDING_STATUS
        }
        if (settingsFacade == null) {
            openLibrary(null)
            return database_status()
        }
        return schemaMigrationMutation(StaticCall(1))
    }

    @UsedByGodot
    fun database_status(): String =
        synchronized(stateLock) {
            if (databaseBusy) {
                PENDING_STATUS
            } else {
                var status = folderSession.problemJson()
                if (status == null) {
                    val facade = settingsFacade
                    status = facade?.databaseStatus()
                    if (status == null) {
                        val session = folderSession
                        val loading = libraryOpening
                        val error = openError
                        status = session.databaseStatus(error ?: "", loading)
                    }
                }
                status
            }
        }

    @UsedByGodot
    fun detail_accept_identification(cartridgeId: String) {
        if (withDetails(KeyedCall(cartridgeId, 12)) == true) {
            refreshHostUi()
        }
    }

    @UsedByGodot
    fun detail_clear_keymap_override(cartridgeId: String) {
        withDetails(KeyedCall(cartridgeId, 1))
    }

    @UsedByGodot
    fun detail_clear_setting_override(cartridgeId: String, key: String) {
        synchronized(stateLock) {
            val lib = library
            if (lib != null) {
                if (lib.romLibrary.clearSetting(cartridgeId, key)) {
                    lib.syncSession?.settingsChanged()
                }
            }
        }
    }

    @UsedByGodot
    fun detail_keymap(cartridgeId: String): String {
        val json = withDetails(KeyedCall(cartridgeId, 10)) as String?
        return json ?: "{\"follow\":true,\"bindings\":{}}"
    }

    @UsedByGodot
    fun detail_language_choices(): String {
        val json = withDetails(StaticCall(6)) as String?
        return json ?: "[]"
    }

    @UsedByGodot
    fun detail_media_sets(gameId: String): String {
        val id = gameId.removePrefix("game:").toLongOrNull()
        var json = "[]"
        if (id != null) {
            val sets = withShelf(GameIdCall(0, id)) as String?
            if (sets != null) {
                json = sets
            }
        }
        return json
    }

    @UsedByGodot
    fun detail_official_versions(cartridgeId: String): String {
        val json = withDetails(KeyedCall(cartridgeId, 7)) as String?
        return json ?: "[]"
    }

    @UsedByGodot
    fun detail_preview_media(gameId: String, versionId: String): String {
        val id = gameId.removePrefix("game:").toLongOrNull()
        var json = "{}"
        if (id != null) {
            val media = withShelf(GameVersionCall(id, versionId, 0)) as String?
            if (media != null) {
                json = media
            }
        }
        return json
    }

    @UsedByGodot
    fun detail_reassign_game(cartridgeId: String, gameId: String): String {
        val result = withDetails(PairCall(2, cartridgeId, gameId)) as ReassignResult? ?: return ""
        if (result.changed) {
            refreshHostUi()
        }
        return result.json
    }

    @UsedByGodot
    fun detail_reset_keymap_default(cartridgeId: String) {
        withDetails(KeyedCall(cartridgeId, 4))
    }

    @UsedByGodot
    fun detail_restore_identification(cartridgeId: String) {
        if (withDetails(KeyedCall(cartridgeId, 0)) == true) {
            refreshHostUi()
        }
    }

    @UsedByGodot
    fun detail_resume(cartridgeId: String): String {
        val json = withDetails(KeyedCall(cartridgeId, 11)) as String?
        return json
            ?: "{\"present\":false,\"readable\":true,\"written_at\":0,\"shot_path\":\"\",\"play_time_ms\":0,\"unsettled\":false}"
    }

    @UsedByGodot
    fun detail_rom_files(cartridgeId: String): String {
        val json = withDetails(KeyedCall(cartridgeId, 2)) as String?
        return json ?: "[]"
    }

    @UsedByGodot
    fun detail_search_games(query: String, locale: String): String {
        val json = withDetails(PairCall(0, query, locale)) as String?
        return json ?: "[]"
    }

    @UsedByGodot
    fun detail_set_base_version(cartridgeId: String, versionId: String) {
        if (withDetails(PairCall(4, cartridgeId, versionId)) == true) {
            refreshHostUi()
        }
    }

    @UsedByGodot
    fun detail_set_keymap_binding(cartridgeId: String, chord: String, action: String) {
        withDetails(TripleCall(cartridgeId, chord, action, 0))
    }

    @UsedByGodot
    fun detail_set_kind(cartridgeId: String, kind: String) {
        if (withDetails(PairCall(3, cartridgeId, kind)) == true) {
            refreshHostUi()
        }
    }

    @UsedByGodot
    fun detail_set_languages(cartridgeId: String, languagesJson: String) {
        if (withDetails(PairCall(5, cartridgeId, languagesJson)) == true) {
            refreshHostUi()
        }
    }

    @UsedByGodot
    fun detail_set_setting_override(cartridgeId: String, key: String, value: String) {
        synchronized(stateLock) {
            val lib = library
            if (lib != null) {
                if (lib.romLibrary.setSetting(cartridgeId, key, value)) {
                    lib.syncSession?.settingsChanged()
                }
            }
        }
    }

    @UsedByGodot
    fun detail_setting_items(cartridgeId: String): String {
        val json = withDetails(KeyedCall(cartridgeId, 9)) as String?
        return json ?: "[]"
    }

    @UsedByGodot
    fun device_battery(): String {
        val state = batteryMonitor.state
        return JSONObject().put("level", state.level).put("charging", state.charging).toString()
    }

    @UsedByGodot
    fun device_properties(): String {
        val properties = DeviceProperties.INSTANCE
        val reader =
            BoundFunction(
                1,
                properties,
                DeviceProperties::class.java,
                "readProperty",
                "readProperty(Ljava/lang/String;)Ljava/lang/String;",
                0,
                1,
            )
        val serial =
            BoundGetter(0, properties, DeviceProperties::class.java, "serialFromBuild", "serialFromBuild()Ljava/lang/String;", 0, 8)
        val values =
            (DeviceProperties.DEVICE_PROPERTY_KEYS as List<String>).associateWith { key ->
                var value = ""
                try {
                    value = (reader.invoke(key) as String).trim()
                } catch (e: Exception) {
                }
                // Newer Android hides ro.serialno; fall back to the build serial when allowed.
                if (key == "ro.serialno" && (value.isEmpty() || value == "unknown")) {
                    value =
                        try {
                            val buildSerial = (serial.invoke() as String).trim()
                            if (buildSerial.isEmpty() || buildSerial == "unknown") "" else buildSerial
                        } catch (e: SecurityException) {
                            ""
                        }
                }
                value
            }
        return JSONObject(values).toString()
    }

    @UsedByGodot
    fun device_supported(): Boolean {
        val context: Context? = activity
        return context != null &&
            ((context.applicationInfo.flags and 2) != 0 || detectDeviceModel() != null)
    }

    @UsedByGodot
    fun diagnostic_flags(): String {
        val packageName = activity?.packageName ?: "com.rallezo.app"
        val flags = activity?.intent?.getStringExtra("pm_diagnostic")
        return if (packageName == "com.rallezo.app" || flags == null) "" else flags
    }

    @UsedByGodot
    fun displaced_databases(): String = synchronized(stateLock) { backupFacade.displacedDatabases() }

    @UsedByGodot
    fun download_app_update(): String = synchronized(updateGate) { appUpdater().startDownload() }

    @UsedByGodot
    fun download_tasks_status(): String {
        val tasks = JSONArray()
        val updater = appUpdater()
        val current =
            synchronized(updater.lock) {
                val task = updater.task
                if (task != null) task.toJson() else null
            }
        if (current != null) {
            tasks.put(current)
        }
        val content = contentUpdates.tasksJson()
        for (i in 0 until content.length()) {
            tasks.put(content.getJSONObject(i))
        }
        return tasks.toString()
    }

    // Stops the scan and rematch threads and closes the library once they are gone.
    fun closeLibrary(lib: Library?) {
        // The first call marks the clip manager closed and returns early from this block on any
        // later call. releaseAfter holds Long.MAX_VALUE while the clip store's revision is read
        // outside the lock, then becomes that revision, or Long.MIN_VALUE with no clip session.
        run clips@{
            if (lib != null) {
                val clips = videoClips
                val source =
                    synchronized(clips.lock) {
                        if (clips.closed) {
                            return@clips
                        }
                        clips.closed = true
                        clips.releaseAfter = Long.MAX_VALUE
                        clips.session
                    }
                val revision =
                    if (source != null) {
                        val pack = source.store
                        val snapshot = synchronized(pack.lock) { pack.snapshot() }
                        snapshot.revision
                    } else {
                        Long.MIN_VALUE
                    }
                synchronized(clips.lock) {
                    clips.releaseAfter = revision
                }
            }
        }
        val scanThread = folderSession.cancelScanThread()
        // Waits up to 2000 ms for the scan thread unless the caller is that thread, since a thread
        // joining itself would wait forever; a timeout is only logged.
        if (scanThread != null && scanThread !== Thread.currentThread()) {
            scanThread.join(2000L)
            if (scanThread.isAlive) {
                Log.w("FolderSession", "scan shutdown timeout")
            }
        }
        // Asked again to learn whether a scan thread is still present after the wait.
        val remainingScan = folderSession.cancelScanThread()
        val session = folderSession
        val rematchThread = synchronized(session.lock) { session.rematchThread }
        // Without a library to close, nothing is queued when both threads are finished or already
        // gone, or when a close is already queued; && binds tighter than ||, so a set closeFuture
        // alone is enough.
        if (lib == null &&
            (
                (remainingScan == null || !remainingScan.isAlive) &&
                    (rematchThread == null || !rematchThread.isAlive) ||
                    closeFuture != null
            )
        ) {
            return
        }
        // The new future is joined with any close already pending on the barrier, so the barrier's
        // future completes only after the earlier close and this one.
        val future = CompletableFuture<Any?>()
        closeFuture = future
        val barrier = sessionTokens.closes
        val pending = barrier.pendingClose as CompletableFuture<*>?
        val combined: CompletableFuture<*> = if (pending == null) future else CompletableFuture.allOf(pending, future)
        barrier.pendingClose = combined
        // CloseAfterScan receives the leftover threads, the library and the future on its own
        // daemon thread, so the caller is not blocked and the thread does not keep the process
        // alive.
        val closer = Thread(CloseAfterScan(remainingScan, rematchThread, lib, future, 0), "host-close-after-scan")
        closer.isDaemon = true
        closer.start()
    }

    @UsedByGodot
    fun emulator_globals(): String =
        synchronized(stateLock) {
            val facade = settingsFacade
            if (facade != null) {
                val settings = facade.settings as SettingsService
                val overrides = settings.database?.overrides?.all()
                JSONObject(EmulatorSettings.buildOptionMap(overrides ?: emptyMap())).toString()
            } else {
                JSONObject(EmulatorSettings.buildOptionMap(emptyMap())).toString()
            }
        }

    @UsedByGodot
    fun export_preview(): String = synchronized(stateLock) { backupFacade.exportPreview() }

    @UsedByGodot
    fun export_save(cartridgeId: String): String = synchronized(stateLock) { backupFacade.exportSave(cartridgeId) }

    @UsedByGodot
    fun export_tick(): String {
        val statusRefresher = refresher
        val json =
            try {
                synchronized(stateLock) { backupFacade.exportTick() }
            } finally {
                statusRefresher.runCheck()
            }
        return json
    }

    fun libraryReadiness(): LibraryReadiness =
        synchronized(stateLock) {
            val lib = library
            LibraryProbe.probe(if (lib != null) lib.storage else null)
        }

    @UsedByGodot
    fun folders(): String {
        val session = folderSession
        val lib = session.host.plugin.library
        return if (lib == null) {
            "{\"folders\":[]}"
        } else {
            val flagged = synchronized(session.lock) { lib.getScanErrorIds() }
            val entries = synchronized(session.lock) { lib.storage.roms.folders() }
            "{\"folders\":[" + entries.joinToString(",", transform = TripleCall(session, flagged, lib, 1) as (app.library.RomFolderRow) -> CharSequence) + "]}"
        }
    }

    fun openLibrary(plan: RetentionPlan?) {
        // Returns at once without an activity. Under stateLock it refuses when the epoch is stale,
        // a library is attached, an open is running, or a retention plan waits and no plan was
        // passed. libraryOpening is set before the task is queued, so a second caller returns
        // early; the task receives the epoch it started under and the application context instead
        // of the activity.
        val context: Context = activity ?: return
        val epoch =
            synchronized(stateLock) {
                val currentEpoch = synchronized(hostEpoch.lock) { hostEpoch.generation }
                if (!hostEpoch.isCurrent(currentEpoch) ||
                    library != null ||
                    libraryOpening ||
                    retentionPlan != null && plan == null
                ) {
                    return
                }
                libraryOpening = true
                currentEpoch
            }
        val applicationContext = context.applicationContext
        libraryExecutor.execute(LibraryOpenTask(this, epoch, applicationContext, plan))
    }

    /**
     * The name the plugin registers under in Godot.
     */
    override fun getPluginName(): String = "Bridge"

    /**
     * Every name passed to emitSignal must be declared here with its argument types;
     * favorite_changed carries a string and a boxed Boolean, media_pack_progress an Int and two
     * Longs.
     */
    override fun getPluginSignals(): Set<SignalInfo> =
        setOf(
            SignalInfo("video_changed"),
            SignalInfo("cartridges_changed"),
            SignalInfo("notice", String::class.java),
            SignalInfo("folders_changed"),
            SignalInfo("scan_changed"),
            SignalInfo("permission_changed"),
            SignalInfo("rematch_done"),
            SignalInfo("library_changed"),
            SignalInfo("library_media_changed", String::class.java),
            SignalInfo("favorite_changed", String::class.java, Boolean::class.javaObjectType),
            SignalInfo(
                "media_pack_progress",
                Int::class.javaObjectType,
                Long::class.javaObjectType,
                Long::class.javaObjectType,
            ),
            SignalInfo("media_pack_finished", String::class.java),
            SignalInfo("video_pack_changed", String::class.java),
            SignalInfo("content_update_finished", String::class.java),
            SignalInfo("content_update_changed", String::class.java),
            SignalInfo("play_finished", String::class.java),
            SignalInfo("database_changed"),
            SignalInfo("lan_sync_changed", String::class.java),
            SignalInfo("app_update_changed", String::class.java),
            SignalInfo("battery_changed"),
            SignalInfo("boot_launch_changed"),
        )

    fun appPrefs(): AppPrefs = appPrefsHolder.value as AppPrefs

    @UsedByGodot
    fun halls(entrance: String, locale: String): String {
        val json = withShelf(PairCall(1, entrance, locale)) as String?
        return json ?: "[]"
    }

    // Answers a history-retention prompt identified by the SHA-256 of the plan it was shown for.
    @UsedByGodot
    fun history_retention_answer(digest: String, keep: Boolean) {
        // Three places are searched for the plan whose SHA-256 matches: the plan holding up the
        // open, then the saves' pending plans, then the storage registry. Keeping the open plan
        // clears it and reopens with it after the lock is released; declining sets declined and
        // openError, and reopens nothing.
        var plan: RetentionPlan?
        synchronized(stateLock) {
            plan = retentionPlan
            run reopen@{
                run settled@{
                    val pending = plan
                    if (pending != null) {
                        val bytes = pending.toString().toByteArray(Charsets.UTF_8)
                        val hash = MessageDigest.getInstance("SHA-256").digest(bytes)
                        // Each byte is rendered by HexByte(1) and joined, and the text compared
                        // with the digest the scene was given.
                        if (hash.joinToString("", transform = HexByte(1)) == digest) {
                            if (keep) {
                                retentionPlan = null
                                retentionDeclined = false
                                return@reopen
                            }
                            retentionDeclined = true
                            openError = "history_cancelled"
                            return@settled
                        }
                    }
                    // return here leaves the whole function, skipping the host-thread post, when
                    // no library is attached or no plan matches.
                    val lib = library ?: return
                    val transfers = lib.saves
                    val entry =
                        transfers.pendingPlans.toMap().entries.firstOrNull { candidate ->
                            val value = candidate.value
                            val bytes = value.toString().toByteArray(Charsets.UTF_8)
                            val hash = MessageDigest.getInstance("SHA-256").digest(bytes)
                            hash.joinToString("", transform = HexByte(1)) == digest
                        }
                    if (entry != null) {
                        transfers.answer(entry.key, entry.value, keep)
                    } else {
                        val current = library ?: return
                        val registry = current.storage.pendingPlans
                        val plans = synchronized(registry) { (registry.plans as LinkedHashMap<String, RetentionPlan>).toMap() }
                        val match =
                            plans.entries.firstOrNull { candidate ->
                                val value = candidate.value
                                val bytes = value.toString().toByteArray(Charsets.UTF_8)
                                val hash = MessageDigest.getInstance("SHA-256").digest(bytes)
                                hash.joinToString("", transform = HexByte(1)) == digest
                            } ?: return
                        // A further task is queued on the library executor only when the plan was
                        // kept and answerRetention reports success.
                        if (current.answerRetention(match.key, match.value, keep) && keep) {
                            libraryExecutor.execute(PluginTask(this, current, match, 2))
                        }
                    }
                }
                // Reached for a declined open plan and for answers to library plans; it stops
                // openLibrary from running below.
                plan = null
            }
        }
        val reopened = plan
        if (reopened != null) {
            openLibrary(reopened)
        }
        // Posts PluginRunnable(this, 2) to the host thread after every answer that was not cut
        // short above.
        runOnHostThread(PluginRunnable(this, 2))
    }

    @UsedByGodot
    fun history_retention_pending(): String {
        synchronized(stateLock) {
            val declined = retentionDeclined
            var version: String? = null
            if (!declined) {
                val pending = retentionPlan
                if (pending != null) {
                    return BridgeFormat.retentionJson(pending, null, StaticCall(13), StaticCall(14))
                }
            }
            val lib = library
            var plan: RetentionPlan? =
                if (lib != null) lib.saves.pendingPlans.toMap().toSortedMap().values.firstOrNull() else null
            if (plan == null) {
                val current = library
                if (current != null) {
                    val registry = current.storage.pendingPlans
                    val plans = synchronized(registry) { (registry.plans as LinkedHashMap<String, RetentionPlan>).toMap() }
                    plan = plans.toSortedMap().values.firstOrNull()
                } else {
                    plan = null
                }
                if (plan == null) {
                    return "{}"
                }
            }
            val current = library
            if (current != null) {
                val metadata = current.storage.metadata
                if (metadata != null) {
                    version = metadata.info().version
                }
            }
            return BridgeFormat.retentionJson(plan, version, LibraryCall(current, 0), LibraryCall(current, 1))
        }
    }

    fun appUpdater(): AppUpdater = appUpdaterHolder.value as AppUpdater

    @UsedByGodot
    fun import_media_pack(path: String): String {
        val lastPercent = longArrayOf(-1L)
        val lastBytes = longArrayOf(0L)
        val importer = mediaPackImporter
        val progress = MediaPackProgress(lastPercent, lastBytes, this)
        val finished = ActionDispatcher(this, 1)
        val pack = importer.pack
        val json: String
        if (pack == null) {
            json = "{\"ok\":false,\"reason\":" + quoteJson("host") + "}"
        } else if (!importer.importing.compareAndSet(false, true)) {
            json = "{\"ok\":false,\"reason\":" + quoteJson("importing") + "}"
        } else {
            importer.cancelled.set(false)
            importer.onChange.invoke()
            try {
                Thread(MediaPackImport(pack, path, progress, finished, importer, 1)).start()
                json = "{\"started\":true}"
            } catch (e: Exception) {
                importer.importing.set(false)
                importer.onChange.invoke()
                throw e
            }
        }
        return json
    }

    @UsedByGodot
    fun import_preview(cartridgeId: String, path: String): String =
        synchronized(stateLock) { backupFacade.importPreview(cartridgeId, path) }

    @UsedByGodot
    fun import_save(cartridgeId: String, path: String, preview: String): String =
        runSaveOperation(SaveOperation(this, cartridgeId, path, preview, 3))

    @UsedByGodot
    fun import_video_pack(path: String): String {
        val state = videoPackState
        val pack = state.current
        return VideoPackState.futureToJson(if (pack != null) pack.startTask("import", Binder(pack, 15, path)) else null)
    }

    @UsedByGodot
    fun inspect_restore(idsJson: String, replaceIdsJson: String, previousPreview: String): String =
        synchronized(stateLock) { backupFacade.inspectRestore(idsJson, replaceIdsJson, previousPreview) }

    @UsedByGodot
    fun install_app_update(): String = synchronized(updateGate) { appUpdater().install() }

    /**
     * Connects a freshly opened session to the rest of the plugin. The media root, scanner
     * callback and media pack are set up before library is published, and bindVideoPack runs
     * after, because it only acts when library is this session.
     */
    fun attachLibrary(lib: Library) {
        val layout = mediaSource
        var sync: CloudSync? = null
        val mediaRoot = if (layout != null) layout.documents else null
        val mediaPack = if (mediaRoot != null) MediaPack(mediaRoot, "media") else null
        if (mediaPack != null) {
            mediaPack.currentStatus()
        }
        if (mediaRoot != null) {
            val session = folderSession
            session.mediaRoot = mediaRoot
            // The scanner reports folder changes to the folder session only when a media root
            // exists.
            lib.scanner.folderListener = FolderCallback(session, 1)
        }
        if (mediaPack != null) {
            lib.shelf.mediaPack = mediaPack
        }
        library = lib
        bindVideoPack(lib)
        val host = activity
        if (host != null) {
            val clips = videoClips
            // The clip source is created only when the app's external files directory is
            // available; otherwise the clip session is set to null.
            val source = if (host.getExternalFilesDir(null) != null) ClipSource(lib.getVideoStorage(host)) else null
            clips.setSession(source)
        }
        val context: Context? = activity
        val flags = context?.applicationInfo?.flags ?: 0
        // Debuggable builds (application flag 2) register this plugin with DebugHooks;
        // onMainDestroy removes it again.
        if ((flags and 2) != 0) {
            DebugHooks.plugin = this
        }
        shelf = lib.shelf
        mediaPackImporter.pack = mediaPack
        val facade = settingsFacade
        if (facade != null) {
            val settings = facade.settings as SettingsService
            // The settings library now reads from this database, and its stored problem is
            // cleared.
            settings.database = lib.storage
            settings.cache = null
        }
        val coordinator = sessionTokens
        // Each attach adds one to the coordinator's generation and gives it a new owner ticket, so
        // tickets from an earlier session no longer match.
        synchronized(coordinator.lock) {
            coordinator.generation += 1L
            val ticket = coordinator.generation
            coordinator.currentOwner = CloseTicket(ticket)
        }
        val results = playResults
        val sink =
            BoundFunction(
                1,
                this,
                BridgePlugin::class.java,
                "settlePlayResult",
                "settlePlayResult(Lcom/rallezo/bridge/PlayResults\$Result;)V",
                0,
                0,
            )
        // The sink is installed before the queue is drained, and sink.invoke settles each queued
        // result through settlePlayResult in arrival order.
        results.second = sink
        // Play results that arrived before the library was ready are settled now.
        while (true) {
            val queue = results.first as ArrayDeque<Any?>
            if (queue.isEmpty()) {
                break
            }
            sink.invoke(queue.removeFirst())
        }
        // The open is finished and any earlier error is cleared only after the session is fully
        // wired.
        libraryOpening = false
        openError = null
        val syncHost = activity
        if (syncHost != null) {
            val gate = stateLock
            val onChange = LibraryHook(this, lib, 0) as () -> Boolean
            val notifier = PluginSupplier(this, 10)
            val onConflict = LibraryHook(this, lib, 1)
            val transfers = lib.saves
            transfers.notifier = notifier
            transfers.launcher = ActivityCall(syncHost, 1)
            // Cloud sync is built only when the sync_webdav_enabled resource is true and the
            // session has none yet, so a repeated attach reuses the existing one.
            if (syncHost.resources.getBoolean(com.rallezo.app.R.bool.sync_webdav_enabled)) {
                sync = lib.syncSession
                if (sync == null) {
                    val applicationContext = syncHost.applicationContext
                    val executor =
                        ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, LinkedBlockingQueue<Runnable>(), NamedThreadFactory(12))
                    executor.allowCoreThreadTimeOut(true)
                    val database = lib.storage
                    val rootDir = lib.rootDir
                    val credentials: SharedPreferences = applicationContext.getSharedPreferences("", 0)
                    val store = Persistence(credentials)
                    val syncPrefs: SharedPreferences = applicationContext.getSharedPreferences("", 0)
                    sync =
                        CloudSync(
                            database,
                            rootDir,
                            gate,
                            onChange,
                            notifier,
                            store,
                            syncPrefs,
                            executor,
                            IndexedTask(12, executor),
                            onConflict,
                        )
                    lib.syncSession = sync
                    val events = lib.events
                    val previous = events.listener as Function1<*, *>?
                    events.listener = Binder(previous, 10, sync)
                }
            }
            if (sync != null) {
                // Sync starts active only if the activity is resumed; onMainResume and onMainPause
                // change it later.
                sync.setActive(resumed)
            }
        }
        val publishHost = activity
        if (publishHost != null) {
            PairedRunnable(null, 18, publishHost).run() // publishSaves: the saved recheck; a failure is only logged
        }
    }

    fun lanSession(): LanSession =
        synchronized(stateLock) {
            val lib = library ?: throw IllegalStateException("library is not ready")
            val epochRef = Ref.LongRef()
            val changedRef = Ref.BooleanRef()
            val batch = ChangeBatch(PluginConsumer(this, 10), SyncChange(changedRef, this, lib, epochRef, 0))
            ChangeBatch.configure(batch, Binder(changedRef, this), IndexedTask(2, epochRef))
            val host = checkNotNull(activity)
            lib.openSession(
                host,
                stateLock,
                LibraryHook(this, lib, 2),
                PluginSupplier(this, 26),
                LibraryHook(this, lib, 3),
                SessionHook(2, batch),
            )
        }

    @UsedByGodot
    fun keep_all_catalog_results(): Int {
        val kept =
            synchronized(stateLock) {
                val facade = settingsFacade
                if (facade != null) facade.keepAllCatalogResults() else 0
            }
        if (kept > 0) {
            refreshHostUi()
        }
        return kept
    }

    @UsedByGodot
    fun keep_catalog_result(entryId: String) {
        val changed =
            synchronized(stateLock) {
                val facade = settingsFacade
                if (facade != null) facade.keepCatalogResult(entryId) else false
            }
        if (changed) {
            refreshHostUi()
        }
    }

    fun lanSyncActive(): Boolean {
        // Reads library under stateLock, then locks the library and then its session, in that
        // order; true only when the page is open, not closed and the phase is not idle.
        val lib = synchronized(stateLock) { library }
        var active = false
        if (lib == null) {
            return false
        }
        synchronized(lib) {
            val session = lib.activeSession
            if (session != null) {
                val open =
                    synchronized(session.lock) {
                        session.pageOpen && !session.closed && !LanSession.idlePhases.contains(session.phaseName)
                    }
                if (open) {
                    active = true
                }
            }
        }
        return active
    }

    @UsedByGodot
    fun lan_choose(unit: String, sourceDevice: String) {
        val session = lanSession()
        val link = synchronized(session.lock) { checkNotNull(session.activeSession) }
        link.post(LinkCommand(link, unit, sourceDevice, 13))
    }

    @UsedByGodot
    fun lan_confirm_pairing() {
        val session = lanSession()
        synchronized(session.lock) {
            if (session.closed || session.phaseName != "PAIRING") {
                return
            }
            val link = session.activeSession ?: return
            if (link.state.phase != PeerPhase.PAIRING) {
                return
            }
            link.post(LinkAction(link, 1))
        }
        session.publish()
    }

    @UsedByGodot
    fun lan_confirm_plan() {
        val session = lanSession()
        val link = synchronized(session.lock) { checkNotNull(session.activeSession) }
        link.post(LinkAction(link, 0))
    }

    @UsedByGodot
    fun lan_connect(address: String, port: Int) {
        val session = lanSession()
        require(!(address.isBlank() || 1 > port || port >= 65536))
        val identity =
            synchronized(session.lock) {
                check(session.pageOpen && !session.closed && !session.leaving) { "sync page is not open" }
                check(!(session.connecting || session.pendingConnection != null))
                session.connecting = true
                session.lastError = null
                var current = session.tlsIdentity
                if (current == null) {
                    current = Endpoint.sentinel.createIdentity(session.context, session.identityStore.pairingInfo())
                    session.tlsIdentity = current
                }
                current
            }
        session.submitTask(false, ConnectTask(session, address, port, identity))
    }

    @UsedByGodot
    fun lan_debug_game(base: String, size: Long) {
        val session = lanSession()
        synchronized(session.lock) {
            check(session.isDebuggable())
            check(!(session.closed || session.pageOpen || session.activeSession != null))
            require(Sha1Text.isSha1Name(base) && size >= 0L)
            val catalog = session.identityStore
            val roms = catalog.withDatabase(CatalogQuery(catalog, 2)) as List<LocalRom>
            require(roms.any { rom -> ByteCodec.toHex(rom.sha1) == base && rom.size == size }) { "local ROM content is missing" }
            session.debugGame = Pair(base, size)
        }
    }

    @UsedByGodot
    fun lan_debug_mismatch() {
        val session = lanSession()
        synchronized(session.lock) {
            check(session.isDebuggable())
            check(!session.closed)
            session.forceMismatch = true
        }
    }

    @UsedByGodot
    fun lan_discover() {
        openLan()
    }

    @UsedByGodot
    fun lan_end() {
        synchronized(stateLock) {
            val lib = library
            if (lib != null) {
                synchronized(lib) {
                    val session = lib.activeSession
                    if (session != null) {
                        val closures = lib.lanClosures
                        session.close()
                        val link = session.activeSession
                        val future = CompletableFuture.runAsync(PairedRunnable(session, 15, link))
                        closures.add(future)
                    }
                    lib.activeSession = null
                }
            }
        }
        refresher.runCheck()
    }

    @UsedByGodot
    fun lan_forget(peerId: String) {
        val session = lanSession()
        synchronized(session.lock) {
            val phase = session.activeSession?.state?.phase?.name
            val closed = session.closed
            check(!(if (closed) true else if (phase == null) false else !LanSession.terminalStateNames.contains(phase))) {
                if (session.closed) "sync page is not open" else "session in progress"
            }
            val prefs = session.context.applicationContext.getSharedPreferences("device-lan-pairings", 0)
            Store(prefs).removeLabel(peerId)
        }
    }

    @UsedByGodot
    fun lan_listen() {
        openLan()
    }

    @UsedByGodot
    fun lan_open() {
        openLan()
    }

    @UsedByGodot
    fun lan_pairings(): String {
        val prefs = lanSession().context.applicationContext.getSharedPreferences("device-lan-pairings", 0)
        val store = Store(prefs)
        val array = JSONArray()
        for (pairing in store.listLabeled()) {
            val item = JSONObject().put("", pairing.id)
            array.put(item.put("label", pairing.label ?: JSONObject.NULL))
        }
        return array.toString()
    }

    @UsedByGodot
    fun lan_state(): String = lanSession().stateJson

    // Describes a sync unit key ("play", "save:...", "history:..." or "user:<base64 json>") for display.
    @UsedByGodot
    fun lan_unit(unit: String): String {
        val catalog = lanSession().catalog
        val roms = Store(catalog)
        val database = catalog.database
        val described: SyncUnit =
            if (unit == "play") {
                SyncUnit("play", null, null, null, true)
            } else if (unit.startsWith("save:")) {
                val parts = unit.split(':')
                require(parts.size == 4 && parts[0] == "save" && Sha1Text.isSha1Name(parts[1]))
                val rom = roms.resolveGameKey(parts[1], parts[2].toLong())
                val item = parts[3]
                SyncUnit("save", rom.cartridgeId, rom.romFileId, item, rom.named)
            } else if (unit.startsWith("history:")) {
                val parts = unit.split(':')
                require(parts.size == 3 && parts[0] == "history" && Sha1Text.isSha1Name(parts[1]))
                val rom = roms.resolveGameKey(parts[1], parts[2].toLong())
                SyncUnit("history", rom.cartridgeId, rom.romFileId, null, rom.named)
            } else {
                require(unit.startsWith("user:")) { "unsupported sync unit" }
                val bytes = Base64.getUrlDecoder().decode(unit.removePrefix("user:"))
                val decoded = String(bytes, Charsets.UTF_8)
                val array = JSONArray(decoded)
                require(array.length() == 3)
                val scope = array.getString(0)
                val key = array.getString(1)
                val value = array.getString(2)
                when (scope) {
                    "platform-setting" -> SyncUnit(scope, null, null, value, key == "")
                    "global-setting" -> SyncUnit(scope, null, null, value, true)
                    "favorite-game" -> {
                        // For [favorite-game, 42, x] the game id is 42; cartridgeId becomes
                        // game:42 only when the game is in the catalog.
                        val gameId = key.toLong()
                        val known = roms.isGameInCatalog(gameId)
                        SyncUnit(scope, if (known) "game:$gameId" else null, null, "favorite", known)
                    }
                    "custom-cheat", "catalog-toggle", "favorite-rom", "override" -> {
                        // Keys with the disc_set: or multipart: prefix are looked up whole as an
                        // owner; other keys must be <sha1>:<size>. favorite-rom always reports the
                        // item favorite instead of the value.
                        if (!key.startsWith("disc_set:") && !key.startsWith("multipart:")) {
                            val parts = key.split(':')
                            require(parts.size == 2 && Sha1Text.isSha1Name(parts[0]))
                            val rom = roms.resolveGameKey(parts[0], parts[1].toLong())
                            val item = if (scope == "favorite-rom") "favorite" else value
                            SyncUnit(scope, rom.cartridgeId, rom.romFileId, item, rom.named)
                        } else {
                            val cartridge = database.roms.findCartridgeId(key)
                            val id = if (cartridge != null) "" + cartridge.toLong() else null
                            val item = if (scope == "favorite-rom") "favorite" else value
                            SyncUnit(scope, id, id, item, cartridge != null)
                        }
                    }
                    else -> throw IllegalArgumentException("unsupported sync unit")
                }
            }
        val cartridgeId = described.cartridgeId
        var titles: Pair<String?, String?>? = null
        // Units whose ROM is not in the library still get a title from the catalog when available.
        if (cartridgeId == null &&
            (unit.startsWith("save:") || unit.startsWith("history:")) &&
            database.catalogFile != null
        ) {
            val parts = unit.split(':')
            titles =
                try {
                    // The SHA-1 is compared as uppercase hex alongside the size, and each title
                    // falls back to display_name when the language-specific name is empty. A query
                    // error leaves titles null, and the result is returned without them.
                    val cursor =
                        database.sql.rawQuery(
                            "SELECT COALESCE(NULLIF(g.display_name_zh,''),g.display_name) AS zh, COALESCE(NULLIF(g.display_name_en,''),g.display_name) AS en FROM catalog.game_version v JOIN catalog.game g ON g.game_id=v.game_id WHERE hex(v.sha1)=? AND v.size=?",
                            arrayOf(parts[1].uppercase(Locale.ROOT), parts[2]),
                        )
                    cursor.use { rows ->
                        if (rows.moveToNext()) Pair(rows.getString(0), rows.getString(1)) else null
                    }
                } catch (e: SQLiteException) {
                    null
                }
        }
        val scope = described.scope
        val romFileId = described.romFileId
        return JSONObject()
            .put("scope", scope)
            .put("cartridgeId", cartridgeId ?: JSONObject.NULL)
            .put("", romFileId ?: JSONObject.NULL)
            .put("item", described.item ?: JSONObject.NULL)
            .put("named", described.named)
            .apply {
                if (titles != null) {
                    put("titleZh", titles.first)
                    put("titleEn", titles.second)
                }
                // For save and history units the last eight hex characters of the SHA-1 are
                // uppercased, contentId is <sha1>:<size>, and missingRom is true when no ROM file
                // was resolved.
                if (setOf("save", "history").contains(scope)) {
                    val parts = unit.split(':')
                    val sha1 = parts[1]
                    put("", sha1.takeLast(8).uppercase(Locale.ROOT))
                    put("contentId", parts[1] + ":" + parts[2])
                    put("missingRom", romFileId == null)
                }
            }.toString()
    }

    @UsedByGodot
    fun languages(): String {
        val json = withShelf(StaticCall(3)) as String?
        return json ?: "[]"
    }

    @UsedByGodot
    fun last_tab(): String {
        val tab = withShelf(StaticCall(5)) as String?
        return tab ?: "all"
    }

    @UsedByGodot
    fun launch_on_boot(): Boolean {
        val host = activity
        val enabled: Boolean
        if (host != null) {
            val boot = BootLaunch(host)
            if (!boot.closed) {
                val context = boot.lock as Activity
                val component = ComponentName(context, BootReceiver::class.java)
                if (context.packageManager.getComponentEnabledSetting(component) == 1) {
                    context.packageManager.setComponentEnabledSetting(component, 2, 1)
                }
                enabled = false
            } else {
                val prefs = boot.connection as SharedPreferences
                // Boot launch needs the overlay permission; drop the setting if it was revoked.
                if (prefs.getBoolean("enabled", false) && !Settings.canDrawOverlays(boot.lock as Activity)) {
                    check((boot.connection as SharedPreferences).edit().putBoolean("enabled", false).commit())
                    val context = boot.lock as Activity
                    context.packageManager.setComponentEnabledSetting(ComponentName(context, BootReceiver::class.java), 2, 1)
                    prefs.edit().putBoolean("permission_missing", true).commit()
                }
                enabled = prefs.getBoolean("enabled", false)
            }
        } else {
            enabled = false
        }
        return enabled
    }

    @UsedByGodot
    fun launch_scale(cartridgeId: String): String {
        val scale = withDetails(KeyedCall(cartridgeId, 5)) as String?
        return scale ?: "integer"
    }

    @UsedByGodot
    fun line(): String {
        return "\u6865\u63a5\u63d2\u4ef6\u5df2\u63a5\u901a"
    }

    // Runs a save operation under the state lock and refreshes the UI when it changed saves.
    fun runSaveOperation(operation: () -> Any?): String {
        // The operation runs under stateLock and must return a String. A refresh is requested only
        // when the result parses, passes the flag check, and has the code imported, copied or
        // restored; unparsable output is returned without a refresh.
        val json = synchronized(stateLock) { operation.invoke() as String }
        try {
            val result = JSONObject(json)
            if (!result.optBoolean("", false)) {
                return json
            }
            if (!setOf("imported", "copied", "restored").contains(result.optString("code"))) {
                return json
            }
        } catch (e: Exception) {
            return json
        }
        refreshHostUi()
        return json
    }

    @UsedByGodot
    fun media_pack_status(): String {
        val importer = mediaPackImporter
        val pack = importer.pack
        val status: MediaPackStatus = if (pack != null) pack.currentStatus() else MediaPackAbsent
        if (pack != null &&
            status is MediaPackInstalled &&
            status.bytes == null &&
            importer.measuring.compareAndSet(false, true)
        ) {
            val thread = Thread(PairedRunnable(pack, 5, importer), "media-pack-bytes")
            thread.isDaemon = true
            thread.start()
        }
        return MediaPackJson.packToJson(status)
    }

    @UsedByGodot
    fun monotonic_ns(): Long {
        // System.nanoTime, which only measures elapsed time within this process and is not
        // wall-clock time.
        return System.nanoTime()
    }

    fun findGameVideoPlugin(): GameVideoPlugin? {
        // Returns the GameVideo plugin only when it belongs to this same engine; a registry that
        // throws IllegalStateException is treated as no plugin.
        var found: GameVideoPlugin? = null
        try {
            val plugin = GodotPluginRegistry.getPluginRegistry().getPlugin("GameVideo")
            val videoPlugin = if (plugin is GameVideoPlugin) plugin else null
            if (videoPlugin != null) {
                if (videoPlugin.engine === godot) {
                    found = videoPlugin
                }
            }
        } catch (e: IllegalStateException) {
        }
        return found
    }

    @UsedByGodot
    fun needs_rematch(): Boolean {
        val session = folderSession
        val lib = session.host.plugin.library
        return if (lib == null) {
            false
        } else {
            synchronized(session.lock) { lib.matcher.needsRematch() }
        }
    }

    fun refreshHostUi() {
        // Posts PluginRunnable(this, 5) to the host thread; callers use it after changes that
        // affect what the scene shows.
        runOnHostThread(PluginRunnable(this, 5))
    }

    override fun onGodotSetupCompleted() {
        godotReady = true
    }

    override fun onGodotTerminating() {
        godotReady = false
    }

    override fun onMainActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A result whose data carries session_id is turned into a play result; 5262596 is the
        // request code open_storage_permission uses, so it leads to a permission check, and other
        // codes are ignored.
        when (requestCode) {
            5262595 -> {
                // The session fields are copied and reset before the result is built, so a later
                // result cannot reuse them. A missing session_id extra falls back to the stored
                // session id.
                val sessionId = data?.getStringExtra("session_id") ?: playSessionId
                val romId = recreatedSession ?: ""
                val resume = playRestored
                val ticket = playTicket
                playSessionId = null
                recreatedSession = null
                playRestored = false
                playTicket = null
                // An exit reason is read only for RESULT_OK (-1) with data present.
                val exitReason = if (resultCode == -1 && data != null) data.getStringExtra("exit_reason") else null
                Log.i(
                    "GBA-Bridge",
                    "play_result session=" + sessionId + " library_ready=" + (library != null) + " recreated=" + romId.isBlank(),
                )
                synchronized(stateLock) {
                    val results = playResults
                    // play_time_ms is null when the extra is absent, which keeps a missing time
                    // apart from a real 0.
                    val result =
                        PlayResult(
                            sessionId,
                            romId,
                            resume,
                            exitReason,
                            if (data != null && data.hasExtra("play_time_ms")) data.getLongExtra("play_time_ms", 0L) else null,
                            data?.getStringExtra("exit_detail"),
                            data?.getStringExtra("changes"),
                            ticket,
                        )
                    // Settled at once when attachLibrary has installed the sink, otherwise queued
                    // for it, always under stateLock.
                    val sink = results.second as BoundFunction?
                    if (sink == null) {
                        (results.first as ArrayDeque<Any?>).addLast(result)
                    } else {
                        sink.invoke(result)
                    }
                }
            }
            5262596 -> folderSession.checkPermission()
            else -> {}
        }
    }

    override fun onMainCreate(activity: Activity?): View? {
        val epoch = hostEpoch
        // Marks the host active and adds one to the generation, so tasks captured under an earlier
        // activity are treated as stale.
        synchronized(epoch.lock) {
            epoch.active = true
            epoch.generation += 1L
        }
        if (activity != null) {
            val manager = activity.getSystemService("activity") as ActivityManager
            val task = manager.appTasks.firstOrNull { candidate -> candidate.taskInfo.taskId == activity.taskId }
            val taskInfo = task?.taskInfo
            val saves = File(activity.getExternalFilesDir(null), "saves").listFiles()
            // A session file is any saves/<name>/<name>.session; together with more than two
            // activities in the task this sends control back to the emulator activity.
            val sessionOpen = saves != null && saves.any { folder -> File(folder, folder.name + ".session").isFile }
            // A recreated launcher on top of a running game hands the task back to the emulator.
            if (taskInfo != null && taskInfo.numActivities > 2 && sessionOpen) {
                Log.i("GBA-Bridge", "play_task_rejoin task=" + activity.taskId + " activities=" + taskInfo.numActivities)
                activity.startActivity(
                    Intent().setClassName(activity.packageName, "com.rallezo.emu.EmuActivity").addFlags(131072),
                )
                activity.finish()
                return null
            }
            val cover = startupCover
            cover.exitStarted = false
            cover.released = false
            activity.splashScreen.setOnExitAnimationListener(SplashExitHandler(cover))
            val monitor = batteryMonitor
            val applicationContext = activity.applicationContext
            // The battery receiver is registered only once. The sticky BATTERY_CHANGED intent
            // returned by registerReceiver gives a state at once, before the first broadcast
            // arrives.
            if (monitor.context == null) {
                monitor.context = applicationContext
                val sticky =
                    applicationContext.registerReceiver(monitor.receiver, IntentFilter("android.intent.action.BATTERY_CHANGED"))
                if (sticky != null) {
                    monitor.state = readBatteryState(sticky)
                }
            }
        }
        Thread(BackgroundInit(0), "gba-name-init").start()
        // Starts the library open after the name-init thread; openLibrary returns early if one is
        // already running or done.
        openLibrary(null)
        return null
    }

    override fun onMainDestroy() {
        // Teardown order matters: the epoch is marked inactive and moved on first so in-flight
        // tasks see it as stale. The library is detached under stateLock, and the close is queued
        // last on libraryExecutor, behind any open already queued there.
        godotReady = false
        settleQueue.unbind()
        startupCover.removeSplash()
        val epoch = hostEpoch
        synchronized(epoch.lock) {
            epoch.active = false
            epoch.generation += 1L
        }
        val clips = videoClips
        synchronized(clips.lock) {
            // Marks clips closed and destroyed under their lock before asking the decode thread to
            // finish.
            clips.closed = true
            clips.destroyed = true
        }
        clips.decodeThread.invoke(IndexedTask<Any?>(5, clips))
        if (DebugHooks.plugin === this) {
            DebugHooks.plugin = null
        }
        val monitor = batteryMonitor
        val context = monitor.context
        if (context != null) {
            context.unregisterReceiver(monitor.receiver)
        }
        monitor.context = null
        val unmatched = unmatchedTracker
        synchronized(unmatched.lock) {
            // Marks the tracker closed, raises each running task's cancel flag, and shuts its
            // executor down.
            unmatched.open = false
            for (flag in unmatched.runningTasks) {
                flag.set(true)
            }
            unmatched.executor.shutdown()
        }
        folderSession.cancelScanThread()
        val lib =
            synchronized(stateLock) {
                val current = library
                if (current != null) {
                    // The sync session is stopped before the library reference is dropped.
                    current.syncSession?.stop()
                }
                library = null
                videoPackState.updateSession(null)
                shelf = null
                mediaPackImporter.pack = null
                val facade = settingsFacade
                if (facade != null) {
                    (facade.settings as SettingsService).database = null
                }
                libraryOpening = false
                databaseBusy = false
                current
            }
        libraryExecutor.execute(LibraryClose(this, lib, 2))
    }

    override fun onMainPause() {
        // Only clears the foreground flag on sync presence; the sync session itself stays active.
        synchronized(stateLock) {
            resumed = false
            val lib = library
            if (lib != null) {
                val sync = lib.syncSession
                if (sync != null) {
                    val presence = sync.presence
                    synchronized(presence) {
                        presence.foreground = false
                    }
                }
            }
        }
    }

    override fun onMainResume() {
        // Switches the boot receiver off if it is enabled, asks the host thread to refresh,
        // rechecks storage permission, and marks sync active. It then rebinds the video pack and
        // republishes saves for the current library.
        val context: Context? = activity
        if (context != null) {
            context.getSharedPreferences("boot_launch", 0)
            val component = ComponentName(context, BootReceiver::class.java)
            if (context.packageManager.getComponentEnabledSetting(component) == 1) {
                context.packageManager.setComponentEnabledSetting(component, 2, 1)
            }
        }
        runOnHostThread(PluginRunnable(this, 7))
        folderSession.checkPermission()
        synchronized(stateLock) {
            resumed = true
            val lib = library
            if (lib != null) {
                lib.syncSession?.setActive(true)
            }
        }
        val lib = library
        if (lib != null) {
            bindVideoPack(lib)
        }
        if (library != null) {
            val host = activity
            if (host != null) {
                PairedRunnable(null, 18, host).run() // publishSaves, as at attach
            }
        }
        refresher.runCheck()
    }

    @UsedByGodot
    fun open_storage_permission() {
        // Opens the per-app all-files access page, falling back to the general list when nothing
        // resolves it. The result returns to onMainActivityResult with 5262596; a missing settings
        // activity is only logged.
        val host = activity ?: return
        try {
            val intent =
                Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", Uri.parse("package:" + host.packageName))
            host.startActivityForResult(
                if (intent.resolveActivity(host.packageManager) == null) {
                    Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION")
                } else {
                    intent
                },
                5262596,
            )
        } catch (e: ActivityNotFoundException) {
            Log.i("FolderSession", "\u6ca1\u6709\u6240\u6709\u6587\u4ef6\u8bbf\u95ee\u6743\u9650\u7684\u5f00\u5173\u9875")
        }
    }

    @UsedByGodot
    fun override_count(key: String): Int =
        synchronized(stateLock) {
            val facade = settingsFacade
            var count = 0
            if (facade != null) {
                val settings = facade.settings as SettingsService
                val normalized = EmulatorSettings.displayNameOf(key)
                if (normalized != null) {
                    val database = settings.database
                    if (database != null) {
                        val overrides = database.overrides
                        if (overrides != null) {
                            count = overrides.count(normalized).toInt()
                        }
                    }
                }
            }
            count
        }

    fun openLan() {
        // check throws if the session is closed. Only the first call on an open session does any
        // work: it sets the page open, takes the multicast lock if none is held, sets the phase to
        // open and submits discovery outside the lock; later calls only run the status check.
        val session = lanSession()
        run opened@{
            synchronized(session.lock) {
                check(!session.closed)
                if (session.pageOpen) {
                    return@opened
                }
                session.pageOpen = true
                val held = session.multicastLock
                // Discovery needs multicast packets, which Wi-Fi drops without this lock.
                if (held == null || !held.isHeld) {
                    val wifi = session.context.applicationContext.getSystemService(WifiManager::class.java)
                    if (wifi != null) {
                        val multicast = wifi.createMulticastLock("pocket-museum-lan")
                        // Not reference counted, so one release frees it however many times it was
                        // acquired.
                        multicast.setReferenceCounted(false)
                        multicast.acquire()
                        session.multicastLock = multicast
                    }
                }
                session.setPhase("open")
            }
            session.submitTask(true, DiscoverTask(session))
        }
        refresher.runCheck()
    }

    @UsedByGodot
    fun pending_count(): Int =
        synchronized(stateLock) {
            val facade = settingsFacade
            if (facade != null) facade.pendingCount() else 0
        }

    @UsedByGodot
    fun pending_entries(): String =
        synchronized(stateLock) {
            val facade = settingsFacade
            if (facade != null) facade.pendingEntries() else "[]"
        }

    @UsedByGodot
    fun pick_folder() {
        runOnHostThread(
            NoticeRunnable(this, "\u6587\u4ef6\u5939\u6539\u7531\u542f\u52a8\u5668\u91cc\u7684\u6d4f\u89c8\u754c\u9762\u9009\u62e9", 3),
        )
    }

    @UsedByGodot
    fun play_staged(romId: String, resume: Boolean, splashPath: String): String {
        return launchRom(romId, splashPath, resume)
    }

    @UsedByGodot
    fun prepare_play(romId: String, resume: Boolean) {
        val host = activity
        if (host != null) {
            host.runOnUiThread(PairedRunnable(this, 3, host))
        }
        prepareLaunch(romId, resume)
    }

    fun reportLaunchFailure(romId: String, resume: Boolean, error: Exception) {
        val host = activity
        if (host != null) {
            host.runOnUiThread(PluginRunnable(this, 1))
        }
        // An ExecutionException is unwrapped to its cause. The reason is picked by an exact match
        // on that message: one of two fixed texts maps to missing_save_dir or save_dir_unwritable,
        // and anything else to rom_unreadable.
        val cause: Throwable = (if (error is ExecutionException) error.cause else null) ?: error
        Log.e("GBA-Bridge", "launch preparation failed: " + cause.javaClass.name + ": " + cause.message, cause)
        val message = cause.message
        val reason =
            if (message == "\u5b58\u6863\u76ee\u5f55\u5efa\u4e0d\u51fa\u6765") {
                "missing_save_dir"
            } else if (message == "\u5b58\u6863\u76ee\u5f55\u5199\u4e0d\u4e86") {
                "save_dir_unwritable"
            } else {
                "rom_unreadable"
            }
        runOnHostThread(LaunchFailureNotice(this, error, romId, resume, reason))
    }

    @UsedByGodot
    fun recheck_folder(folderId: String): String = folderSession.handleCommand(folderId, "recheck_root", "")

    @UsedByGodot
    fun rematch_active(): Boolean = folderSession.rematching

    @UsedByGodot
    fun remember_position(): Boolean {
        val remembered = withShelf(StaticCall(4)) as Boolean?
        return remembered ?: false
    }

    @UsedByGodot
    fun remember_sort(): Boolean {
        val remembered = withShelf(StaticCall(7)) as Boolean?
        return remembered ?: false
    }

    @UsedByGodot
    fun remove_media_pack() {
        val pack = mediaPackImporter.pack ?: return
        pack.runLocked(MediaPackRemoval(pack, 0))
        runOnHostThread(PluginRunnable(this, 3))
    }

    @UsedByGodot
    fun remove_video_pack(): String {
        val pack = videoPackState.current
        return VideoPackState.futureToJson(if (pack != null) pack.startTask("remove", VideoPackCall(25, pack)) else null)
    }

    @UsedByGodot
    fun restore_history(cartridgeId: String, historyId: String, preview: String): String =
        runSaveOperation(SaveOperation(this, cartridgeId, historyId, preview, 0))

    @UsedByGodot
    fun restore_replaced_slot(cartridgeId: String, slotId: String, preview: String): String =
        runSaveOperation(SaveOperation(this, cartridgeId, slotId, preview, 2))

    @UsedByGodot
    fun restore_sources(): String = synchronized(stateLock) { backupFacade.restoreSources() }

    @UsedByGodot
    fun revert_catalog_update(entryId: String) {
        val changed =
            synchronized(stateLock) {
                val facade = settingsFacade
                if (facade != null) facade.revertCatalogUpdate(entryId) else false
            }
        if (changed) {
            refreshHostUi()
        }
    }

    @UsedByGodot
    fun rom_folder_authorized(): Boolean {
        if (folderSession.isScanning()) {
            return true
        }
        val authorized: Boolean? =
            synchronized(stateLock) {
                val lib = library
                val libShelf = if (lib != null) lib.shelf else null
                if (libShelf != null) !libShelf.database.roms.folders().isEmpty() else null
            }
        return authorized ?: false
    }

    @UsedByGodot
    fun rom_folder_command(folderId: String, command: String, path: String): String =
        folderSession.handleCommand(folderId, command, path)

    // Starts preparing a launch in the background unless the same preparation is already running.
    fun prepareLaunch(romId: String, resume: Boolean) {
        // The key is the pair (romId, resume): prepare(5,false) followed by prepare(5,true) starts
        // a second preparation, while a repeat with the same pair and a future still held starts
        // none. A replaced future is not cancelled.
        val preparer = launchPreparer
        val preparation = PlayPreparation(this, romId, resume, 0)
        synchronized(preparer) {
            val key = preparer.key as Pair<*, *>?
            if (key != Pair(romId, resume) || preparer.future as CompletableFuture<*>? == null) {
                preparer.key = Pair(romId, resume)
                preparer.future = CompletableFuture.supplyAsync({ preparation.invoke() }, preparer.owner as Executor)
            }
        }
    }

    @UsedByGodot
    fun save_page(cartridgeId: String): String = synchronized(stateLock) { backupFacade.savePage(cartridgeId) }

    @UsedByGodot
    fun scan_results(): String {
        val session = folderSession
        val lib = session.host.plugin.library
        return if (lib == null) {
            "{\"non_games\":[],\"unreadable\":[]}"
        } else {
            val results = synchronized(session.lock) { ScanResultsQuery(lib.storage).scanFileLocations() }
            "{\"non_games\":[" + results.nonGames.joinToString(",", transform = StaticCall(12) as (Any?) -> CharSequence) +
                "],\"unreadable\":[" + results.unreadable.joinToString(",", transform = StaticCall(12) as (Any?) -> CharSequence) + "]}"
        }
    }

    @UsedByGodot
    fun scan_state(): String = folderSession.progressJson()

    @UsedByGodot
    fun scanning(): String {
        if (folderSession.isScanning()) {
            return folderSession.progressJson()
        }
        val currentShelf = shelf
        var listed: String? = null
        if (currentShelf != null) {
            val count = currentShelf.listedCount
            val listing = if (count != null) ListingCount(count.toInt()) else null
            if (listing != null) {
                return "{\"active\":false,\"listed\":" + listing.count + "}"
            }
        }
        return synchronized(stateLock) {
            val lib = library
            if (lib != null) {
                val libShelf = lib.shelf
                if (libShelf != null) {
                    listed = "{\"active\":false,\"listed\":" + libShelf.listing().count + "}"
                }
            }
            listed ?: "{\"active\":false,\"listed\":0}"
        }
    }

    @UsedByGodot
    fun set_device_appearance(device: String, color: String) {
        deviceAppearance = Pair(device, color)
    }

    @UsedByGodot
    fun set_emulator_global(key: String, value: String) {
        synchronized(stateLock) {
            val facade = settingsFacade
            if (facade != null &&
                facade.setEmulatorGlobal(key, value) &&
                LiveSettings.keys.contains(EmulatorSettings.displayNameOf(key))
            ) {
                library?.syncSession?.settingsChanged()
            }
        }
    }

    @UsedByGodot
    fun set_last_tab(tab: String) {
        withShelf(KeyedCall(tab, 3))
    }

    @UsedByGodot
    fun set_launch_accent(accent: String) {
        synchronized(stateLock) {
            launchAccent = accent
        }
    }

    @UsedByGodot
    fun set_launch_on_boot(enabled: Boolean) {
        val task = PluginRunnable(this, enabled)
        val host = activity
        if (host != null && Looper.myLooper() != Looper.getMainLooper()) {
            host.runOnUiThread(task)
        } else {
            task.run()
        }
    }

    @UsedByGodot
    fun set_remember_position(enabled: Boolean) {
        withShelf(FlagCall(0, enabled))
    }

    @UsedByGodot
    fun set_remember_sort(enabled: Boolean) {
        withShelf(FlagCall(1, enabled))
    }

    @UsedByGodot
    fun set_showcase_sort(tab: String, descending: Boolean, value: String) {
        withShelf(SortWrite(tab, value, descending))
    }

    @UsedByGodot
    fun set_ui_locale(mode: String) {
        synchronized(stateLock) {
            val facade = settingsFacade
            if (facade != null) {
                val settings = facade.settings as SettingsService
                if (mode == "system" || mode == "" || mode == "") {
                    settings.database?.overrides?.put("", mode)
                }
            }
        }
    }

    @UsedByGodot
    fun set_ui_sound(enabled: Boolean) {
        synchronized(stateLock) {
            val facade = settingsFacade
            if (facade != null) {
                val database = (facade.settings as SettingsService).database
                if (database != null) {
                    database.overrides?.put("", if (enabled) "" else "")
                }
            }
        }
    }

    @UsedByGodot
    fun set_video_loop(enabled: Boolean) {
        synchronized(stateLock) {
            val facade = settingsFacade
            if (facade != null) {
                val database = (facade.settings as SettingsService).database
                if (database != null) {
                    val current = database.overrides?.get("")
                    if ((current == "") != enabled) {
                        val value = if (enabled) "" else ""
                        database.overrides.put("", value)
                        library?.syncSession?.settingsChanged()
                    }
                }
            }
        }
    }

    @UsedByGodot
    fun showcase_cartridges(tab: String, hallId: String, filters: String, sortMode: String, locale: String): String {
        val json = withShelf(ShowcaseCall(tab, hallId, filters, sortMode, locale, 0)) as String?
        return json ?: "[]"
    }

    @UsedByGodot
    fun showcase_media(idsJson: String): String {
        val json = withShelf(PluginKeyCall(this, idsJson)) as String?
        return json ?: "[]"
    }

    @UsedByGodot
    fun showcase_sort(tab: String, descending: Boolean): String {
        val sort = withShelf(SortCall(tab, descending)) as String?
        return sort ?: defaultSortMode(tab, descending)
    }

    @UsedByGodot
    fun start_export(): String {
        val statusRefresher = refresher
        val json =
            try {
                synchronized(stateLock) { backupFacade.startExport() }
            } finally {
                statusRefresher.runCheck()
            }
        return json
    }

    @UsedByGodot
    fun start_rematch() {
        folderSession.startRematch()
    }

    @UsedByGodot
    fun start_scan(folderId: String, recheck: Boolean): String {
        val session = folderSession
        return if (recheck) {
            session.handleCommand("", "recheck", "")
        } else if (folderId.isBlank()) {
            session.handleCommand("", "scan_all", "")
        } else {
            session.handleCommand(folderId, "rescan_one", "")
        }
    }

    @UsedByGodot
    fun startup_cover_ready() {
        val host = activity
        if (host != null) {
            val cover = startupCover
            host.runOnUiThread(PairedRunnable(cover, 6, host))
        }
    }

    @UsedByGodot
    fun startup_cover_released(): Boolean = startupCover.released

    @UsedByGodot
    fun status(): String {
        openLibrary(null)
        return synchronized(stateLock) {
            val lib = library
            if (lib == null) {
                var error = openError
                if (error == null) {
                    error = if (libraryOpening) "" else ""
                }
                buildStatusJson(null, error, "", false)
            } else {
                buildStatusJson(
                    lib.libraryPath,
                    lib.statusNote ?: "",
                    lib.storage.roms.folders().joinToString("", transform = StaticCall(8) as (app.library.RomFolderRow) -> CharSequence),
                    true,
                )
            }
        }
    }

    @UsedByGodot
    fun storage_permission(): Boolean {
        return Environment.isExternalStorageManager()
    }

    @UsedByGodot
    fun storage_places(): String {
        val host = activity ?: return "{\"places\":[]}"
        return "{\"places\":[" + listStorageVolumes(host).joinToString(",", transform = StaticCall(10) as (StorageVolumeEntry) -> CharSequence) + "]}"
    }

    // Detaches the library and runs a database rebuild, restore or retry on the library executor.
    fun schemaMigrationMutation(mutation: Function1<*, *>): String {
        val epochRef = Ref.LongRef()
        val settingsRef = Ref.ObjectRef<SettingsService>()
        val libraryRef = Ref.ObjectRef<Library?>()
        val layoutRef = Ref.ObjectRef<StorageLayout?>()
        synchronized(stateLock) {
            if (databaseBusy || libraryOpening) {
                return PENDING_STATUS
            }
            val facade = settingsFacade ?: return database_status()
            settingsRef.element = facade.settings as SettingsService
            val epoch = hostEpoch
            val currentEpoch = synchronized(epoch.lock) { epoch.generation }
            epochRef.element = currentEpoch
            if (!hostEpoch.isCurrent(currentEpoch)) {
                return database_status()
            }
            val lib = library
            libraryRef.element = lib
            if (lib != null) {
                lib.syncSession?.close()
            }
            layoutRef.element = mediaSource
            library = null
            videoPackState.updateSession(null)
            shelf = null
            mediaPackImporter.pack = null
            settingsRef.element.database = null
            libraryOpening = true
            databaseBusy = true
            folderSession.cancelScanThread()
        }
        libraryExecutor.execute(DatabaseMutation(this, epochRef, libraryRef, mutation, settingsRef, layoutRef))
        return PENDING_STATUS
    }

    @UsedByGodot
    fun take_video_result(consume: Boolean): String =
        synchronized(stateLock) {
            videoPackState.flushPending(consume && resumed && playSessionId == null)
        }

    @UsedByGodot
    fun toggle_favorite(cartridgeId: String): Boolean {
        val toggle = withShelf(PluginKeyCall(cartridgeId, this)) as FavoriteToggle? ?: return false
        if (!toggle.known) {
            return false
        }
        runOnHostThread(PluginTask(1, this, toggle, cartridgeId))
        return toggle.favorite
    }

    @UsedByGodot
    fun toggle_update_test_channel(): Boolean =
        synchronized(updateGate) {
            val busy = appUpdater().isBusy
            var toggled = false
            run blocked@{
                if (!busy && !contentUpdates.updating.get()) {
                    val context: Context? = activity
                    // An install session still in progress keeps the channel fixed.
                    if (context != null) {
                        val session = context.getSharedPreferences("app-install-session", 0).getInt("active", -1)
                        if (session >= 0 && context.packageManager.packageInstaller.getSessionInfo(session) != null) {
                            return@blocked
                        }
                    }
                    appUpdater().reset()
                    contentUpdates.reset()
                    val prefs = appPrefs()
                    val enabled = !appPrefs().prefs.getBoolean("test_channel", false)
                    prefs.prefs.edit().putBoolean("test_channel", enabled).apply()
                    val testChannel = appPrefs().prefs.getBoolean("test_channel", false)
                    UpdateEndpoint.testChannel = testChannel
                    UpdateEndpoint.source =
                        UpdateEndpoint.resolve(
                            detectDeviceModel(),
                            Locale.getDefault().language,
                            UpdateEndpoint.customOrigin,
                            testChannel,
                        )
                    toggled = true
                }
            }
            toggled
        }

    fun launchRom(romId: String, splashPath: String, resume: Boolean): String {
        // Without an activity a notice is posted and the same fixed text is returned.
        val host = activity
        if (host == null) {
            runOnHostThread(NoticeRunnable(this, "\u5bbf\u4e3b\u8fd8\u6ca1\u8d77\u6765", 3))
            return "\u5bbf\u4e3b\u8fd8\u6ca1\u8d77\u6765"
        }
        val id = romId.toLongOrNull()
        if (id != null) {
            val pressedAt = SystemClock.elapsedRealtime()
            Log.i("GBA-Bridge", "launch_press rom=" + id + "" + System.nanoTime())
            val preparer = launchPreparer
            // Takes the prepared future for this exact (romId, resume) pair, or starts one and
            // takes it at once. The launch runs on its own thread, and an empty string means the
            // launch was started.
            var future = preparer.takeFuture(romId, resume)
            if (future == null) {
                prepareLaunch(romId, resume)
                future = preparer.takeFuture(romId, resume)!!
            }
            Thread(LaunchTask(future, splashPath, this, romId, resume, host, id, pressedAt), "gba-launch").start()
            return ""
        }
        // A non-numeric id posts a UI update and a notice and returns the notice text.
        host.runOnUiThread(PluginRunnable(this, 6))
        runOnHostThread(NoticeRunnable(this, "\u6ca1\u6709\u8fd9\u5f20\u5361\u5e26", 3))
        return "\u6ca1\u6709\u8fd9\u5f20\u5361\u5e26"
    }

    @UsedByGodot
    fun ui_locale(): String =
        synchronized(stateLock) {
            val facade = settingsFacade
            if (facade != null) facade.uiLocale() else "system"
        }

    @UsedByGodot
    fun ui_sound(): Boolean =
        synchronized(stateLock) {
            val facade = settingsFacade
            var enabled = true
            if (facade != null) {
                val database = (facade.settings as SettingsService).database
                val value = database?.overrides?.get("")
                enabled = value != ""
            }
            enabled
        }

    @UsedByGodot
    fun unlocated_detail(romId: String): String = synchronized(stateLock) { backupFacade.unlocatedDetail(romId) }

    @UsedByGodot
    fun unlocated_roms(): String = synchronized(stateLock) { backupFacade.unlocatedRoms() }

    @UsedByGodot
    fun unmatched_roms(command: String): String = unmatchedTracker.handleCommand(command)

    @UsedByGodot
    fun update_test_channel(): Boolean = appPrefs().prefs.getBoolean("test_channel", false)

    @UsedByGodot
    fun usage(): String = synchronized(stateLock) { backupFacade.usage() }

    fun activeLibrary(): Library? {
        // Returns the library only when no open or mutation is running and the epoch is current;
        // otherwise null, even if a library object is still held.
        if (!libraryOpening && !databaseBusy) {
            val epoch = hostEpoch
            val currentEpoch = synchronized(epoch.lock) { epoch.generation }
            if (epoch.isCurrent(currentEpoch)) {
                return library
            }
        }
        return null
    }

    @UsedByGodot
    fun video_clip_acquire(gameId: String, region: String): String {
        val id = gameId.toLongOrNull()
        // An empty region is passed as null; a non-numeric gameId gives a null id to the request.
        val regionKey = if (region.isEmpty()) null else region
        return videoClips.acquireLease(ClipRequest(id, regionKey, 1))
    }

    @UsedByGodot
    fun video_clip_acquire_key(gameId: String, key: String): String {
        val id = gameId.toLongOrNull()
        return videoClips.acquireLease(ClipRequest(id, key, 0))
    }

    @UsedByGodot
    fun video_clip_keys(gameId: String): String {
        val clips = videoClips
        val id = gameId.toLongOrNull()
        // [] when clips are closed, there is no session, the store is closed or has no active
        // generation, the id does not parse, or the version has no groups.
        val source = synchronized(clips.lock) { if (clips.closed) null else clips.session }
        return if (source == null) {
            "[]"
        } else {
            val pack = source.store
            val keys: Collection<Any?> =
                synchronized(pack.lock) {
                    if (!pack.closed && id != null && pack.activeGen != null) {
                        val groups = pack.entriesByVersion[id] as List<ClipGroup>?
                        if (groups == null) {
                            emptyList()
                        } else {
                            // The first group's default clip leads, followed by every other distinct key.
                            val primary = groups.first().defaultClip
                            val others = ArrayList<String>()
                            for (group in groups) {
                                others.addAll(group.variants.map { entry -> entry.key })
                            }
                            listOf(primary) + others.distinct().filter { key -> key != primary }
                        }
                    } else {
                        emptyList()
                    }
                }
            JSONArray(keys).toString()
        }
    }

    @UsedByGodot
    fun video_clip_release(token: String) {
        val release = NoticeRunnable(this, token, 2)
        clipExecutor.execute(release)
    }

    @UsedByGodot
    fun video_loop(): Boolean =
        synchronized(stateLock) {
            val facade = settingsFacade
            if (facade != null) {
                val database = (facade.settings as SettingsService).database
                val value = database?.overrides?.get("")
                value == ""
            } else {
                false
            }
        }

    @UsedByGodot
    fun video_pack_status(): String = videoPackState.currentStateJson()

    fun withDetails(action: (DetailService) -> Any?): Any? =
        synchronized(stateLock) {
            val details = library?.romLibrary
            if (details != null) action.invoke(details) else null
        }

    fun withShelf(query: (Shelf) -> Any?): Any? =
        synchronized(stateLock) {
            val libShelf = library?.shelf
            if (libShelf != null) query.invoke(libShelf) else null
        }
}

// The library database's settings store and a reassignment's answer under the names the bridge
// reads them by.
private val LibraryDatabase.overrides: SettingsDao get() = settings

/**
 * Thin renames of the settings DAO calls: get, put and all use global settings, and count counts
 * overrides for one key.
 */
private fun SettingsDao.get(key: String): String? = getGlobalSetting(key)

private fun SettingsDao.put(key: String, value: String) = putGlobalSetting(key, value)

private fun SettingsDao.all(): Map<String, String> = getAllGlobalSettings()

private fun SettingsDao.count(key: String): Long = countOverrides(key)

/**
 * Only cartridge_id and changed are written.
 */
private val ReassignResult.json: String
    get() = JSONObject().put("cartridge_id", cartridgeId).put("changed", changed).toString()

// The library database's ROM and folder rows under the names the bridge reads them by.
private val LibraryDatabase.roms: app.library.LibraryDao get() = catalogCache

/**
 * Lists the file locations of one ROM file; cartridge_block uses the first.
 */
private fun app.library.LibraryDao.foldersForRom(romFileId: Long): List<app.library.FileLocationRow> =
    listFileLocationsByRomFile(romFileId)

private val app.library.FileLocationRow.folderId: Long get() = romFolderId

private fun app.library.LibraryDao.folders(): List<app.library.RomFolderRow> = listRomFolders()

/**
 * Maps an owner key such as a disc_set: or multipart: key to a ROM file id, or null.
 */
private fun app.library.LibraryDao.findCartridgeId(owner: String): Long? = findRomFileIdByOwner(owner)

// The library session's parts under the names the bridge reads them by: its backup service, the
// saves root, the user-data matcher and the closes the session waits for when it shuts down.
private val Library.saves get() = executor

private val Library.rootDir: File get() = dataDir

private val Library.matcher: Persistence get() = userState

/**
 * True when the user state still needs normalization; needs_rematch reports it.
 */
private fun Persistence.needsRematch(): Boolean = needsNormalization()

private val Library.lanClosures: ArrayList<CompletableFuture<*>> get() = pendingTasks

// The catalog attachment and connection of a library database, and the settings library's
// problem, under the names the bridge reads them by.
private val LibraryDatabase.catalogFile: String? get() = catalogName

private val LibraryDatabase.sql: android.database.sqlite.SQLiteDatabase get() = database

private var SettingsService.cache: app.library.DatabaseProblem?
    get() = lastError
    set(value) { lastError = value }

// The cartridge list that cartridges() answers with: the library's game groups (the session's
// second identification repository), each shown by its representative ROM under its resolved
// title, with the play time of the whole group.
private val Library.cartridges: app.library.IdentificationRepository get() = resultCache

/**
 * Each game group becomes one Cartridge carrying its representative ROM file id, title, total play
 * time and status flags.
 */
private fun app.library.IdentificationRepository.list(): List<Cartridge> =
    listGameGroups().map { Cartridge(it.romFileId, it.title, it.totalMs, it.isPending, it.isUnavailable, it.isUnidentified) }

// The library's settled-session callback (its settlement manager's cache slot), which cloud sync
// chains onto.
private val Library.events: app.library.SettlementManager get() = previewCache

private var app.library.SettlementManager.listener: Any?
    get() = cache
    set(value) { cache = value }

// The library's scanner and its check of whether the media pack is in place (which keeps the
// scan's media-pack hint back).
private val Library.scanner: app.library.FileScanner2 get() = catalogHolder

/**
 * Reads and writes the scanner's cancel check; attachLibrary sets it to the folder session
 * callback.
 */
private var app.library.FileScanner2.folderListener: () -> Boolean
    get() = cancelCheck
    set(value) { cancelCheck = value }

// How the library's catalog is attached (null when it is not) and the catalog problem, if any.
private val Library.libraryPath: String? get() = sourceName

private val Library.statusNote: String? get() = sourceVersion

// The open library database's facts as the retention prompt reads them: its schema version.
private class DatabaseInfo(val version: String)

/**
 * Returns the database itself.
 */
private val LibraryDatabase.metadata: LibraryDatabase? get() = this

/**
 * The schema version as text, as the retention prompt shows it.
 */
private fun LibraryDatabase.info(): DatabaseInfo = DatabaseInfo(schemaVersion.toString())
