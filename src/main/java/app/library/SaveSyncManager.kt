/*
 * Keeps save sync state for a saves root: it receives save copies from other devices, commits them
 * only when the on-disk state still matches what the sender expected, and records the copies they
 * replace in a per-base history. Writes are first collected as a map from file name to bytes. The
 * receive paths run compareAndCommit-style checks, call buildSaveFiles, then buildSyncFiles, and
 * finally pass the map to SaveExchange.writeExchange, all while holding SaveFiles.lock. History is
 * stored as a JSON index plus object files named by the SHA-256 hex of their bytes, and
 * parseHistory reads back the same layout. The three untyped fields hold different objects
 * depending on the constructor, and each method casts them to the shape it needs.
 */
package app.library

import app.bridge.DispatchFunction2
import app.library.SyncCompatibility as ContentStatus
import app.library.SyncHistoryGroup as EntryKey
import app.library.SyncFileUtils as DirectoryFiles
import app.library.ScopedLocks as AccessTracker
import app.library.LockKind as AccessKind
import app.library.SyncSaveBinding as SaveProfileTarget
import app.library.Shelf as GameLibrary
import app.library.IdentificationRepository as LibraryReporter
import app.capture.ManifestCodec
import app.library.PackageHelpers as ProfileLayouts
import app.bridge.SaveState
import app.capture.HistoryRetention
import app.capture.SaveLayout
import app.capture.SaveProfileRegistry
import app.capture.SyncActivityLocks
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.Serializable

/**
 * Shared holder for save sync state. Depending on the constructor it is a set of per-game caches,
 * a report exporter, the sync manager for a saves root, or the sync history store of one base.
 */
internal class SaveSyncManager {
    /**
     * Depends on the constructor: a cache map, the report directory, or the saves root. Methods
     * cast it, so calling a method on an instance built by a different constructor fails with
     * ClassCastException.
     */
    @JvmField
    val storage: Serializable

    /**
     * Depends on the constructor: a cache map, the game library, the local device id (sync
     * manager), or the save base name (history store). deviceDir and parseEntryKey read it as a
     * String.
     */
    @JvmField
    val identity: Any

    /**
     * Depends on the constructor: a cache map, the report exporter, the block check that commit
     * paths invoke with a base, or the device string that historyFromMap passes to planSaveSync.
     */
    @JvmField
    val support: Any

    /**
     * Cache form: all three fields are empty maps keyed by sha1, and forget is the only shown
     * method that uses this shape.
     */
    constructor() {
        storage = LinkedHashMap<String, Any?>()
        identity = LinkedHashMap<String, Any?>()
        support = LinkedHashMap<String, Any?>()
    }

    /**
     * Report form, used by exportSnapshot: the reporter is built over the library's database.
     */
    constructor(library: GameLibrary, directory: File) {
        identity = library
        storage = directory
        support = LibraryReporter(library.database)
    }

    /**
     * Sync-manager form: storage is the saves root, identity is this device's id, and the block
     * check returns true for a base that must not be written now.
     */
    constructor(savesRoot: File, deviceId: String, blockCheck: (String) -> Any?) {
        storage = savesRoot
        identity = deviceId
        support = blockCheck
    }

    /**
     * History-store form with the device string fixed to "local". buildSaveFiles creates stores
     * this way.
     */
    constructor(savesRoot: File, base: String) : this(savesRoot, base, "local")

    /**
     * History-store form for one base. The require rejects any base that is neither a sha1 name
     * nor a set/multi name, throwing IllegalArgumentException before the instance is usable.
     */
    constructor(savesRoot: File, base: String, device: String) {
        storage = savesRoot
        identity = base
        support = device
        require(SaveFiles.isSha1Name(base) || SaveFiles.isSetOrMultiName(base))
    }

    /**
     * Entry point for a received save document. It validates that both documents describe the same
     * save, then routes plain saves to receiveSave and profile saves to commitReceivedProfile
     * under an activity lock. The returned SyncResult tells the caller whether the copy was
     * written, blocked, or must be compared again.
     */
    @Throws(IOException::class)
    fun receiveSaveDocument(
        expected: SyncSaveDocument,
        incoming: SyncSaveDocument,
        record: String?,
        identityTargets: Map<String, ByteArray?>,
        retention: HistoryRetention?
    ): SyncResult {
        // No modification times are carried over to the written files on either path.
        val modified = emptyMap<String, Long>()
        // The lock covers validation, the compare against disk, and the write. JVM monitors are
        // reentrant, so the nested synchronized block in receiveSave does not deadlock.
        synchronized(SaveFiles.lock) {
            // Both documents must name the same basename and ROM size, otherwise require throws
            // IllegalArgumentException.
            require(expected.saveBasename == incoming.saveBasename && expected.romSize == incoming.romSize)
            val expectedSnapshot = expected.snapshot
            val incomingSnapshot = incoming.snapshot
            // Expected and incoming copies must belong to the same sync unit.
            require(expectedSnapshot.content.unit == incomingSnapshot.content.unit)
            val profile = incoming.profile
            // A null profile marks a plain save, so the expected document must not carry a profile
            // either.
            if (profile == null) {
                require(expected.profile == null)
                return receiveSave(
                    incoming.saveBasename, expectedSnapshot, incomingSnapshot, record, identityTargets, modified, retention
                )
            }
            val expectedProfile = expected.profile
            // The expected document may lack a profile, but if it has one it must equal the
            // incoming profile.
            require(expectedProfile == null || expectedProfile == profile)
            // acquire returning null means the saves root is busy; the caller gets BLOCKED and
            // nothing is read or written.
            val activity = SyncActivityLocks.acquire(storage as File) ?: return SyncResult.BLOCKED
            // use closes the activity lock when the commit returns or throws.
            return activity.use {
                // The lambda runs after the file map is built and before writeExchange. It plans
                // retention for exactly those files, tagged "sync-save:<base>:<digest of
                // targets>", and calls requireConfirmation with the caller's retention, so an
                // exception there prevents the write.
                commitReceivedProfile(
                    incoming.saveBasename, profile, expected.snapshot, incoming.snapshot, identityTargets, modified
                ) { files ->
                    SyncUtils.planSaveSync(
                        storage as File,
                        incoming.saveBasename,
                        identity as String,
                        "sync-save:${incoming.saveBasename}:${SyncUtils.digestTargets(files)}",
                        files
                    ).requireConfirmation(retention)
                }
            }
        }
    }

    /** Builds the history index and object files for [current] merged with [update]. */
    fun buildSyncFiles(
        current: SyncHistoryArchive,
        update: SyncHistoryArchive,
        includeReplaced: Boolean = false,
        trusted: Set<String> = emptySet()
    ): LinkedHashMap<String, ByteArray?> {
        // Builds the history files for a history-store instance, where identity is the base.
        val incoming = update.history
        val base = identity as String
        // Every active entry and every retired key in the update must belong to this store's base,
        // so one base's history never absorbs another's.
        require(incoming.activeEntries().all { it.group.saveBasename == base })
        require(incoming.retired.keys.all { it.saveBasename == base })
        val merged = current.history.mergeWith(incoming)
        val knownContents = current.contents
        // When both sides carry the same content id, the update's copy wins because map plus keeps
        // the right-hand value.
        val allContents = knownContents + update.contents
        // Contents are kept only for hashes that some active merged entry still references, so
        // unreferenced contents drop out of the index.
        val contents = merged.activeEntries().map { it.contentHash }.toSet().associateWith { contentId ->
            val content = allContents[contentId] ?: throw IllegalStateException("incomplete history unit")
            // The content must hash to the id it is filed under.
            require(content.digest == contentId) { "history hash mismatch" }
            // Content that is new to this store and not in trusted must pass its own compatibility
            // check as OK or INCOMPATIBLE; any other status is rejected as damaged.
            require(
                knownContents.containsKey(contentId) || contentId in trusted ||
                    content.checkCompatibility(null) in setOf(ContentStatus.OK, ContentStatus.INCOMPATIBLE)
            ) { "damaged history content" }
            // Each entry pointing at this content must have a purpose whose unit, via
            // unitForReplacedTag, equals the content's unit.
            require(
                merged.activeEntries().filter { it.contentHash == contentId }
                    .all { unitForReplacedTag(it.group.purpose) == content.unit }
            )
            content
        }
        // Ordered map of file name to bytes. A null value means no content for that name in the
        // resulting set.
        val files = LinkedHashMap<String, ByteArray?>()
        val retired = merged.retired
        // Only when asked, this drops on-disk "<base>.<path>.replaced" files whose copy is
        // recorded in history, has been retired, and is not referenced by the merged result.
        if (includeReplaced) {
            for (unit in SyncUnit2.entries) {
                // Reads the current replaced files of this unit from the base directory, which
                // deviceDir resolves to for a history store.
                val replaced = SyncUnit(unit, unit.paths.associateWith { path ->
                    SaveFiles.readBytesOrNull(SaveFiles.memberFile(deviceDir(), base, "$path.replaced"))
                })
                if (replaced.isEmpty) continue
                val local = current.history.activeEntries().filter {
                    it.group.purpose == unitReplacedTag(unit) && it.contentHash == replaced.digest
                }
                // A replaced copy that the current history never recorded is left on disk.
                if (local.isEmpty()) continue
                // Keep replaced copies that are still referenced by a live history entry.
                if (local.any { it.sequence > (retired[it.group] ?: 0L) }) continue
                // If the merged history still has an active entry for this copy, the files must
                // stay.
                if (merged.activeEntries().any {
                        it.group.purpose == unitReplacedTag(unit) && it.contentHash == replaced.digest
                    }
                ) continue
                // The copy was recorded, is now retired, and is unreferenced, so each of its paths
                // is cleared.
                for (path in unit.paths) {
                    files["$base.$path.replaced"] = null
                }
            }
        }
        // Each non-null file of each kept content becomes one object file named by its SHA-256
        // hex. Equal bytes share one name and are stored once.
        val objectNames = LinkedHashSet<String>()
        for (content in contents.values) {
            for (bytes in content.copyContents().values.filterNotNull()) {
                val name = "sync-history-${shortSha256(bytes)}.data"
                objectNames += name
                files[name] = bytes
            }
        }
        // Object files on disk that no kept content references are cleared. Only names of the
        // exact form sync-history-<64 hex>.data are touched.
        for (file in DirectoryFiles.listFiles(deviceDir())) {
            if (Regex("sync-history-[0-9a-f]{64}\\.data").matches(file.name) && file.name !in objectNames) {
                files[file.name] = null
            }
        }
        val protectedEntries = merged.protectedEntries
        // Choices from the update override the current ones for the same conflict, and a choice
        // survives only while its conflict is still protected.
        val choices = (current.choices + update.choices).filterKeys { protectedEntries.containsKey(it) }
        val retiredJson = JSONArray()
        // Retired groups are written without their base; parseEntryKey restores it from identity
        // on read.
        for ((key, through) in retired) {
            retiredJson.put(
                JSONObject().put("source", key.sourceDevice).put("purpose", key.purpose).put("through", through)
            )
        }
        val protectedJson = JSONObject()
        for ((conflict, entries) in protectedEntries) {
            protectedJson.put(conflict, encodeEntries(entries))
        }
        val contentsJson = JSONObject()
        for ((contentId, content) in contents) {
            val filesJson = JSONObject()
            for ((path, bytes) in content.copyContents()) {
                // Each path maps to its object file's hash, or JSON null when the content has no
                // file for that path.
                filesJson.put(path, bytes?.let { shortSha256(it) } ?: JSONObject.NULL)
            }
            contentsJson.put(contentId, JSONObject().put("unit", content.unit.name).put("files", filesJson))
        }
        val choicesJson = JSONObject()
        for ((conflict, choice) in choices) {
            val value = choice.value
            choicesJson.put(
                conflict,
                JSONObject().put("unit", choice.unit.name).put("hash", value.contentHash ?: JSONObject.NULL)
                    .put("revision", JSONObject(value.revision.counts))
            )
        }
        // Index version 1. parseHistory rejects any other version and reads the entries, retired,
        // protected, resolved, contents and choices keys written here.
        val index = JSONObject().put("version", 1).put("entries", encodeEntries(merged.entries)).put("retired", retiredJson)
            .put("protected", protectedJson).put("resolved", JSONArray(merged.resolved.toList()))
            .put("contents", contentsJson).put("choices", choicesJson).toString()
        // The index is added after all object files and deletions in the map.
        files["sync-history-index.json"] = index.toByteArray(Charsets.UTF_8)
        return files
    }

    /**
     * Plain-save counterpart of the profile path in receiveSaveDocument. It takes the activity
     * lock, returns BLOCKED when the root is busy, and otherwise commits with the same retention
     * confirmation before writing.
     */
    fun receiveSave(
        base: String,
        expected: SyncSaveSnapshot,
        incoming: SyncSaveSnapshot,
        record: String?,
        identityTargets: Map<String, ByteArray?>,
        modified: Map<String, Long>,
        retention: HistoryRetention?
    ): SyncResult {
        synchronized(SaveFiles.lock) {
            val activity = SyncActivityLocks.acquire(storage as File) ?: return SyncResult.BLOCKED
            return activity.use {
                commitReceivedSave(base, expected, incoming, record, identityTargets, modified) { files ->
                    SyncUtils.planSaveSync(
                        storage as File,
                        base,
                        identity as String,
                        "sync-save:$base:${SyncUtils.digestTargets(files)}",
                        files
                    ).requireConfirmation(retention)
                }
            }
        }
    }

    /**
     * Publishes a history update together with extra target files. Files generated from the update
     * overwrite targets with the same name. The combined set is planned and confirmed against
     * retention, then written to deviceDir under the "sync-history" tag, all under SaveFiles.lock.
     */
    fun publishArchive(update: SyncHistoryArchive, targets: Map<String, ByteArray?>, retention: HistoryRetention?) {
        synchronized(SaveFiles.lock) {
            val files = targets + historyFiles(update)
            historyFromMap(files).requireConfirmation(retention)
            SaveExchange.writeExchange(deviceDir(), "sync-history", files, emptyMap())
        }
    }

    /**
     * Commits a received plain save only if disk still matches expected. Checks run in this order:
     * missing value gives UNAVAILABLE, hash mismatch gives DAMAGED, then the compatibility status
     * is mapped, then the block check, and finally the compare against disk. For example, if
     * another device changed the unit in the meantime, the current value differs from expected and
     * the result is RECOMPARE, with nothing written.
     */
    @Suppress("UNCHECKED_CAST")
    fun commitReceivedSave(
        base: String,
        expected: SyncSaveSnapshot,
        incoming: SyncSaveSnapshot,
        record: String?,
        identityTargets: Map<String, ByteArray?>,
        modified: Map<String, Long>,
        beforeWrite: ((Map<String, ByteArray?>) -> Unit)?
    ): SyncResult {
        // The same base-name rule as the history-store constructor, checked again because the base
        // arrives from the caller.
        require(SaveFiles.isSha1Name(base) || SaveFiles.isSetOrMultiName(base))
        require(expected.content.unit == incoming.content.unit)
        // A snapshot without a value cannot be committed.
        val value = incoming.value ?: return SyncResult.UNAVAILABLE
        // The value must describe exactly this content.
        if (value.contentHash != incoming.content.digest) return SyncResult.DAMAGED
        val status = incoming.content.checkCompatibility(null)
        // INCOMPATIBLE and an unsupported object fingerprint each get their own result; every
        // other non-OK status counts as damaged.
        if (status != ContentStatus.OK) {
            return when (status) {
                ContentStatus.INCOMPATIBLE -> SyncResult.INCOMPATIBLE
                ContentStatus.UNSUPPORTED_OBJECT_FINGERPRINT -> SyncResult.FINGERPRINT
                else -> SyncResult.DAMAGED
            }
        }
        // The block check is invoked only after the incoming copy is known to be valid. Its true
        // result wins over everything below.
        if ((support as (String) -> Boolean).invoke(base)) return SyncResult.BLOCKED
        val dir = SaveFiles.resolveSaveFile(storage as File, base)
        // Recovery cleanup runs before the directory is read for comparison.
        SaveFiles.cleanupRecovery(dir)
        val expectedContent = expected.content
        val current = readUnit(base, expectedContent.unit)
        // Both the stored value and the on-disk digest must match what the sender saw; either
        // difference returns RECOMPARE.
        if (current.value != expected.value || current.content.digest != expectedContent.digest) return SyncResult.RECOMPARE
        val files = buildSaveFiles(base, current, incoming, record, identityTargets)
        // Optional hook, such as the retention check in receiveSave, that runs after the files are
        // built and before anything is written.
        beforeWrite?.invoke(files)
        SaveExchange.writeExchange(dir, "sync-receive", files, modified)
        return SyncResult.COMMITTED
    }

    /**
     * Profile-tree counterpart of commitReceivedSave. Incoming files are keyed by paths relative
     * to the save directory, and values live in the profile metadata file under profileKey(core,
     * unit). An INCOMPATIBLE copy is parked rather than rejected.
     */
    @Suppress("UNCHECKED_CAST")
    @Throws(IOException::class)
    fun commitReceivedProfile(
        base: String,
        profile: SaveProfileTarget,
        expected: SyncSaveSnapshot,
        incoming: SyncSaveSnapshot,
        identityTargets: Map<String, ByteArray?>,
        modified: Map<String, Long>,
        beforeWrite: (Map<String, ByteArray?>) -> Unit
    ): SyncResult {
        val value = incoming.value ?: return SyncResult.UNAVAILABLE
        val content = incoming.content
        if (value.contentHash != content.digest) return SyncResult.DAMAGED
        // Only content built as profile content is accepted on this path.
        if (!content.isProfile) return SyncResult.DAMAGED
        // Compatibility here is checked against the target profile, not against null as on the
        // plain-save path.
        val status = content.checkCompatibility(profile)
        val root = storage as File
        var sourceDevice = incoming.sourceDevice
        if (status != ContentStatus.OK) {
            // The parked document is written as "sync-unapplied-<digest>.json.hold" with ROM size
            // 0 and reported as COMMITTED. When the digest is null, nothing is written but
            // COMMITTED is still returned.
            if (status == ContentStatus.INCOMPATIBLE) {
                // Park the incompatible copy so it can be applied once the profile supports it.
                val document = SyncSaveDocument(base, 0L, SyncSaveSnapshot(content, value, sourceDevice), profile)
                val digest = content.digest
                if (digest != null) {
                    val dir = SaveFiles.resolveSaveFile(root, base)
                    DirectoryFiles.ensureDirectory(dir)
                    SaveFiles.writeFile(
                        File(dir, "sync-unapplied-$digest.json.hold"),
                        SyncCodec.encodeSaveDocument(document),
                        null
                    )
                }
                return SyncResult.COMMITTED
            }
            return when (status) {
                ContentStatus.UNSUPPORTED_OBJECT_FINGERPRINT -> SyncResult.FINGERPRINT
                else -> SyncResult.DAMAGED
            }
        }
        // As on the plain path, the block check runs only after the content is validated.
        if ((support as (String) -> Boolean).invoke(base)) return SyncResult.BLOCKED
        val dir = SaveFiles.resolveSaveFile(root, base)
        SaveFiles.cleanupRecovery(dir)
        // With no registered profile, the current state is treated as an empty unit with no member
        // keys, no value and no source.
        val saveProfile = SaveProfileRegistry.find(profile.profileId)
        val core = profile.core
        val unit = content.unit
        val current: SyncSaveSnapshot
        if (saveProfile == null) {
            val files = emptyMap<String, ByteArray?>()
            val keys = emptyList<String>()
            require(keys == keys.sorted()) { "profile member keys must be sorted" }
            require(emptySet<String>() == keys.toSet()) { "incomplete sync unit" }
            current = SyncSaveSnapshot(SyncUnit(unit, files, keys, true), null, null)
        } else {
            // The PROGRESS unit takes its member paths from progressKeys; every other unit uses
            // unitKeys for the same profile and core.
            val keys = if (unit == SyncUnit2.PROGRESS) {
                ProfileLayouts.progressKeys(saveProfile, core)
            } else {
                ProfileLayouts.unitKeys(saveProfile, core, unit)
            }
            val files = keys.associateWith { relative -> SaveFiles.readBytesOrNull(File(dir, relative)) }
            // Member paths must come in sorted order, which keeps the unit's file order fixed.
            require(keys == keys.sorted()) { "profile member keys must be sorted" }
            require(files.keys == keys.toSet()) { "incomplete sync unit" }
            val snapshot = SyncUnit(unit, files, keys, true)
            // Stored metadata counts only when its hash matches what is on disk. Otherwise the
            // value is null and the source falls back to this device, so a stale record can never
            // satisfy the expected check.
            val metadata = readProfileMetadata(dir)[profileKey(core, unit)]
            val metadataMatches = metadata?.value?.contentHash == snapshot.digest
            current = SyncSaveSnapshot(
                snapshot,
                metadata?.value?.takeIf { metadataMatches },
                if (metadataMatches) metadata?.sourceDevice else identity as String
            )
        }
        // Like commitReceivedSave, this is a compare-and-commit: both value and digest must match
        // expected.
        if (current.value == expected.value) {
            val currentContent = current.content
            if (currentContent.digest == expected.content.digest) {
                val profileDir = SaveFiles.resolveSaveFile(root, base)
                val incomingValue = checkNotNull(incoming.value)
                val metadata = readProfileMetadata(profileDir)
                val files = LinkedHashMap<String, ByteArray?>()
                files.putAll(identityTargets)
                // Files are rewritten only when content actually changed. Paths under
                // "cores/<core>/" that the current copy has and the incoming lacks are cleared;
                // for example, current a and b with incoming a only clears b.
                if (currentContent.digest != content.digest) {
                    for ((key, bytes) in content.copyContents()) {
                        files[key] = bytes
                    }
                    for (key in currentContent.copyContents().keys) {
                        if (!content.copyContents().containsKey(key) && key.startsWith("cores/$core/")) {
                            files[key] = null
                        }
                    }
                }
                // A missing source is taken from the first device key in the revision counts, and
                // an empty revision throws IllegalStateException.
                if (sourceDevice == null) {
                    sourceDevice = incomingValue.revision.counts.keys.firstOrNull()
                        ?: throw IllegalStateException("save source device missing")
                }
                val key = profileKey(core, unit)
                // Only this core and unit's metadata entry is replaced; entries for other keys are
                // carried over.
                files["sync-profile-metadata.json"] =
                    encodeProfileMetadata(metadata + (key to SyncMetadata(incomingValue, sourceDevice)))
                beforeWrite(files)
                SaveExchange.writeExchange(dir, "sync-receive-profile", files, modified)
                return SyncResult.COMMITTED
            }
        }
        // Reached when value or digest differs from expected.
        return SyncResult.RECOMPARE
    }

    /**
     * Builds the files a save of incoming would write and returns the retention plan for them,
     * without writing anything. The same tag scheme as the commit paths is used, so the plan can
     * later be passed back as the expected retention.
     */
    fun saveUnit(
        base: String,
        incoming: SyncSaveSnapshot,
        record: String?,
        identityTargets: Map<String, ByteArray?>
    ): HistoryRetention = synchronized(SaveFiles.lock) {
        val files = buildSaveFiles(base, readUnit(base, incoming.content.unit), incoming, record, identityTargets)
        SyncUtils.planSaveSync(
            storage as File, base, identity as String, "sync-save:$base:${SyncUtils.digestTargets(files)}", files
        )
    }

    /**
     * Builds every file a received save writes under the base: the new member files, the previous
     * copies as ".replaced" files, history entries for the replaced copies, and the updated save
     * metadata. The caller must hold SaveFiles.lock, and the check calls below enforce this.
     */
    fun buildSaveFiles(
        base: String,
        current: SyncSaveSnapshot,
        incoming: SyncSaveSnapshot,
        record: String?,
        identityTargets: Map<String, ByteArray?>
    ): LinkedHashMap<String, ByteArray?> {
        val root = storage as File
        val dir = SaveFiles.resolveSaveFile(root, base)
        // The incoming snapshot must carry a value; checkNotNull throws IllegalStateException
        // otherwise.
        val value = checkNotNull(incoming.value)
        val metadata = readSaveMetadata(dir)
        val files = LinkedHashMap<String, ByteArray?>()
        files.putAll(identityTargets)
        val incomingContent = incoming.content
        // A record names a conflict that this save settles, and it is paired with the incoming
        // unit and value.
        val choice = if (record != null) record to SyncHistoryChoice(incomingContent.unit, value) else null
        val currentContent = current.content
        val replaced: Boolean
        // When content changes, each incoming path is written as "<base>.<path>" and the current
        // bytes go to "<base>.<path>.replaced". A path the current copy lacks maps to null.
        if (currentContent.digest != incomingContent.digest) {
            for ((key, bytes) in incomingContent.copyContents()) {
                files["$base.$key"] = bytes
                files["$base.$key.replaced"] = currentContent.copyContents()[key]
            }
            // A history store for this base, with device "local", whose deviceDir is the save
            // directory.
            val store = SaveSyncManager(root, base)
            val localDevice = identity as String?
            val sourceDevice: String = current.sourceDevice ?: localDevice!!
            val unit = currentContent.unit
            // The write time is the first timestamp embedded in the current files. Failing that,
            // it is the newest modification time of the member files on disk, or null when none
            // exist.
            val writtenAt = currentContent.copyContents().values.filterNotNull()
                .firstNotNullOfOrNull { SaveFiles.readStateTimestamp(it) }
                ?: unit.paths.map { SaveFiles.memberFile(dir, base, it) }.filter { it.isFile }
                    .maxOfOrNull { it.lastModified() }
            check(Thread.holdsLock(SaveFiles.lock))
            val history = store.loadHistory()
            // The history purpose is chosen by the unit's position: the first six units map to the
            // names listed here, and any other position throws.
            val purpose = when (unit.ordinal) {
                0 -> "progress-replaced"
                1 -> "quick-replaced"
                2 -> "slot1-replaced"
                3 -> "slot2-replaced"
                4 -> "slot3-replaced"
                5 -> "slot4-replaced"
                else -> throw NoWhenBranchMatchedException()
            }
            // Starts an update with no entries, carrying only the choice, which choiceFor requires
            // to name a protected conflict.
            var update = SyncHistoryArchive(SyncHistory(), emptyMap(), choiceFor(history, choice))
            val paths = unit.paths
            val storeBase = store.identity as String
            // These are the replaced files still on disk from the previous replacement, read
            // before this write overwrites them.
            val replacedContent = SyncUnit(unit, paths.associateWith { path ->
                SaveFiles.readBytesOrNull(SaveFiles.memberFile(store.deviceDir(), storeBase, "$path.replaced"))
            })
            val replacedKey = EntryKey(storeBase, localDevice ?: sourceDevice, purpose)
            val localHistory = history.history
            // Record the previously replaced copy once, unless history already knows it.
            if (!replacedContent.isEmpty && !localHistory.hasGroup(replacedKey) &&
                localHistory.activeEntries().none { it.group.purpose == purpose && it.contentHash == replacedContent.digest }
            ) {
                // Timestamp of the older replaced copy, derived the same way as writtenAt but from
                // the ".replaced" files.
                val replacedAt = replacedContent.copyContents().values.filterNotNull()
                    .firstNotNullOfOrNull { SaveFiles.readStateTimestamp(it) }
                    ?: paths.map { SaveFiles.memberFile(store.deviceDir(), storeBase, "$it.replaced") }
                        .filter { it.isFile }.maxOfOrNull { it.lastModified() }
                val sequence = localHistory.nextVersionFor(replacedKey)
                val digest = replacedContent.digest!!
                update = update.copy(
                    history = SyncHistory(entries = setOf(SyncHistoryEntry(replacedKey, sequence, digest, replacedAt))),
                    contents = mapOf(digest to replacedContent)
                )
            }
            // The copy being replaced now is recorded under its source device. Its sequence is
            // taken from local history merged with the pending entry, so when both keys name the
            // same group it comes after the entry just added.
            if (!currentContent.isEmpty) {
                val currentKey = EntryKey(storeBase, sourceDevice, purpose)
                val pending = update.history
                val sequence = localHistory.mergeWith(pending).nextVersionFor(currentKey)
                val digest = currentContent.digest!!
                val merged = pending.mergeWith(
                    SyncHistory(entries = setOf(SyncHistoryEntry(currentKey, sequence, digest, writtenAt)))
                )
                update = update.copy(history = merged, contents = update.contents + (digest to currentContent))
            }
            // History files are built without the includeReplaced sweep, and they join the member
            // files in the same map.
            files.putAll(store.buildSyncFiles(history, update))
            replaced = true
        } else {
            replaced = false
        }
        // Unchanged content with a choice still writes history, so the conflict's choice is
        // recorded.
        if (choice != null && !replaced) {
            val store = SaveSyncManager(root, base)
            check(Thread.holdsLock(SaveFiles.lock))
            val history = store.loadHistory()
            files.putAll(
                store.buildSyncFiles(history, SyncHistoryArchive(SyncHistory(), emptyMap(), choiceFor(history, choice)))
            )
        }
        // Same source fallback as commitReceivedProfile: the first device key in the revision
        // counts, or an exception if none.
        var incomingSource = incoming.sourceDevice
        if (incomingSource == null) {
            incomingSource = value.revision.counts.keys.firstOrNull()
                ?: throw IllegalStateException("save source device missing")
        }
        // Only the incoming unit's metadata entry changes; the other units keep their stored
        // values.
        files["sync-save-metadata.json"] =
            encodeSaveMetadata(metadata + (incomingContent.unit to SyncMetadata(value, incomingSource)))
        return files
    }

    /**
     * History files for update merged with the on-disk archive, including the sweep of stale
     * replaced files.
     */
    fun historyFiles(update: SyncHistoryArchive): LinkedHashMap<String, ByteArray?> =
        buildSyncFiles(loadHistory(), update, true)

    /**
     * Adds one history entry per non-empty replaced snapshot under its source device and the
     * unit's replaced purpose, merged with the update. Returns the files to write. Digests of
     * these snapshots are passed as trusted, so they skip the compatibility check in
     * buildSyncFiles.
     */
    fun recordReplaced(update: SyncHistoryArchive, replaced: List<SyncSaveSnapshot>): Map<String, ByteArray?> {
        val current = loadHistory()
        var history = current.history.mergeWith(update.history)
        val contents = update.contents.toMutableMap()
        for (snapshot in replaced.filter { !it.content.isEmpty }) {
            val content = snapshot.content
            // Each replaced snapshot must know its source device, or checkNotNull throws.
            val source = checkNotNull(snapshot.sourceDevice)
            val purpose = unitReplacedTag(content.unit)
            val base = identity as String
            val key = EntryKey(base, source, purpose)
            val writtenAt = content.copyContents().values.filterNotNull()
                .firstNotNullOfOrNull { SaveFiles.readStateTimestamp(it) }
                ?: content.unit.paths.map { SaveFiles.memberFile(deviceDir(), base, it) }.filter { it.isFile }
                    .maxOfOrNull { it.lastModified() }
            // Uses the growing merged history, so two snapshots in the same group get distinct
            // sequences.
            val sequence = history.nextVersionFor(key)
            val digest = content.digest!!
            history = history.mergeWith(SyncHistory(entries = setOf(SyncHistoryEntry(key, sequence, digest, writtenAt))))
            contents[digest] = content
        }
        // With nothing to record and no index on disk, there is nothing to write, so an empty map
        // is returned instead of a fresh index.
        if (history == SyncHistory() && contents.isEmpty()) {
            if (SaveFiles.readBytesOrNull(File(deviceDir(), "sync-history-index.json")) == null) return emptyMap()
        }
        val archive = update.copy(history = history, contents = contents)
        val trusted = replaced.filter { !it.content.isEmpty }.map { it.content.digest!! }.toSet()
        return buildSyncFiles(current, archive, trusted = trusted)
    }

    /**
     * Plans retention for a history write, tagged "source-history:<base>:<digest of files>", using
     * the device string held by a history store.
     */
    fun historyFromMap(files: Map<String, ByteArray?>): HistoryRetention {
        val digest = SyncUtils.digestTargets(files)
        val base = identity as String
        return SyncUtils.planSaveSync(storage as File, base, support as String, "source-history:$base:$digest", files)
    }

    // The backup registration's names for historyFromMap, historyFiles, loadHistory and publishArchive.
    fun preview(files: Map<String, ByteArray?>): HistoryRetention = historyFromMap(files)

    /**
     * Alias kept for the backup registration; see historyFiles.
     */
    fun encode(update: SyncHistoryArchive): LinkedHashMap<String, ByteArray?> = historyFiles(update)

    fun load(): SyncHistoryArchive = loadHistory()

    fun commit(update: SyncHistoryArchive, targets: Map<String, ByteArray?>, retention: HistoryRetention?) =
        publishArchive(update, targets, retention)

    /**
     * Reads the archive from disk only, holding SaveFiles.lock for the read.
     */
    fun loadHistory(): SyncHistoryArchive = AccessTracker.locked(SaveFiles.lock) { readArchive(emptyMap()) }

    /**
     * Returns the local state of a unit and, when content changed since the stored metadata,
     * writes a new value to the metadata file. The revision rules: no files keeps a hashless
     * stored value or yields null; no stored value starts counts at {device: 1}; a different hash
     * increments this device's count; an equal hash keeps the stored value.
     */
    fun buildSaveSnapshot(base: String, unit: SyncUnit2): SyncSaveSnapshot {
        val dir = SaveFiles.resolveSaveFile(storage as File, base)
        // A missing save directory yields an all-null unit with no value and no source, and
        // nothing is written.
        if (AccessTracker.tracked(AccessKind.FILES) { !dir.exists() }) {
            return SyncSaveSnapshot(SyncUnit(unit, unit.paths.associateWith<String, ByteArray?> { null }), null, null)
        }
        SaveFiles.cleanupRecovery(dir)
        val snapshot = readUnitState(dir, base, unit)
        val metadata = readSaveMetadata(dir)
        val stored = metadata[unit]?.value
        val hash = snapshot.digest
        val localDevice = identity as String
        val value = when {
            // With no files, a stored value that still names a hash no longer describes disk, so
            // the value becomes null.
            hash == null -> if (stored?.contentHash != null) null else stored
            stored == null -> {
                // For example, device "d" with no stored value gets revision {d: 1}; addExact
                // throws on overflow instead of wrapping.
                val counts = emptyMap<String, Long>()
                require(!localDevice.isBlank())
                SyncValue(hash, SyncRevision(counts + (localDevice to Math.addExact(counts[localDevice] ?: 0L, 1L))))
            }
            hash != stored.contentHash -> SyncValue(hash, stored.revision.increment(localDevice))
            else -> stored
        }
        // The recorded source is kept only if the value is unchanged; a new value is attributed to
        // this device.
        val sourceDevice = if (value == stored) metadata[unit]?.sourceDevice else localDevice
        // Metadata is written only for a new non-null value, so repeated calls on unchanged files
        // do not rewrite it.
        if (value != null && value != stored) {
            SaveFiles.writeFile(
                File(dir, "sync-save-metadata.json"),
                encodeSaveMetadata(metadata + (unit to SyncMetadata(value, sourceDevice ?: localDevice))),
                null
            )
        }
        return SyncSaveSnapshot(snapshot, value, sourceDevice)
    }

    /**
     * Reads a unit and its metadata without writing anything. Unlike buildSaveSnapshot, a metadata
     * hash that differs from disk yields a null value and this device as source.
     */
    fun readUnit(base: String, unit: SyncUnit2): SyncSaveSnapshot = synchronized(SaveFiles.lock) {
        val dir = SaveFiles.resolveSaveFile(storage as File, base)
        SaveFiles.cleanupRecovery(dir)
        val snapshot = readUnitState(dir, base, unit)
        val metadata = readSaveMetadata(dir)[unit]
        val metadataMatches = metadata?.value?.contentHash == snapshot.digest
        SyncSaveSnapshot(
            snapshot,
            metadata?.value?.takeIf { metadataMatches },
            if (metadataMatches) metadata?.sourceDevice else identity as String
        )
    }

    /**
     * Writes "<sha1>.txt" for the session into the report directory, plus an optional
     * "<sha1>.custom" cheat file. Returns the report's absolute path, or null if the directory
     * cannot be made or any step of the report fails.
     */
    fun exportSnapshot(sha1: String, sessionStart: Long): String? {
        val directory = storage as File
        var path: String? = null
        try {
            // mkdirs returns false when the directory already exists, so isDirectory separates
            // that case from a real failure.
            if (!directory.mkdirs() && !directory.isDirectory) return null
            val report = File(directory, "$sha1.txt")
            (support as LibraryReporter).exportReport(sessionStart, report)
            try {
                val cheats = (identity as GameLibrary).database.imageCache.listCustomCheats(sessionStart)
                File(directory, "$sha1.custom").writeText(PackUtils.exportCustomCheats(ArrayList(cheats)), Charsets.UTF_8)
            } catch (e: Exception) {
                // The cheat file is optional.
            }
            path = report.absolutePath
        } catch (e: Exception) {
            // Export is best effort; failure yields no path.
        }
        return path
    }

    /**
     * If the held progress document matches this one by sameRevision, the hold file is cleared in
     * one exchange and true is returned. With no hold or a different one, nothing is written and
     * false is returned.
     */
    @Throws(JSONException::class)
    fun acknowledgeSave(document: SyncSaveDocument): Boolean = synchronized(SaveFiles.lock) {
        val held = readProgressHold(document.saveBasename)
        if (held == null || !sameRevision(held, document)) return@synchronized false
        SaveExchange.writeExchange(
            SaveFiles.resolveSaveFile(storage as File, document.saveBasename),
            "sync-saved-ack",
            mapOf<String, ByteArray?>("sync-saved-progress.json.hold" to null),
            emptyMap()
        )
        true
    }

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun forget(sha1: String) {
        (storage as LinkedHashMap<String, Any?>).remove(sha1)
        (identity as LinkedHashMap<String, Any?>).remove(sha1)
        (support as LinkedHashMap<String, Any?>).remove(sha1)
    }

    // BackgroundTask2's names: the files retention would drop for a chosen value (kind 11), its
    // apply, the running/unsettled check this store was built with, and a unit's snapshot (kind 18).
    fun retentionCandidates(unit: SyncUnit2, value: SyncValue?): Map<String, ByteArray?> = resolveChoices(unit, value)

    /**
     * Alias for publishHistory under the background task's name.
     */
    fun applyRetention(unit: SyncUnit2, value: SyncValue?, confirmation: HistoryRetention?) = publishHistory(unit, value, confirmation)

    /**
     * Invokes the block check without any lock, so the answer may change before a commit.
     */
    @Suppress("UNCHECKED_CAST")
    fun isUnitBusy(base: String): Boolean = (support as (String) -> Boolean)(base)

    fun prepareSnapshot(base: String, unit: SyncUnit2): SyncSaveSnapshot = buildSaveSnapshot(base, unit)

    /** A history file a retention would drop (kind 14's preview): its name with no content. */
    fun entryOf(loss: app.capture.Loss): Pair<String, ByteArray?> = loss.name to null

    /**
     * Writes the history changes that resolveChoices finds for the unit, after retention
     * confirmation. Returns without writing when no choice is resolved.
     */
    fun publishHistory(unit: SyncUnit2, snapshot: SyncValue?, retention: HistoryRetention?) {
        synchronized(SaveFiles.lock) {
            val files = resolveChoices(unit, snapshot)
            if (files.isEmpty()) return
            historyFromMap(files).requireConfirmation(retention)
            SaveExchange.writeExchange(deviceDir(), "sync-history", files, emptyMap())
        }
    }

    /**
     * Records finished progress as a hold document plus updated metadata in one
     * "sync-saved-progress" exchange. The stored value is reused when the hash matches; otherwise
     * this device's count is incremented on the stored revision, or on an empty one.
     */
    fun saveProgress(base: String, romSize: Long, state: SaveState) {
        synchronized(SaveFiles.lock) {
            require((SaveFiles.isSha1Name(base) || SaveFiles.isSetOrMultiName(base)) && romSize >= 0L)
            val unit = SyncUnit2.PROGRESS
            val content = SyncUnit(unit, state.toMap())
            // Progress that is empty or not fully compatible is refused with
            // IllegalArgumentException.
            require(!content.isEmpty && content.checkCompatibility(null) == ContentStatus.OK) {
                "completed progress is not valid"
            }
            val dir = SaveFiles.resolveSaveFile(storage as File, base)
            SaveFiles.cleanupRecovery(dir)
            val metadata = readSaveMetadata(dir)
            val stored = metadata[unit]
            val value = if (stored != null && stored.value.contentHash == content.digest) {
                stored.value
            } else {
                val revision = stored?.value?.revision ?: SyncRevision()
                SyncValue(content.digest, revision.increment(identity as String))
            }
            // The new value is never null, so equality implies a stored entry exists and its
            // source is kept; otherwise this device becomes the source.
            val sourceDevice = if (value == stored?.value) stored!!.sourceDevice else identity as String
            val document = SyncSaveDocument(base, romSize, SyncSaveSnapshot(content, value, sourceDevice), null)
            SaveExchange.writeExchange(
                dir,
                "sync-saved-progress",
                mapOf(
                    "sync-saved-progress.json.hold" to SyncCodec.encodeSaveDocument(document),
                    "sync-save-metadata.json" to encodeSaveMetadata(metadata + (unit to SyncMetadata(value, sourceDevice)))
                ),
                emptyMap()
            )
        }
    }

    /** Resolves every recorded conflict choice that [value] already covers. */
    fun resolveChoices(unit: SyncUnit2, value: SyncValue?): Map<String, ByteArray?> {
        // No value means no choice can be covered.
        if (value == null) return emptyMap()
        val archive = loadHistory()
        // A choice is covered when the value equals it or its revision dominates the choice's
        // revision; only choices for the same unit count.
        val resolved = archive.choices.filter { (_, choice) ->
            choice.unit == unit && (value == choice.value || value.revision.dominates(choice.value.revision))
        }.keys
        if (resolved.isEmpty()) return emptyMap()
        var history = archive.history
        for (conflict in resolved) {
            history = history.resolveConflict(conflict)
        }
        // The resolved history is rebuilt against the same archive, with the stale replaced-file
        // sweep enabled.
        return buildSyncFiles(archive, SyncHistoryArchive(history, archive.contents), true)
    }

    /**
     * For a sync manager this is the device's directory under the root; for a history store it is
     * the base's directory.
     */
    fun deviceDir(): File = SaveFiles.resolveSaveFile(storage as File, identity as String)

    /**
     * Returns the highest sequence known for this source's "session-start" group, reading the raw
     * index. Entries, protected entries and retired marks all count; for example, a newest entry
     * of 4 and a retired through of 7 give 7. With no index it returns 0.
     */
    @Throws(JSONException::class)
    fun getLastSessionStart(source: String): Long =
        synchronized(SaveFiles.lock) {
            SaveFiles.cleanupRecovery(deviceDir())
            val index = SaveFiles.readBytesOrNull(File(deviceDir(), "sync-history-index.json"))
                ?: return 0L
            val root = JSONObject(String(index, Charsets.UTF_8))
            require(root.getInt("version") == 1)
            val group = EntryKey(identity as String, source, "session-start")
            val protectedObject = root.getJSONObject("protected")
            val allEntries = parseEntries(root.getJSONArray("entries")) +
                protectedObject.keys().asSequence()
                    .flatMap { key -> parseEntries(protectedObject.getJSONArray(key)) }
                    .asIterable()
            val retired = root.getJSONArray("retired")
            val entries = allEntries.filter { it.group == group }.maxOfOrNull { it.sequence } ?: 0L
            val through = (0 until retired.length()).map { retired.getJSONObject(it) }
                .filter { parseEntryKey(it) == group }
                .maxOfOrNull { it.getLong("through") } ?: 0L
            maxOf(entries, through)
        }

    /**
     * True only when a hold matching the document exists and the stored PROGRESS value already
     * equals the document's value.
     */
    @Throws(JSONException::class)
    fun isProgressApplied(document: SyncSaveDocument): Boolean = synchronized(SaveFiles.lock) {
        readProgressHold(document.saveBasename).let { held ->
            held != null && sameRevision(held, document) &&
                readSaveMetadata(SaveFiles.resolveSaveFile(storage as File, document.saveBasename))[SyncUnit2.PROGRESS]?.value ==
                document.snapshot.value
        }
    }

    /**
     * Reads the held progress document, returning null when there is none. A hold for another
     * base, another unit, or content that is not OK throws instead of being returned.
     */
    @Throws(JSONException::class)
    fun readProgressHold(base: String): SyncSaveDocument? = synchronized(SaveFiles.lock) {
        require(SaveFiles.isSha1Name(base) || SaveFiles.isSetOrMultiName(base))
        val dir = SaveFiles.resolveSaveFile(storage as File, base)
        SaveFiles.cleanupRecovery(dir)
        val bytes = SaveFiles.readBytesOrNull(File(dir, "sync-saved-progress.json.hold"))
            ?: return@synchronized null
        val document = SyncCodec.parseSaveDocument(bytes)
        val snapshot = document.snapshot.content
        require(document.saveBasename == base && snapshot.unit == SyncUnit2.PROGRESS)
        require(snapshot.checkCompatibility(null) == ContentStatus.OK)
        document
    }

    /**
     * Profile counterpart of buildSaveSnapshot, following the same revision rules but keyed by
     * profileKey in the profile metadata file. Paths are relative to dir and must be sorted.
     */
    fun buildProfileSnapshot(dir: File, profile: SaveProfileTarget, unit: SyncUnit2, keys: List<String>): SyncSaveSnapshot {
        val files = keys.associateWith { relative -> SaveFiles.readBytesOrNull(File(dir, relative)) }
        require(keys == keys.sorted()) { "profile member keys must be sorted" }
        require(files.keys == keys.toSet()) { "incomplete sync unit" }
        val snapshot = SyncUnit(unit, files, keys, true)
        val metadata = readProfileMetadata(dir)
        val key = profileKey(profile.core, unit)
        val stored = metadata[key]?.value
        val hash = snapshot.digest
        val localDevice = identity as String
        val value = when {
            hash == null -> if (stored?.contentHash != null) null else stored
            stored == null -> {
                val counts = emptyMap<String, Long>()
                require(!localDevice.isBlank())
                SyncValue(hash, SyncRevision(counts + (localDevice to Math.addExact(counts[localDevice] ?: 0L, 1L))))
            }
            hash != stored.contentHash -> SyncValue(hash, stored.revision.increment(localDevice))
            else -> stored
        }
        val sourceDevice = if (value == stored) metadata[key]?.sourceDevice else localDevice
        if (value != null && value != stored) {
            SaveFiles.writeFile(
                File(dir, "sync-profile-metadata.json"),
                encodeProfileMetadata(metadata + (key to SyncMetadata(value, sourceDevice ?: localDevice))),
                null
            )
        }
        return SyncSaveSnapshot(snapshot, value, sourceDevice)
    }

    /**
     * Lists snapshots only for a registered profile with a tree layout that knows the core;
     * otherwise the list is empty. PROGRESS is always included, and other units only when at least
     * one of their files exists.
     */
    fun profileSnapshots(dir: File, profile: SaveProfileTarget): List<SyncSaveSnapshot> {
        val saveProfile = SaveProfileRegistry.find(profile.profileId) ?: return emptyList()
        if (saveProfile.layout != SaveLayout.PROFILE_TREE) return emptyList()
        val core = profile.core
        if (saveProfile.findCore(core) == null) return emptyList()
        val snapshots = ArrayList<SyncSaveSnapshot>()
        snapshots.add(buildProfileSnapshot(dir, profile, SyncUnit2.PROGRESS, ProfileLayouts.progressKeys(saveProfile, core)))
        for (unit in SyncUnit2.entries.filter { it != SyncUnit2.PROGRESS }) {
            val keys = ProfileLayouts.unitKeys(saveProfile, core, unit)
            if (keys.any { SaveFiles.readBytesOrNull(File(dir, it)) != null }) {
                snapshots.add(buildProfileSnapshot(dir, profile, unit, keys))
            }
        }
        return snapshots
    }

    /** Reads the history archive, preferring files staged in [targets] over those on disk. */
    fun readArchive(targets: Map<String, ByteArray?>): SyncHistoryArchive {
        // containsKey is used so that a staged null index hides the one on disk, giving an empty
        // archive.
        val index = if (targets.containsKey("sync-history-index.json")) {
            targets["sync-history-index.json"]
        } else {
            SaveFiles.readBytesOrNull(File(deviceDir(), "sync-history-index.json"))
        }
        return parseHistory(index) { name ->
            if (targets.containsKey(name)) targets[name] else SaveFiles.readBytesOrNull(File(deviceDir(), name))
        }
    }

    /**
     * Protects a set of differing copies under a conflict id, storing each non-empty copy as a
     * history entry with its content. A conflict that is already protected or resolved is left
     * unchanged. The write is confirmed with a null retention.
     */
    fun addConflict(conflict: String, copies: List<SyncSaveSnapshot>) {
        synchronized(SaveFiles.lock) {
            require(!conflict.isBlank())
            val current = loadHistory()
            if (current.history.protectedEntries.containsKey(conflict) || conflict in current.history.resolved) return
            var history = current.history
            val entries = LinkedHashSet<SyncHistoryEntry>()
            val contents = LinkedHashMap<String, SyncUnit>()
            for (snapshot in copies.filter { !it.content.isEmpty }) {
                // Each copy's value must describe its content exactly.
                require(snapshot.value?.contentHash == snapshot.content.digest)
                val source = snapshot.sourceDevice ?: throw IllegalStateException("conflict source missing")
                val group = EntryKey(identity as String, source, unitReplacedTag(snapshot.content.unit))
                // history is updated after each copy, so later copies in the same group get
                // sequences computed after the earlier ones.
                val sequence = history.nextVersionFor(group)
                val digest = snapshot.content.digest!!
                val writtenAt = snapshot.content.copyContents().values.filterNotNull()
                    .firstNotNullOfOrNull { SaveFiles.readStateTimestamp(it) }
                entries.add(SyncHistoryEntry(group, sequence, digest, writtenAt))
                contents[digest] = snapshot.content
                history = history.copy(protectedEntries = history.protectedEntries + (conflict to entries.toSet()))
            }
            val archive = SyncHistoryArchive(
                SyncHistory(protectedEntries = mapOf(conflict to entries)),
                contents,
                emptyMap()
            )
            val files = buildSyncFiles(current, archive, true)
            historyFromMap(files).requireConfirmation(null)
            SaveExchange.writeExchange(deviceDir(), "sync-history", files, emptyMap())
        }
    }

    /** SyncHistoryTask hands the object reader over as the tree's lambda class. */
    fun parseHistory(bytes: ByteArray?, objects: DispatchFunction2): SyncHistoryArchive =
        parseHistory(bytes) { objects(it) as ByteArray? }

    /**
     * Parses the index written by buildSyncFiles, fetching object files through objects. Null
     * bytes give an empty archive. Every referenced object is checked for name form, presence and
     * hash, and every content is checked against its id. Any failure throws, so a partial archive
     * is never returned.
     */
    fun parseHistory(bytes: ByteArray?, objects: (String) -> ByteArray?): SyncHistoryArchive {
        if (bytes == null) return SyncHistoryArchive(SyncHistory(), emptyMap(), emptyMap())
        val root = JSONObject(String(bytes, Charsets.UTF_8))
        if (root.getInt("version") != 1) throw IllegalArgumentException("unsupported sync history")
        val entries = parseEntries(root.getJSONArray("entries"))
        val retiredArray = root.getJSONArray("retired")
        val retired = (0 until retiredArray.length()).associate { index ->
            val item = retiredArray.getJSONObject(index)
            parseEntryKey(item) to item.getLong("through")
        }
        val protectedObject = root.getJSONObject("protected")
        val resolvedArray = root.getJSONArray("resolved")
        val protected = protectedObject.keys().asSequence().associateWith { key ->
            parseEntries(protectedObject.getJSONArray(key))
        }
        val resolved = (0 until resolvedArray.length()).map { resolvedArray.getString(it) }.toSet()
        // Merging with an empty history passes the parsed parts through mergeWith.
        val normalized = SyncHistory(entries, retired, protected, resolved).mergeWith(SyncHistory())
        val contentObjects = root.getJSONObject("contents")
        // Contents are loaded only for active entries, so retired entries need no object files.
        val contents = normalized.activeEntries().map { it.contentHash }.toSet().associateWith { contentId ->
            val item = contentObjects.getJSONObject(contentId)
            val unit = SyncUnit2.valueOf(item.getString("unit"))
            val files = item.getJSONObject("files")
            val references = unit.paths.associateWith { path ->
                if (files.isNull(path)) {
                    null
                } else {
                    val objectId = files.getString(path)
                    // Object ids must be 64 lowercase hex characters, the form the object file
                    // names use.
                    require(Regex("[0-9a-f]{64}").matches(objectId))
                    val data = objects("sync-history-$objectId.data")
                        ?: throw IllegalStateException("history object missing")
                    require(shortSha256(data) == objectId) { "history object damaged" }
                    data
                }
            }
            val historyContent = SyncUnit(unit, references)
            require(historyContent.digest == contentId) { "history content damaged" }
            historyContent
        }
        // The choices key is optional; without it there are no choices.
        val choices = root.optJSONObject("choices")?.let { objectChoices ->
            objectChoices.keys().asSequence().associateWith { key ->
                objectChoices.getJSONObject(key).let { choice ->
                    val revisionValue = choice.getJSONObject("revision")
                    val unit = SyncUnit2.valueOf(choice.getString("unit"))
                    val hash = if (choice.isNull("hash")) null else choice.getString("hash")
                    SyncHistoryChoice(
                        unit,
                        SyncValue(hash, SyncRevision(revisionValue.keys().asSequence().associateWith { revisionValue.getLong(it) }))
                    )
                }
            }
        }.orEmpty()
        // A choice must refer to a conflict that is still protected, as buildSyncFiles guarantees
        // when writing.
        require(choices.keys.all { normalized.protectedEntries.containsKey(it) }) { "choice without protected conflict" }
        return SyncHistoryArchive(normalized, contents, choices)
    }

    /**
     * The optional written_at field becomes null when absent or JSON null. Duplicate entries
     * collapse in the set.
     */
    @Throws(JSONException::class)
    fun parseEntries(array: JSONArray): Set<SyncHistoryEntry> =
        (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            val group = parseEntryKey(item)
            val sequence = item.getLong("sequence")
            val hash = item.getString("hash")
            val writtenAt = if (item.has("written_at") && !item.isNull("written_at")) item.getLong("written_at") else null
            SyncHistoryEntry(group, sequence, hash, writtenAt)
        }.toSet()

    /**
     * The base always comes from identity, never from the file.
     */
    @Throws(JSONException::class)
    fun parseEntryKey(item: JSONObject): EntryKey {
        val source = item.getString("source")
        val purpose = item.getString("purpose")
        return EntryKey(identity as String, source, purpose)
    }

    companion object {
        /**
         * Compares ROM size, value, source device and content digest; the profile is not compared.
         */
        @JvmStatic
        fun sameRevision(left: SyncSaveDocument, right: SyncSaveDocument): Boolean =
            left.romSize == right.romSize &&
                left.snapshot.value == right.snapshot.value &&
                left.snapshot.sourceDevice == right.snapshot.sourceDevice &&
                left.snapshot.content.digest == right.snapshot.content.digest

        /**
         * Turns an optional conflict choice into a map, requiring that the conflict is protected
         * in current.
         */
        @JvmStatic
        fun choiceFor(
            current: SyncHistoryArchive,
            choice: Pair<String, SyncHistoryChoice>?
        ): Map<String, SyncHistoryChoice> {
            if (choice == null) return emptyMap()
            require(current.history.protectedEntries.containsKey(choice.first)) { "chosen conflict is not protected" }
            return mapOf(choice)
        }

        /**
         * Parses save metadata version 1; an unknown unit name makes valueOf throw
         * IllegalArgumentException.
         */
        @JvmStatic
        fun parseSaveMetadata(bytes: ByteArray): LinkedHashMap<SyncUnit2, SyncMetadata> {
            val root = JSONObject(String(bytes, Charsets.UTF_8))
            if (root.getInt("version") != 1) throw IllegalArgumentException("unsupported sync metadata")
            val units = root.getJSONObject("units")
            return units.keys().asSequence().associateTo(LinkedHashMap()) { key ->
                val unit = SyncUnit2.valueOf(key)
                val item = units.getJSONObject(key)
                val revision = item.getJSONObject("revision")
                val hash = if (item.isNull("hash")) null else item.getString("hash")
                val counts = revision.keys().asSequence().associateWith { revision.getLong(it) }
                unit to SyncMetadata(SyncValue(hash, SyncRevision(counts)), item.getString("source"))
            }
        }

        /**
         * Checks the primary and then the secondary profile, keeping only tree layouts; the first
         * one that knows the core wins.
         */
        @JvmStatic
        fun findProfileTarget(core: String): SaveProfileTarget? {
            val profiles = listOf(SaveProfileRegistry.primary, SaveProfileRegistry.secondary)
                .filter { it.layout == SaveLayout.PROFILE_TREE }
            for (profile in profiles) {
                val match = profile.findCore(core) ?: continue
                return SaveProfileTarget(profile.key, 1, profile.platform, core, match.stateCompatKey)
            }
            return null
        }

        /**
         * Writes the format parseSaveMetadata reads, keyed by unit name.
         */
        @JvmStatic
        fun encodeSaveMetadata(metadata: Map<SyncUnit2, SyncMetadata>): ByteArray {
            val units = JSONObject()
            for ((unit, entry) in metadata) {
                val value = entry.value
                units.put(
                    unit.name,
                    JSONObject().put("hash", value.contentHash ?: JSONObject.NULL).put("source", entry.sourceDevice)
                        .put("revision", JSONObject(value.revision.counts))
                )
            }
            return JSONObject().put("version", 1).put("units", units).toString().toByteArray(Charsets.UTF_8)
        }

        /**
         * Same shape as encodeSaveMetadata, but keyed by profileKey strings.
         */
        @JvmStatic
        fun encodeProfileMetadata(metadata: Map<String, SyncMetadata>): ByteArray {
            val units = JSONObject()
            for ((key, entry) in metadata) {
                val value = entry.value
                units.put(
                    key,
                    JSONObject().put("hash", value.contentHash ?: JSONObject.NULL).put("source", entry.sourceDevice)
                        .put("revision", JSONObject(value.revision.counts))
                )
            }
            return JSONObject().put("version", 1).put("units", units).toString().toByteArray(Charsets.UTF_8)
        }

        /**
         * written_at is omitted when null, matching the optional read in parseEntries.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun encodeEntries(entries: Set<SyncHistoryEntry>): JSONArray =
            JSONArray().apply {
                entries.forEach { entry ->
                    put(JSONObject().put("source", entry.group.sourceDevice).put("purpose", entry.group.purpose)
                        .put("sequence", entry.sequence).put("hash", entry.contentHash).apply { entry.writtenAt?.let { put("written_at", it) } })
                }
            }

        /** The history purpose under which a replaced copy of [unit] is recorded. */
        @JvmStatic
        fun unitReplacedTag(unit: SyncUnit2): String = "${unit.name.lowercase()}-replaced"

        /** The unit whose content a history entry of [purpose] holds. */
        @JvmStatic
        fun unitForReplacedTag(purpose: String): SyncUnit2 = RemoteStorage.eventKind(purpose)

        /** Object files are named by the full SHA-256 hex of their bytes. */
        @JvmStatic
        fun shortSha256(bytes: ByteArray): String = ManifestCodec.sha256Hex(bytes)

        /**
         * For example, core "x" and PROGRESS give "PROGRESS:x".
         */
        @JvmStatic
        fun profileKey(core: String, unit: SyncUnit2): String = "${unit.name}:$core"

        /**
         * Reads each of the unit's member files for the save, with null for any that are missing.
         */
        @JvmStatic
        fun readUnitState(file: File, sha1: String, unit: SyncUnit2): SyncUnit =
            SyncUnit(unit, unit.paths.associateWith { path -> SaveFiles.readBytesOrNull(SaveFiles.memberFile(file, sha1, path)) })

        /**
         * A missing metadata file means no unit has a stored value.
         */
        @JvmStatic
        fun readSaveMetadata(dir: File): Map<SyncUnit2, SyncMetadata> {
            val bytes = SaveFiles.readBytesOrNull(File(dir, "sync-save-metadata.json")) ?: return emptyMap()
            return parseSaveMetadata(bytes)
        }

        /**
         * Profile metadata is version 1 and keyed by profileKey strings; a missing file gives an
         * empty map.
         */
        @JvmStatic
        fun readProfileMetadata(dir: File): Map<String, SyncMetadata> {
            val bytes = SaveFiles.readBytesOrNull(File(dir, "sync-profile-metadata.json")) ?: return emptyMap()
            val root = JSONObject(String(bytes, Charsets.UTF_8))
            if (root.getInt("version") != 1) throw IllegalArgumentException("unsupported profile sync metadata")
            val units = root.getJSONObject("units")
            return units.keys().asSequence().associate { key ->
                val item = units.getJSONObject(key)
                val revision = item.getJSONObject("revision")
                val hash = if (item.isNull("hash")) null else item.getString("hash")
                val counts = revision.keys().asSequence().associateWith { revision.getLong(it) }
                key to SyncMetadata(SyncValue(hash, SyncRevision(counts)), item.getString("source"))
            }
        }
    }
}
