package app.library

import android.app.Activity
import androidx.startup.StartupException
import app.bridge.BridgeThunk
import app.bridge.OperationFunction0
import app.bridge.OperationFunction1
import app.bridge.PluginAction
import app.capture.HistoryRetention
import app.language.ArchiveScanner
import app.language.GameCatalog
import app.splash.SplashCallback
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class LibrarySession (
	@JvmField internal val storage: LibraryDatabase,
	internal var db: GameCatalog,
	settlement: SettlementManager,
	@JvmField internal val catalogHolder: FileScanner2,
	internal var userState: WebDavClient,
	internal val keyCache: IdentificationRepository,
	internal val resultCache: IdentificationRepository,
	internal val metadata: RomLauncher,
	internal val previewCache: SettlementManager,
	internal var sourceName: String?,
	internal var sourceVersion: String?,
	internal val executor: SaveStore,
	internal val dataDir: File,
	cacheDir: File,
	internal val catalogFile: File,
	internal val tempDir: File,
	internal val options: SystemClock2
) : AutoCloseable {
	internal val jobTracker = JobTracker(storage)
	internal val romLibrary = RomLibrary(storage, dataDir, cacheDir)
	/** SessionTask's name for the ROM library that finds a session's cartridge. */
	internal val mediaLocator: RomLibrary get() = romLibrary
	@Volatile var syncSession: SyncSession2? = null
	@Volatile var activeSession: LanSyncSession? = null
	internal val pendingTasks = ArrayList<CompletableFuture<*>>()
	var videoStorage: VideoPackStore? = null

	@Volatile
	internal var closeFuture: CompletableFuture<Void>? = null

	/** The work started once the library is installed on the bridge: the session save backups. */
	internal val backgroundTasks get() = executor.backupWorker

	/** The showcase shelf over this library: its cartridges, sort preferences and media pack. */
	internal val shelf: Shelf by lazy { shelfOf(storage) }

	/** The shelf as the scan and the favourite toggle name it. */
	internal val fileResolver: Shelf get() = shelf

	// Waits for the save writer's queue off the caller's thread.
	private val writerExecutor: java.util.concurrent.Executor get() = BackupQueue.maintenanceExecutor

	internal fun addFolder(path: String): IdentityRepository {
		val target = File(path)
		// Stored folder paths use absolute form with forward-slash separators (the scanner opens
		// them as files), so a new path is normalized the same way before the duplicate check.
		val rootUri = (if (target.isAbsolute) target.path else target.absolutePath).replace('\\', '/')
		if (!File(rootUri).isDirectory) return NotADirectory
		val dao = storage.getCatalogCache()
		val existing = dao.listRomFolders().find { PackageHelpers.isSamePath(it.uri, rootUri) }
		// A path already listed, by PackageHelpers.isSamePath, is reported and never inserted
		// twice.
		if (existing != null) return ExtraSession()
		val rootId = dao.insertRomFolder(rootUri, File(rootUri).name.ifBlank { rootUri })
		// The row is read back after insert; a missing row throws instead of reporting success.
		if (dao.findRomFolder(rootId) == null) error("刚写入的 ROM 目录不见了")
		return DefaultSession()
	}

	internal fun installPackage(file: File, expected: ExpectedFullPack, onProgress: () -> Unit = {}): DownloadResult {
		// The new pack is checked before the open catalog is touched, so a bad file leaves the
		// current catalog in use.
		try {
			ArchiveScanner.openCatalog(file.absolutePath).close()
			PackDatabase.checkSchema(file)
		} catch (e: Exception) {
			return StringError("校验失败")
		}
		// The catalog is closed and detached before the file is replaced, and refreshCatalog
		// reopens it afterwards.
		db.close()
		storage.detachCatalog()
		val result = try {
			PackUtils.installPack(
					file,
					catalogFile,
					expected,
					EmptySetCache.cache.contains("catalog"),
					NumberSets.ONE_TO_FOUR,
					false,
					onProgress
			)
		} catch (e: Exception) {
			StringError("校验失败")
		}

		val opened = try {
			refreshCatalog()
		} catch (_: Exception) {
			return StringError("游戏库还没准备好")
		}

		// The "已是当前版本" error counts as a successful same-version install for the sync step below.
		val samePack = result is StringError && result.message == "已是当前版本"
		if ((result is ProgressPair || samePack) && opened is RangeProgress) {
			val needSync = userState.needsUpdate()
			try {
				userState.syncCatalog()
			} catch (_: Exception) {
				return StringError("游戏库还没准备好")
			}

			// A same-version pack that still needed a user-state update is reported as progress,
			// not as an error.
			if (samePack && needSync) {
				return ProgressPair(opened.start, opened.end)
			}
		}

		return result
	}

	internal fun getScanErrorIds(): Set<Long> {
		val raw = storage.getSyncTracker().getGlobalSetting("扫描读取出错")
		// Stored as comma-separated ids; blank gives an empty set and non-numeric entries are
		// skipped.
		return if (raw.isNullOrBlank()) emptySet() else raw.split(',').mapNotNull { it.toLongOrNull() }.toSet()
	}

	internal fun removeLocation(folderId: Long) {
		val dao = storage.getCatalogCache()
		for (location in dao.listFolderLocations(folderId)) {
			dao.db.delete("file_location", "location_id = ?", arrayOf(location.id.toString()))
		}
		dao.db.delete("rom_folder", "rom_folder_id = ?", arrayOf(folderId.toString()))
		val next = getScanErrorIds() - folderId
		// The setting is deleted rather than stored as an empty string once no ids remain.
		if (next.isEmpty()) {
			storage.getSyncTracker().deleteGlobalSetting("扫描读取出错")
		} else {
			storage.getSyncTracker().putGlobalSetting("扫描读取出错", next.toList().joinToString(","))
		}
	}

	internal fun refreshCatalog(): RestoreProgress {
		db = ArchiveScanner.openCatalog(catalogFile.absolutePath)
		val opened = storage.attachDatabase("catalog", catalogFile, NumberSets.ONE_TO_FOUR, true)
		sourceName = (opened as? RangeProgress)?.let { storage.attachMode }
		// Only RangeProgress leaves sourceVersion null; any unlisted result type throws
		// StartupException.
		sourceVersion = when (opened) {
			is RangeProgress -> null
			is NamedProgress -> opened.name
			is IndexedProgress -> "目录数据包的结构版本 ${opened.index} 认不出"
			else -> throw StartupException()
		}
		catalogHolder.setSystemClock(SettlementManager(storage, db, options, DefaultScanPool.instance))
		userState = WebDavClient(storage, db)
		videoStorage?.let {
			val snapshot = PackUtils.loadCatalogSnapshot(storage)
			// The snapshot, grouped entries and version change together under the store lock
			// before listeners run.
			synchronized(it.lock) {
				it.config = VideoCatalogSnapshot(snapshot.dataVersion, snapshot.preferredRegions.toMap(), snapshot.redirects.toMap())
				it.entriesByVersion = it.activeGen?.manifest?.let { f -> it.groupEntries(f) } ?: emptyMap()
				it.version++
				it.notifyListeners()
			}
		}
		return opened
	}

	fun shutdown(): CompletableFuture<Void> {
		val closed = synchronized(this) {
			// Repeat calls return the first future from shutdown itself, so teardown runs only
			// once.
			closeFuture?.let { return it }
			CompletableFuture<Void>().also { closeFuture = it }
		}
		val videoClosed = synchronized(this) {
			videoStorage?.shutdown()
		} ?: CompletableFuture.completedFuture(null)
		val syncClosed = syncSession?.stop() ?: CompletableFuture.completedFuture(null)
		val sessionClosed = synchronized(this) {
			activeSession?.let { session ->
				val tasks = pendingTasks
				session.close()
				tasks.add(CompletableFuture.runAsync(Runnable {
					try {
						session.waitTasks()
					} finally {
						for (device in session.sessions.values.toList()) {
							session.closeSession(device)
						}
					}
				}))
			}
			CompletableFuture.allOf(*pendingTasks.toTypedArray())
		}
		previewCache.cache = null
		// The returned future completes only after the writer drains and the sync, LAN and video
		// futures finish; their failures are ignored.
		val onDrained: () -> Unit = {
			CompletableFuture.allOf(syncClosed, sessionClosed, videoClosed).whenComplete { _, _ -> closed.complete(null) }
		}
		// The save writer stops taking work and reports back once its queue is drained.
		val writer = executor.writer
		writer.closing = true
		writerExecutor.execute { writer.drain(onDrained) }
		return closed
	}

	override fun close() {
		shutdown()
	}

	/**
	 * The user's answer to a backup registration's plan (the database's pending previews): a kept
	 * plan is approved, a declined one is not raised again. False when [key] no longer waits on [plan].
	 */
	internal fun answerRetention(key: String, plan: HistoryRetention, keep: Boolean): Boolean {
		val previews = storage.previews
		synchronized(previews) {
			if (previews.pending[key] != plan) return false
			previews.pending.remove(key)
			if (keep) previews.approved[key] = plan else previews.dismissed[key] = plan
		}
		return true
	}

	/** Registers the backups of the save [key] again, now with its approved plan. */
	internal fun applyRetention(key: String, plan: HistoryRetention) {
		WebDavClient(storage, dataDir).scanSessionBackups(key, null)
	}

	fun getVideoStorage(activity: Activity): VideoPackStore {
		synchronized(this) {
			// No video store is created once shutdown has started.
			if (closeFuture != null) {
				throw IllegalStateException("library is closing")
			}
			videoStorage?.let { return it }
			val filesDir = activity.filesDir
			val externalFilesDir = activity.getExternalFilesDir(null)
				?: throw LoadException("视频存储不在")
			val created =
				VideoPackStore(filesDir, externalFilesDir, PackUtils.loadCatalogSnapshot(storage))
			videoStorage = created
			return created
		}
	}

	internal fun openSession(
		activity: Activity,
		gate: Any,
		onSessionState: PluginAction,
		onGameChanged: BridgeThunk,
		onLanStateChanged: PluginAction,
		onSplash: SplashCallback
	): LanSyncSession = synchronized(this) {
		if (closeFuture != null) throw IllegalStateException("library is closing")
		activeSession?.let { return it }
		val created = LanSyncSession(
			activity.applicationContext,
			SaveManager(
				storage,
				dataDir,
				gate,
				{ onSessionState() as Boolean },
				{ onGameChanged() as String? }
			),
			onLanStateChanged,
			onSplash
		)
		activeSession = created
		created
	}
}

// The catalog-sync step under the names installPackage calls: whether the user data still needs
// normalizing to the new catalog, and the normalization itself.
private fun WebDavClient.needsUpdate(): Boolean = needsNormalization()

private fun WebDavClient.syncCatalog() = normalizeLibrary()

// The LAN session's teardown under the names shutdown calls: its worker pools are waited for,
// then any pairing session still open is closed.
private fun LanSyncSession.waitTasks() {
	for (pool in listOf(acceptor, connectionPool, serialExecutor)) {
		pool.shutdown()
		pool.awaitTermination(30L, TimeUnit.SECONDS)
	}
}

/** Pairing sessions still open, by the peer connection they talk over. */
private val LanSyncSession.sessions: Map<SyncConnection?, PairingSession>
	get() = synchronized(lock) { listOfNotNull(activeSession).associateBy { it.peer } }

private fun LanSyncSession.closeSession(session: PairingSession) {
	synchronized(lock) { if (activeSession === session) activeSession = null }
	session.abort()
}

/** A showcase shelf over [storage]: its cartridges, sort preferences and media pack. */
internal fun shelfOf(storage: LibraryDatabase): Shelf {
	val settings = storage.syncTracker
	val sortPrefs = lazy {
		SortPreferences(
			OperationFunction1(1, settings, SettingsDao::class.java, "getGlobalSetting", "getGlobalSetting(Ljava/lang/String;)Ljava/lang/String;", 0, 10),
			settings,
			OperationFunction1(1, settings, SettingsDao::class.java, "deleteGlobalSetting", "deleteGlobalSetting(Ljava/lang/String;)V", 0, 11),
		)
	}
	val catalog = WebDavClient(storage)
	return Shelf(storage, catalog, GameLookup(storage), sortPrefs, ShowcaseLoader(storage, catalog), null)
}
