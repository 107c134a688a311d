/*
 * Builds the list of restorable save states for one game on one device and attaches a restore plan
 * to each. Construction reads the history archive under the save lock and reads each unit's live
 * files, taking bytes from targets where present. It then collects three kinds of rows: active
 * history entries, leftover .replaced files that history does not cover, and srm.bak1..3 backups
 * not listed in the session-start hold file. Rows equal to the live save are dropped, the rest are
 * sorted, and unreferenced history screenshots are deleted. Field order matters, because
 * buildEntry in init reads snapshots, directory and restoreContext.
 */
package app.library

import app.bridge.CheatUtils
import app.capture.HistoryRetention
import app.capture.ManifestCodec
import app.library.SaveSyncManager.Companion as EventTypes
import app.lambda.FunctionDispatch
import java.io.File
import java.security.MessageDigest

/**
 * Index of the restorable save states of one game: history entries, replaced saves and save
 * backups. Entries that match the current save are left out, and the rest are sorted for display.
 *
 * @param targets file contents by file name, used instead of reading those files from disk.
 * @param unavailable units whose save files are not read; they are indexed with empty contents.
 */
class RestoreIndex @JvmOverloads constructor(
    private val root: File,
    private val base: String,
    private val device: String,
    private val historyDir: File?,
    private val targets: Map<String, ByteArray?> = emptyMap(),
    private val unavailable: Set<SaveUnit> = emptySet(),
    private val sourceName: (String) -> String,
) {
    /**
     * Read once, under SaveFiles.lock, with the same targets overrides that readFile applies.
     */
    private val snapshotHistory = SaveSyncManager(root, base, "local").loadHistoryWithFiles(targets)

    /** The history this index was read from (the retention summary reads it). */
    @JvmField
    val snapshot: SyncHistoryArchive = snapshotHistory
    /**
     * Every save, .replaced and .bak read below resolves against this directory.
     */
    private val directory = SaveFiles.resolveDirectory(root, base)

    /** The save directory, for the restore planner. */
    internal val saveDirectory: File get() = directory

    /**
     * In the shown code this manager is used only to read each unit's stored snapshot metadata.
     */
    private val saveManager = SaveSyncManager(root, device) { false }
    /**
     * Holds one value per SaveUnit, so getValue on it cannot fail. An unavailable unit gets every
     * file mapped to null and no metadata. Otherwise the stored metadata is kept but its content
     * is swapped for the bytes read now, so all comparisons use the disk or targets.
     */
    private val snapshots = SaveUnit.entries.associateWith { unit ->
        if (unit in unavailable) {
            val files = unit.files.associateWith<String, ByteArray?> { null }
            SaveSnapshot(SavePayload(unit, files), null, device)
        } else {
            val snapshot = saveManager.readSnapshot(base, unit)
            snapshot.copy(content = SavePayload(unit, unit.files.associateWith { name ->
                readFile(SaveFiles.resolveSuffixFile(directory, base, name))
            }))
        }
    }
    /**
     * Units named by protected entries' event types, plus the unit of each archive content object.
     */
    val knownUnits = snapshotHistory.history.unreliablePayloads.values.flatten().map { EventTypes.unitOf(it.group.eventType) }.toSet() +
        snapshotHistory.currentStates.values.map { it.unit }
    private val restoreContext = lazy(FunctionDispatch(13, this))
    val knownSnapshotHashes: Set<String>
    @JvmField
    val entries: List<Item>

    init {
        // quick-prev and undo entries never become rows, yet isRecorded and knownSnapshotHashes
        // still scan the unfiltered active list.
        val active = snapshotHistory.history.activeEntries().filter { it.group.eventType !in setOf("quick-prev", "undo") }
        val entries = active.map { entry ->
            val snap = snapshotHistory.files.getValue(entry.payloadHash)
            val g = entry.group
            val kind = if (g.eventType == "session-start") "backup" else "replaced"
            val time = timestampOf(entry)
            // An entry also present among the protected entries, with the same group, sequence and
            // hash, is shown but marked restore-blocked.
            val unreliable = snapshotHistory.history.unreliablePayloads.values.flatten().any { it.group == g && it.deviceSeq == entry.deviceSeq && it.payloadHash == entry.payloadHash }
            // Example: "index:phone:progress-replaced:7:<hash>".
            val rowId = "index:${g.deviceName}:${g.eventType}:${entry.deviceSeq}:${entry.payloadHash}"
            buildEntry(snap, entry, g.deviceName, kind, time, unreliable, rowId)
        }.toMutableList()

        // Replaced saves still lying next to the save files that no history entry covers yet.
        units@ for (unit in SaveUnit.entries) {
            if (unit in unavailable) continue
            val replaced = SavePayload(unit, unit.files.associateWith { name ->
                readFile(SaveFiles.resolveSuffixFile(directory, base, "$name.replaced"))
            })
            // No .replaced file for this unit, so there is nothing to index.
            if (replaced.isEmpty()) continue
            // Any history group for this device's replaced type counts as covering the leftover
            // file.
            if (snapshotHistory.history.hasGroup(SyncHistoryGroup(base, device, replacedType(unit)))) continue
            if (active.any { it.payloadHash == replaced.hash() && it.group.eventType == replacedType(unit) }) continue@units
            val names = unit.files.map { "$it.replaced" }
            // PROGRESS gives "replaced", QUICK gives "slot:quick", SLOT2 gives "slot:2".
            val key = if (unit == SaveUnit.PROGRESS) "replaced" else "slot:" + (if (unit == SaveUnit.QUICK) "quick" else unit.name.removePrefix("SLOT"))
            entries += buildEntry(replaced, null, device, "replaced", payloadTimestamp(replaced, names), false, key)
        }

        val held = heldHashes()
        // Backups exist only for PROGRESS, so they are skipped entirely when that unit is
        // unavailable.
        val backupIndexes = if (SaveUnit.PROGRESS in unavailable) emptyList() else (1..3).toList()
        backups@ for (sessIdx in backupIndexes) {
            val backupFile = SaveFiles.resolveSuffixFile(directory, base, "srm.bak$sessIdx")
            val bytes = readFile(backupFile) ?: continue
            // A backup holds only srm, so resume is null.
            val snap = SavePayload(SaveUnit.PROGRESS, mapOf<String, ByteArray?>("srm" to bytes, "resume" to null))
            // The hold file lists SHA-256 hex digests of the raw srm bytes, not payload hashes, so
            // this digest is computed separately from snap.hash().
            val backupHash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            if (backupHash in held) continue
            if (active.any { it.payloadHash == snap.hash() && it.group.eventType == "session-start" && it.group.deviceName == device }) continue@backups
            entries += buildEntry(snap, null, device, "backup", backupFile.lastModified() / 1000, false, "bak$sessIdx")
        }

        // Built from the unfiltered local rows, all active history hashes including quick-prev and
        // undo, and the live unit hashes; nulls are dropped.
        knownSnapshotHashes = (
            entries.mapNotNull { it.payload.hash() } +
                snapshotHistory.history.activeEntries().map { it.payloadHash } +
                snapshots.values.mapNotNull { it.payload.hash() }
            ).toSet()

        // Only rows that differ from the live save of their unit survive.
        this.entries = entries.map { item ->
            val snapshot = snapshots.getValue(item.payload.unit).payload
            val differs = when {
                // A backup payload carries no resume, so only srm is compared. A backup whose srm
                // equals the live srm is dropped even when a live resume file exists.
                item.view.kind == "backup" -> {
                    val model = item.payload.files()["srm"]
                    val live = snapshot.files()["srm"]
                    when {
                        model != null && live != null -> !model.contentEquals(live)
                        // Both srm files absent counts as equal.
                        model == null && live == null -> false
                        else -> true
                    }
                }

                else -> item.payload.hash() != snapshot.hash()
            }
            // Sorting starts with kind, so "backup" rows come before "replaced" rows, then time,
            // screenshot path, unit and device.
            if (differs) item else null
        }.filterNotNull().sortedWith(compareBy({ it.view.kind }, { it.view.startedAt }, { it.view.writtenAt }, { it.view.shotPath }, { it.view.unit }, { it.view.sourceDevice }))

        // Screenshots of history entries that are no longer indexed are removed.
        val knownArchives = entries.map { "$base-history-${it.payload.hash()}.bmp" }.toSet()
        (historyDir?.let(SyncFileUtils::listFiles) ?: emptyList()).forEach {
            // knownArchives is built from the local list before the live-save filter, so
            // screenshots of rows dropped for matching the live save are kept.
            if (it.name.startsWith("$base-history-") && it.name.endsWith(".bmp") && it.name !in knownArchives) it.delete()
        }
    }

    /** Time in seconds at which the unit's current save replaced another one, or null if none applies. */
    fun replacedAt(hash: String?, unit: SaveUnit): Long? {
        val snapshot = snapshots.getValue(unit)
        val current = snapshot.payload
        // No time applies when the unit is empty or already holds the queried payload.
        if (current.isEmpty() || current.hash() == hash) return null
        val owner = snapshot.sourceDeviceName ?: device
        // Searches all history entries, not only active ones, and takes the first one of the
        // owner's replaced type.
        val entry = snapshotHistory.history.entries.firstOrNull {
            it.group.deviceName == owner && it.group.eventType == replacedType(unit)
        }
        if (entry != null) {
            val entryHash = entry.payloadHash
            // The entry's time counts only if its payload is neither the queried one, nor the
            // current one, nor recorded elsewhere.
            return if (entryHash != hash && entryHash != current.hash() && !isRecorded(entryHash, unit, owner)) timestampOf(entry) else null
        }
        // Loose .replaced files describe only this device's own saves.
        if (owner != device) return null
        val replaced = SavePayload(unit, unit.files.associateWith { name ->
            readFile(SaveFiles.resolveSuffixFile(directory, base, "$name.replaced"))
        })
        if (!replaced.isEmpty() && replaced.hash() != hash && replaced.hash() != current.hash() &&
            !isRecorded(replaced.hash(), unit, owner)
        ) {
            // isRecorded ignores the owner's own replaced-type entries, so an active one is
            // checked for here.
            if (snapshotHistory.history.activeEntries().any { it.group.eventType == replacedType(unit) && it.payloadHash == replaced.hash() }) {
                return null
            }
            return payloadTimestamp(replaced, unit.files.map { "$it.replaced" })
        }
        return null
    }

    /** The device the unit's current save came from. */
    internal fun ownerOf(unit: SaveUnit): String = snapshots.getValue(unit).sourceDeviceName ?: device

    fun sourceLabel(unit: SaveUnit): String {
        val owner = snapshots.getValue(unit).sourceDeviceName ?: device
        // Own-device saves get an empty label, and a blank source name shows as "?".
        return if (owner == device) "" else sourceName(owner).ifBlank { "?" }
    }

    private fun timestampOf(snapshotEntry: SyncHistoryEntry): Long {
        // A missing or non-positive session timestamp falls back to the first positive state
        // timestamp found in the payload's files.
        var epoch = snapshotEntry.sessionTimestamp?.takeIf { it > 0L }
        if (epoch == null) {
            // any is used so the scan stops at the first file with a timestamp.
            snapshotHistory.files.getValue(snapshotEntry.payloadHash).files().values.filterNotNull().any { bytes ->
                val t = SaveFiles.readStateTimestamp(bytes)?.takeIf { it > 0L }
                if (t != null) {
                    epoch = t
                    true
                } else {
                    false
                }
            }
        }
        // Milliseconds to seconds, for example 12345678 becomes 12345; 0 when nothing is found.
        return (epoch ?: 0L) / 1000
    }

    private fun buildEntry(
        snapshot: SavePayload,
        snapshotEntry: SyncHistoryEntry?,
        sourceDevice: String,
        kind: String,
        writtenAt: Long,
        restoreBlocked: Boolean,
        key: String,
    ): Item {
        // The preview is the first non-null file other than srm.
        val preview = snapshot.files().filterKeys { it != "srm" }.values.firstOrNull { it != null }
        val shotName = "$base-history-${snapshot.hash()}.bmp"
        val shotFile = historyDir?.let { File(it, shotName) }
        // A screenshot already cached under the payload hash is reused. Otherwise it is
        // decompressed and saved; the path is "" when there is no history directory, no preview,
        // or the save yields null.
        val shotPath = if (shotFile != null && shotFile.isFile) {
            shotFile.absolutePath
        } else if (historyDir != null) {
            preview?.let { SaveFiles.decompressScreenshot(it) }?.let { SaveFiles.saveScreenshot(historyDir, shotName, it, null) } ?: ""
        } else {
            ""
        }
        val id = "$key@${snapshot.hash()}"
        val unit = snapshot.unit
        val currentHash = snapshots.getValue(unit).payload.hash()
        // The live hash is appended, so the full id changes whenever the live save changes, for
        // example "bak2@<hash>@<live>".
        val fullId = "$id@${currentHash ?: ""}"
        // Calls replacedAt for each row, which may read the .replaced files again.
        val restoredAt = replacedAt(snapshot.hash(), unit)
        val owner = snapshots.getValue(unit).sourceDeviceName
        val plan = RestorePlanner.plan(base, snapshot, restoredAt, owner ?: device, restoreContext.value)
        val value = HistoryView(
            id,
            kind,
            writtenAt,
            writtenAt,
            shotPath,
            unit.typeKey,
            sourceDevice,
            sourceDevice != device,
            if (sourceDevice == device) "" else sourceName(sourceDevice),
            snapshot.files()["resume"] != null,
            snapshot.compatibility(null) == SyncCompatibility.OK,
            restoreBlocked,
            restoredAt,
            fullId,
            sourceLabel(unit),
            plan.summary(),
        )
        // The plan travels with the row so the caller can apply the same restore it previewed.
        return Item(value, snapshot, snapshotEntry, plan)
    }

    /** Time in seconds of a payload: its state timestamp, else the newest of the named files. */
    private fun payloadTimestamp(payload: SavePayload, names: List<String>): Long {
        // Takes the first state timestamp found in the files, else the newest mtime among the
        // named files, else 0. The mtimes come from disk, not from targets.
        val fromState = payload.files().values.filterNotNull().firstNotNullOfOrNull { SaveFiles.readStateTimestamp(it) }
        val millis = fromState
            ?: names.map { SaveFiles.resolveSuffixFile(directory, base, it) }.filter { it.isFile }.maxOfOrNull { it.lastModified() }
            ?: 0L
        return millis / 1000
    }

    /**
     * A targets key wins even when its value is null, which makes the file read as missing. Lookup
     * is by file name only.
     */
    private fun readFile(file: File): ByteArray? =
        if (targets.containsKey(file.name)) targets[file.name] else SaveFiles.readBytes(file)

    /** Hashes listed in this device's session-start hold file. */
    private fun heldHashes(): Set<String> {
        var held: Set<String> = emptySet()
        try {
            // require throws unless base is 40 lowercase hex characters and device is non-blank;
            // the catch then returns the empty set.
            require(Regex("[0-9a-f]{40}").matches(base) && !device.isBlank())
            // The hold file is <base>.session-start-<encoded device>.indexed.hold.
            val name = base + ".session-start-" + ManifestCodec.encodeName(device.toByteArray(Charsets.UTF_8))
            val hashes = readFile(File(directory, "$name.indexed.hold"))?.let { bytes ->
                ManifestCodec.decode(bytes).entries.map { it.hash }.toSet()
            }
            if (hashes != null) held = hashes
        } catch (e: Exception) {
            // A missing or unreadable hold file leaves nothing held.
        }
        return held
    }

    /** Whether the payload is already covered by history or by an unheld save backup. */
    private fun isRecorded(snapshotHash: String?, unit: SaveUnit, sourceDevice: String): Boolean {
        // A protected entry from any device marks the hash as recorded.
        if (snapshotHistory.history.unreliablePayloads.values.flatten().any { it.payloadHash == snapshotHash }) return true
        for (entry in snapshotHistory.history.activeEntries()) {
            if (entry.payloadHash == snapshotHash) {
                // The owner's own replaced-type entries do not count here; replacedAt checks them
                // separately.
                if (entry.group.deviceName == sourceDevice && entry.group.eventType == replacedType(unit)) continue
                return true
            }
        }
        if (unit == SaveUnit.PROGRESS) {
            for (sessIdx in 1..3) {
                val bytes = readFile(SaveFiles.resolveSuffixFile(directory, base, "srm.bak$sessIdx"))
                if (bytes != null &&
                    SavePayload(unit, mapOf<String, ByteArray?>("srm" to bytes, "resume" to null)).hash() == snapshotHash
                ) {
                    // The hold file is reread for each matching backup, and a held backup leaves
                    // the hash unrecorded.
                    val held = heldHashes()
                    val backupHash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
                    if (backupHash !in held) return true
                }
            }
        }
        return false
    }

    /**
     * The when lists every SaveUnit, so it stays exhaustive and a new unit fails compilation until
     * it is mapped.
     */
    private companion object {
        /** History event type recorded when the unit's save was replaced. */
        fun replacedType(unit: SaveUnit): String = when (unit) {
            SaveUnit.PROGRESS -> "progress-replaced"
            SaveUnit.QUICK -> "quick-replaced"
            SaveUnit.SLOT1 -> "slot1-replaced"
            SaveUnit.SLOT2 -> "slot2-replaced"
            SaveUnit.SLOT3 -> "slot3-replaced"
            SaveUnit.SLOT4 -> "slot4-replaced"
        }
    }
}

/** A save unit's contents as the restore index handles them. */
typealias SavePayload = SyncUnit

// The names the restore index reads the history, snapshot and save-file pieces by.
private fun SaveSyncManager.loadHistoryWithFiles(targets: Map<String, ByteArray?>): SyncHistoryArchive =
    ScopedLocks.runLocked(SaveFiles.lock) { readArchive(targets) }

private fun SaveSyncManager.readSnapshot(base: String, unit: SaveUnit): SyncSaveSnapshot = readUnit(base, unit)

/** The archive's content objects by hash. */
@Suppress("UNCHECKED_CAST")
private val SyncHistoryArchive.files: Map<String, SyncUnit> get() = contents as Map<String, SyncUnit>

/**
 * The same map as files, so knownUnits covers every archive content object.
 */
private val SyncHistoryArchive.currentStates: Map<String, SyncUnit> get() = files

/** Entries kept for unresolved conflicts: their payloads may not be the save's own line. */
private val SyncHistory.unreliablePayloads: Map<String, Set<SyncHistoryEntry>> get() = protectedEntries

private val SyncHistoryEntry.payloadHash: String get() = contentHash

private val SyncHistoryEntry.deviceSeq: Long get() = sequence

private val SyncHistoryEntry.sessionTimestamp: Long? get() = writtenAt

private val SyncHistoryGroup.deviceName: String get() = sourceDevice

private val SyncHistoryGroup.eventType: String get() = purpose

private val SyncSaveSnapshot.payload: SyncUnit get() = content

private val SyncSaveSnapshot.sourceDeviceName: String? get() = sourceDevice

private val Item.payload: SyncUnit get() = content

/**
 * Nullable, so hash comparisons treat two null digests as equal.
 */
private fun SyncUnit.hash(): String? = digest()

private fun SyncUnit.files(): Map<String, ByteArray?> = contentsExact()

private fun SyncUnit.compatibility(binding: SyncSaveBinding?): SyncCompatibility = checkCompatibility(binding)

private val SaveUnit.files: List<String> get() = paths

/** The unit as the restore rows name it: "progress", "quick", "slot1".."slot4". */
private val SaveUnit.typeKey: String get() = name.lowercase()

private fun SaveFiles.resolveDirectory(root: File, base: String): File = resolveSaveFile(root, base)

private fun SaveFiles.readBytes(file: File): ByteArray? = readBytesOrNull(file)

/** The plan's preview token, handed back by the caller when it applies the restore. */
private fun HistoryRetention.summary(): String = toJson()

/** The save unit a history event type's content belongs to. */
private fun SaveSyncManager.Companion.unitOf(eventType: String): SaveUnit = unitForReplacedTag(eventType)

/**
 * Builds the retention plan that a restore row carries.
 */
object RestorePlanner {
    /**
     * Restoring [snapshot] writes its unit's files over the current save, replaced at [restoredAt]:
     * the plan watches those files and, when the current save was replaced, lists it as the loss
     * the restore confirms.
     */
    fun plan(base: String, snapshot: SyncUnit, restoredAt: Long?, owner: String, context: Any?): HistoryRetention {
        // Throws ClassCastException when the context is not a RestoreIndex.
        val index = context as RestoreIndex
        // The file stamps are taken when the plan is built, one for each path of the unit.
        val watched = snapshot.unit.paths.map { CheatUtils.fileStamp(SaveFiles.resolveSuffixFile(index.saveDirectory, base, it)) }
        // Example operation: "restore:<base>:SLOT2:<digest>".
        return manualSavePlan(base, snapshot, restoredAt, owner, watched)
            .copy(operation = "restore:$base:${snapshot.unit.name}:${snapshot.digest()}")
    }
}
