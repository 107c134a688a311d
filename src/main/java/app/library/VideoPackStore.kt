/*
 * Keeps installed video packs as generation directories under packDir and keeps the store's state
 * as small JSON files under stateDir. Construction reads result.json, current.json and task.json,
 * loads the committed generation and settles any task that was interrupted. startTask runs at most
 * one operation at a time on a single worker thread. commitPointer switches current.json to a
 * generation, and install or installGeneration swaps the entries being served and bumps version.
 * Listeners receive a fresh snapshot on each change. openEntry counts open readers per generation,
 * so cleanupOrphans leaves those directories in place.
 */
package app.library

import android.system.ErrnoException
import android.system.OsConstants
import app.bridge.NamedThreadFactory
import app.library.FileNames.Companion.sha256Hex
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import kotlin.text.Charsets.UTF_8

class VideoPackStore(
  stateParent: File,
  packParent: File,
  var config: VideoCatalogSnapshot
) : AutoCloseable {
  /**
   * Holds current.json, result.json and task.json, each with its ".new" temporary.
   */
  val stateDir = File(stateParent, "video-state")
  /**
   * Holds one directory per generation, named to match PATTERN.
   */
  val packDir = File(packParent, "video-pack")
  /**
   * Receives named stage events such as "pointer-write" and "cleanup", and deletes directory
   * trees; hooks returns this same object.
   */
  val callbacks = SettlementManager()
  @JvmField val lock = Any()
  /**
   * A single worker thread, so tasks and the close completion run strictly in the order they were
   * submitted.
   */
  private val executor = Executors.newSingleThreadExecutor(NamedThreadFactory(15))
  /**
   * Insertion-ordered, so listeners are notified in the order they were added, and adding the same
   * listener again has no effect.
   */
  @JvmField internal val listeners = LinkedHashSet<(VideoSnapshot) -> Unit>()
  /**
   * Counts open entries per generation name; cleanupOrphans deletes only generations whose count
   * is zero or below.
   */
  val activeCounts = HashMap<String, Int>()
  /**
   * Incremented by each install and by shutdown; copied into every snapshot and into each
   * ScopedResource.
   */
  var version = 0L
  private var lastError: ErrorReason? = null
  var activeGen: Installed? = null
  var entriesByVersion: Map<Long, List<VideoGame>> = emptyMap()
  /**
   * Non-null while a task runs; startTask answers BUSY as long as this is set.
   */
  var pendingOp: VideoProgress? = null
  var lastResult: VideoResult? = null
  var generation: String? = null
  var resultPending = false
  var task: String? = null
  var operation: String? = null
  var pendingGen: Installed? = null
  var cancelled = false; var closed = false
  var closeFuture: CompletableFuture<Unit>? = null
  /**
   * Names a generation that cleanupOrphans must skip; when a task ends it is cleared and cleanup
   * runs again, unless the store is closing.
   */
  var ignoredGen: String? = null
  init { synchronized(lock) { loadState() } }

  val index: VideoCatalogSnapshot get() = config

  /**
   * Returns null when the store is closed, the index is null, no pack is active, the index has no
   * entries, the provider picks no clip, or the clip is not a readable regular file (symlinks are
   * not followed). For example, index 42 with entries, and a provider that returns clip "a.mp4",
   * opens activeGen's directory/a.mp4 and raises that generation's count from 0 to 1.
   */
  fun openEntry(index: Long?, provider: (Long, List<VideoGame>) -> VideoClip?): ScopedResource? = synchronized(lock) {
    if (closed || index == null) return null
    val active = activeGen ?: return null
    val entries = entriesByVersion[index] ?: return null
    val clip = provider(index, entries) ?: return null
    val file = File(active.directory, clip.file.path)
    if (!Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS) || !file.canRead()) return null
    val generation = active.info.generation
    // Keeps the generation from being cleaned up while the entry is open
    activeCounts[generation] = (activeCounts[generation] ?: 0) + 1
    ScopedResource(generation, version, index, clip.key, file.absolutePath, clip.durationMs, clip.hasAudio, clip.firstNonBlackMs, SyncTask(this, 10, generation))
  }

  /**
   * Groups manifest games by game id. Catalog redirects apply only when the catalog's dataVersion
   * is newer than the catalog version the manifest records. Ids missing from preferredRegions are
   * dropped, and each group is sorted with the GameIdComparator for its id. For example, with
   * catalog 5, manifest catalog 4 and redirect 10→12, game 10 lands in group 12, and that group is
   * kept only if 12 is in preferredRegions.
   */
  fun groupEntries(manifest: VideoManifest): Map<Long, List<VideoGame>> {
    val redirects = if (config.dataVersion > manifest.catalogDataVersion) config.redirects else emptyMap()
    return manifest.games.map { it to gameId(it.id, redirects) }
      .groupBy({ it.second }, { it.first }).filterKeys { it in config.preferredRegions }
      .mapValues { (index, list) -> list.sortedWith(GameIdComparator(index)) }
  }

  // A game id the catalog redirected is grouped under its new id.
  private fun gameId(id: Long, redirects: Map<Long, Long>): Long = redirects[id] ?: id

  /**
   * Reads cancelled under lock, so it observes a cancel set by shutdown on another thread.
   */
  fun throwIfCancelled() { synchronized(lock) { if (cancelled) throw StatusException(ErrorReason.CANCELLED, null) } }
  override fun close() { shutdown() }

  /**
   * Deletes each owned generation directory that is not the committed one, not ignoredGen and not
   * held open. A failure on one directory is swallowed, so the rest are still tried. This method
   * does not take lock itself.
   */
  fun cleanupOrphans() {
    if (!Files.isDirectory(packDir.toPath(), LinkOption.NOFOLLOW_LINKS)) return
    packDir.listFiles().orEmpty().forEach { file ->
      if (file.name != generation && file.name != ignoredGen && (activeCounts[file.name] ?: 0) <= 0 && isOwnedGeneration(file)) {
        try { callbacks.send("cleanup"); callbacks.deleteTree(file) } catch (error: Exception) {}
      }
    }
  }

  /**
   * The PATTERN check runs before the path is built, so only a generation-shaped name directly
   * under packDir can be deleted. A missing generation is a no-op, but a missing packDir throws.
   */
  fun deleteGeneration(value: String) {
    if (!PATTERN.matches(value)) throw FileNames.fail()
    if (!Files.isDirectory(packDir.toPath(), LinkOption.NOFOLLOW_LINKS)) throw IOException("video storage unavailable")
    val target = File(packDir, value)
    if (Files.isDirectory(target.toPath(), LinkOption.NOFOLLOW_LINKS)) callbacks.deleteTree(target)
  }

  /**
   * Later calls return the first future unchanged. The store is cancelled unless the running task
   * is already COMMITTING. Version is bumped so listeners get one final snapshot before the
   * listener set is cleared.
   */
  fun shutdown(): CompletableFuture<Unit> {
    val first: CompletableFuture<Unit>
    synchronized(lock) {
      val existing = closeFuture
      if (existing != null) return existing
      // A task that is already committing is allowed to finish
      closed = true; if (pendingOp?.phase != OpState.COMMITTING) cancelled = true
      first = CompletableFuture<Unit>(); closeFuture = first; version += 1; notifyListeners(); listeners.clear()
      // Completion is queued behind any running task on the single thread, so the future completes
      // only after that task's finally block has reset the state.
      executor.execute { first.complete(Unit) }; executor.shutdown()
    }
    return first
  }

  /**
   * Writes current.json first and updates the in-memory generation and task only after the write
   * succeeds, so memory never runs ahead of disk. IOExceptions become SPACE or WRITE; any other
   * failure that is not a StatusException becomes COMMIT.
   */
  fun commitPointer(currentTask: String, value: String?) {
    try {
      val pointer = JSONObject().put("task", currentTask).put("generation", value ?: JSONObject.NULL).toString()
      try { writeAtomic("current.json", pointer, true) }
      catch (error: IOException) { throw classifyIoError(error) }
    } catch (error: StatusException) { throw error } catch (error: Exception) { throw StatusException(ErrorReason.COMMIT, null) }
    generation = value; task = currentTask
    callbacks.send("pointer-committed")
  }

  private fun loadState() {
    try {
      val resultFile = readJsonFile("result.json")
      if (resultFile != null) { lastResult = parseJobRecord(resultFile.getJSONObject("result")); resultPending = resultFile.getBoolean("pending") }
      val stateFile = readJsonFile("current.json")
      // A stored generation that fails PATTERN makes require throw; the outer catch then records
      // READ, and the task and cleanup steps are skipped.
      val value = stateFile?.takeIf{!it.isNull("generation")}?.getString("generation")?.also { require(PATTERN.matches(it)) { FileNames.fail() } }
      generation = value
      value?.let {
        // If loading fails, generation stays set but activeGen stays null, so nothing is served
        // and READ is reported.
        try { loadGeneration(it).also { gen -> activeGen = gen; entriesByVersion = groupEntries(gen.manifest) } }
        catch (error: Exception) { lastError = ErrorReason.READ }
      }
      // A task record still present at startup means the previous task did not finish its cleanup.
      val taskFile = readJsonFile("task.json") ?: recoverTask()
      if (taskFile != null) {
        val id = taskFile.getString("task")
        val previous = lastResult
        // A task without a recorded result was interrupted unless its pointer was committed
        if (previous?.taskId != id) {
          // The task succeeded if current.json names it, meaning its pointer was committed. For
          // example, task "t1" with current.json task "t1" gives success with the active pack
          // info; otherwise the result is INTERRUPTED with no pack.
          val success = stateFile?.optString("task") == id
          val operation = taskFile.getString("operation")
          lastResult = VideoResult(id, operation, success, if (success) null else ErrorReason.INTERRUPTED, if (success) activeGen?.info else null)
          resultPending = true
          saveResult()
        }
        // optString gives "" when the key is absent, which fails PATTERN, so nothing is deleted;
        // the committed generation is never deleted.
        val stale = taskFile.optString("generation")
        try { if (PATTERN.matches(stale) && stale != generation) deleteGeneration(stale) }
        catch (error: Exception) { cleanupOrphans(); return }
        // The task files are removed only after the result is saved and the stale generation is
        // gone.
        Files.deleteIfExists(File(stateDir, "task.json").toPath()); Files.deleteIfExists(File(stateDir, "task.json.new").toPath())
      }
      cleanupOrphans()
    } catch (error: Exception) { lastError = ErrorReason.READ }
  }

  /**
   * Requires lastResult to be non-null. It is written in the layout parseJobRecord reads back,
   * without the pointer's tolerance for a failed rename.
   */
  fun saveResult() {
    val result = lastResult!!
    val pack = result.pack
    val record = JSONObject().put("task", result.taskId).put("operation", result.operation).put("success", result.success)
      .put("reason", result.reason?.name ?: JSONObject.NULL)
      .put("pack", pack?.let { JSONObject().put("generation", it.generation).put("version", it.dataVersion).put("catalog", it.catalogDataVersion)
        .put("games", it.gameCount).put("bytes", it.bytes) } ?: JSONObject.NULL)
      .put("missing", result.missingBytes ?: JSONObject.NULL)
    val json = JSONObject().put("result", record).put("pending", resultPending).toString()
    try { writeAtomic("result.json", json, false) }
    catch (error: IOException) { throw classifyIoError(error) }
  }

  fun snapshot(): VideoSnapshot = VideoSnapshot(activeGen?.info, lastError, version, pendingOp, lastResult, resultPending)

  /**
   * Returns a failed BUSY result, without running anything, when the store is closed or a task is
   * already pending. Otherwise it clears cancelled, publishes a CHECKING progress and queues the
   * action on the worker thread.
   */
  fun startTask(operation: String, action: (Any?) -> Any?): CompletableFuture<VideoResult> {
    val task = UUID.randomUUID().toString(); val result = CompletableFuture<VideoResult>()
    return synchronized(lock) {
      if (closed || pendingOp != null) return CompletableFuture.completedFuture(VideoResult("", operation, false, ErrorReason.BUSY))
      cancelled = false; this.operation = operation
      pendingOp = VideoProgress(task, OpState.CHECKING, 0L, null); notifyListeners()
      executor.execute {
        // The caller's future completes only once the store is idle again, so it may start the next task.
        val outcome = CompletableFuture<VideoResult>()
        try {
          // BackgroundTask kind 2 runs the action with the task id, keeps its result as lastResult
          // and completes the outcome with it.
          throwIfCancelled(); app.bridge.BackgroundTask(this, task, operation, action, outcome, 2).run()
        } catch (error: Exception) { outcome.completeExceptionally(error) }
        finally {
          synchronized(lock) {
            // Per-task state is cleared on success, failure and cancellation alike, which makes
            // the store idle for the next startTask.
            this.task = null; this.operation = null; pendingGen = null
            pendingOp = null; if (ignoredGen != null && closeFuture == null) { ignoredGen = null; cleanupOrphans() }; notifyListeners()
          }
        }
        outcome.whenComplete { value, error -> if (error != null) result.completeExceptionally(error) else result.complete(value) }
      }; result
    }
  }

  /**
   * The new listener is called at once, under lock, with the current snapshot, so it never misses
   * the state from before it was registered.
   */
  fun addListener(listener: (VideoSnapshot) -> Unit): ListenerHandle = synchronized(lock) {
    listeners += listener; listener(snapshot()); ListenerHandle(this, listener)
  }

  fun notifyListeners() {
    // Iterates over a copy, so the set may change during delivery. A throwing listener is ignored
    // and the others still receive the snapshot.
    val value = snapshot(); listeners.toList().forEach { try { it(value) } catch (error: Exception) {} }
  }

  /** BackgroundTask's name for the stage hooks. */
  val hooks: SettlementManager get() = callbacks

  /**
   * Forwards to the companion classifier; missing is kept only when the error means a full disk.
   */
  fun classifyIoError(error: IOException, missing: Long?): StatusException = Companion.classifyIoError(error, missing)

  /** Serves [generation], or nothing for null (a removed pack), with its entries. */
  fun install(generation: Installed?, entries: Map<Long, List<VideoGame>>) {
    activeGen = generation; entriesByVersion = entries; lastError = null; version += 1; notifyListeners()
  }

  /**
   * Same steps as install: replace the served generation and entries, clear lastError, bump
   * version and notify listeners.
   */
  fun installGeneration(generation: Installed?, entries: Map<Long, List<VideoGame>>) {
    activeGen = generation; entriesByVersion = entries; lastError = null; version += 1; notifyListeners()
  }

  // Recovers a task whose task.json was not yet renamed into place
  fun recoverTask(): JSONObject? {
    if (!File(stateDir, "task.json.new").exists()) return null
    // If the file is unreadable or lacks a string task or an operation of import or remove, an
    // import task with a random id is assumed instead, so recovery still runs.
    return (try { readJsonFile("task.json.new") } catch (error: Exception) { null })
      ?.takeIf{it.opt("task") is String && it.optString("operation") in setOf("import", "remove")}
      ?: JSONObject().put("task", UUID.randomUUID().toString()).put("operation", "import")
  }

  fun readJsonFile(name: String): JSONObject? {
    // A missing file gives null; a file over 64 KiB fails before it is parsed.
    val file = File(stateDir, name); if (!file.exists()) return null
    if (file.length() > 65_536) throw FileNames.fail()
    return JSONObject(file.readText(UTF_8))
  }

  fun loadGeneration(value: String): Installed {
    if (!Files.isDirectory(packDir.toPath(), LinkOption.NOFOLLOW_LINKS)) throw IOException("storage unavailable")
    // Only owned generation directories are loaded, and the manifest is capped at 8 MiB.
    val directory = File(packDir, value); if (!isOwnedGeneration(directory)) throw IOException("generation unavailable")
    val manifestFile = File(directory, "manifest.json")
    if (!Files.isRegularFile(manifestFile.toPath(), LinkOption.NOFOLLOW_LINKS) || manifestFile.length() > 8 * 1024 * 1024) throw FileNames.fail()
    val manifestBytes = manifestFile.readBytes(); val manifest = parsePack(manifestBytes)
    val marker = File(directory, ".complete")
    if (!Files.isRegularFile(marker.toPath(), LinkOption.NOFOLLOW_LINKS) || marker.length() > 65_536) throw FileNames.fail()
    val markerJson = JSONObject(marker.readText(UTF_8))
    // The ".complete" marker must record the manifest's SHA-256 and its data version, so a
    // manifest that was changed or partly written is refused.
    if (markerJson.getString("sha256") != sha256Hex(manifestBytes) || markerJson.getLong("data_version") != manifest.dataVersion) throw FileNames.fail()
    return Installed(VideoPackInfo(value, manifest.dataVersion, manifest.catalogDataVersion, manifest.games.size, manifest.totalSize()), manifest, directory)
  }

  // Writes to a ".new" file, syncs it and renames it over the target; for the pointer a failed rename
  // is tolerated when the target already holds the same content
  fun writeAtomic(name: String, json: String, sync: Boolean) {
    SyncFileUtils.ensureDirectory(stateDir)
    val target = File(stateDir, name); val temporary = File(stateDir, "$name.new")
    FileOutputStream(temporary).use { output -> output.write(json.toByteArray(UTF_8)); SyncFileUtils.stepSink(output.fd) }
    callbacks.send(if (sync) "pointer-write" else "state-write")
    try { SyncFileUtils.syncDispatch(temporary, target) }
    catch (error: Exception) {
      if (!sync || try { target.readText(UTF_8) != json } catch (readError: Exception) { true }) throw error
    }
    // A failed directory sync is ignored for the pointer but propagates for other state files.
    if (sync) {
      try { SyncFileUtils.syncDirectory(stateDir) } catch (error: Exception) {}
    } else SyncFileUtils.syncDirectory(stateDir)
  }

  fun writeOwnedFile(file: File, bytes: ByteArray) {
    try {
      // Signals "marker-write" for the ".complete" marker and "owned-write" for any other file,
      // before writing.
      callbacks.send(if (file.name == ".complete") "marker-write" else "owned-write")
      FileOutputStream(file).use { output -> output.write(bytes); SyncFileUtils.stepSink(output.fd) }
    }
    catch (error: IOException) { throw classifyIoError(error) }
  }

  companion object {
    /**
     * "gen-" followed by a lowercase hex UUID in 8-4-4-4-12 groups.
     */
    private val PATTERN = Regex("gen-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
    // A generation directory is ours only if its ".owned" marker holds exactly its own name
    fun isOwnedGeneration(directory: File): Boolean {
      if (!PATTERN.matches(directory.name) || !Files.isDirectory(directory.toPath(), LinkOption.NOFOLLOW_LINKS)) return false
      val marker = File(directory, ".owned"); return try {
        // The length is checked before the read, so a large or foreign marker is rejected without
        // reading it in full.
        Files.isRegularFile(marker.toPath(), LinkOption.NOFOLLOW_LINKS) && marker.length() == directory.name.length.toLong() && marker.readText(UTF_8) == directory.name
      } catch (error: Exception) { false }
    }
    /**
     * Joins file key, size and modification time, so replacing or rewriting the file changes the
     * string; a null file key prints as "null".
     */
    fun fileFingerprint(file: File): String { val attr = Files.readAttributes(file.toPath(), BasicFileAttributes::class.java); return "${attr.fileKey()}:${attr.size()}:${attr.lastModifiedTime()}" }
    // Reports SPACE when any cause in the chain signals a full disk, WRITE otherwise
    fun classifyIoError(error: IOException, missing: Long? = null): StatusException {
      var value: Throwable? = error
      val isFull = generateSequence(value) { it.cause }.any { it.message?.contains("ENOSPC", true) == true
        || it.message?.contains("No space left", true) == true || (it as? ErrnoException)?.errno == OsConstants.ENOSPC }
      // missing is reported only for SPACE and is clamped at zero, so -5 becomes 0.
      return StatusException(if (isFull) ErrorReason.SPACE else ErrorReason.WRITE, if (isFull) missing?.coerceAtLeast(0) else null)
    }
  }
}

// Reads back the result record that saveResult writes.
private fun parseJobRecord(json: JSONObject): VideoResult {
  // optJSONObject gives null for a JSON null pack, so a result without a pack reads back as null.
  val pack = json.optJSONObject("pack")?.let {
    VideoPackInfo(it.getString("generation"), it.getLong("version"), it.getLong("catalog"), it.getInt("games"), it.getLong("bytes"))
  }
  // An unknown reason name makes valueOf throw; during loadState that ends in READ.
  return VideoResult(json.getString("task"), if (json.isNull("operation")) null else json.getString("operation"), json.getBoolean("success"),
    if (json.isNull("reason")) null else ErrorReason.valueOf(json.getString("reason")), pack, if (json.isNull("missing")) null else json.getLong("missing"))
}
