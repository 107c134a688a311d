/*
 * Applies a batch of save-file writes and deletions in one platform directory as a
 * crash-recoverable exchange. forceRun stages new contents as numbered payload files and then a
 * JSON journal. recoverJournal checks every payload's length and CRC-32 before replaying the
 * journal onto the targets, then deletes the journal and afterwards the payloads. Running
 * recoverJournal before staging as well finishes an interrupted exchange and discards payloads
 * left without a journal. Both hold SaveFiles.LOCK, and isolateFiles moves these files into
 * another directory.
 */
package app.library

import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object SaveExchange {
    /**
     * matches() needs the whole name to match, so a .incoming name must have that suffix removed
     * before it is tested.
     */
    val payloadPattern = Regex("""save-exchange\.\d+\.payload\.hold""")

    /**
     * Names without separators pass after the first check, e.g. "game.srm"; nested paths must
     * start with cores/ or battery/, so "cores/a.srm" passes while "saves/a.srm" and "cores/../a"
     * fail.
     */
    fun checkSafePath(target: String) {
        require(target.isNotBlank() && target != "." && target != "..")
        if ('/' !in target && '\\' !in target) return
        require('\\' !in target) { "path separators must be /" }
        val parts = target.split('/')
        require(parts.size >= 2 && parts[0] in listOf("cores", "battery")) {
            "nested save path must be under cores/ or battery/"
        }
        for (part in parts) require(
            part.isNotEmpty() && part != "." && part != ".."
        )
    }

    /** The sync code's name for [forceRun]. */
    fun writeExchange(platformDir: File, operation: String, entries: Map<String, ByteArray?>, modified: Map<String, Long>) =
        forceRun(platformDir, operation, entries, modified)

    fun forceRun(
        platformDir: File, operation: String,
        entries: Map<String, ByteArray?>, modified: Map<String, Long>
    ) = synchronized(SaveFiles.LOCK) {
        // A .quick or .quick.prev target is refused while its base name has a pending quick
        // journal, e.g. "s1.quick.prev" checks for "s1.emu-quick.journal.hold".
        for (target in entries.keys) {
            val base = when {
                target.endsWith(".quick") -> target.removeSuffix(".quick")
                target.endsWith(".quick.prev") -> target.removeSuffix(
                    ".quick.prev"
                )
                else -> continue
            }
            if (File(platformDir, "$base.emu-quick.journal.hold").isFile) throw
                ArchiveException("快速槽对调尚未完成，不能换入：$base")
        }
        // Finishes any earlier journal and clears leftover payloads first, so payload numbering
        // can restart at 0.
        recoverJournal(platformDir, SyncFileUtils.listFiles(platformDir))
        SyncFileUtils.ensureDirectory(platformDir)
        val records = JSONArray()
        val fallback = System.currentTimeMillis()
        var index = 0
        for ((target, data) in entries) {
            checkSafePath(target)
            // Every record names a payload, but null data writes no file and is recorded as
            // present=false with length 0 and crc32 0, which means delete.
            val payloadName = "save-exchange.$index.payload.hold"
            if (data != null) {
                SaveFiles.writeFileAtomically(
                    File(platformDir, payloadName), data, null
                )
            }
            records.put(
                JSONObject()
                    .put("target", target)
                    .put("present", data != null)
                    .put("payload", payloadName)
                    .put("modified", modified[target] ?: fallback)
                    .put("length", data?.size ?: 0)
                    .put("crc32", data?.let { SaveFiles.crc32(it, it.size) } ?: 0L)
            )
            SyncFileUtils.logStep("exchange-staged-$index")
            index++
        }
        // Payloads are synced before the journal exists, so a journal found after a crash never
        // refers to unwritten payloads; writing the journal commits the exchange.
        SyncFileUtils.syncDirectory(platformDir)
        SaveFiles.writeFileAtomically(
            File(platformDir, "save-exchange.journal.hold"),
            JSONObject()
                .put("operation", operation)
                .put("targets", records)
                .toString()
                .toByteArray(Charsets.UTF_8),
            null
        )
        SyncFileUtils.syncDirectory(platformDir)
        SyncFileUtils.logStep("exchange-marked")
        // Listing again here includes the new payloads, so they are cleaned up after the replay.
        recoverJournal(platformDir, SyncFileUtils.listFiles(platformDir))
    }

    fun isolateFiles(
        platformDir: File, receiving: File
    ) {
        val movable = platformDir.listFiles().orEmpty().filter {
            it.isFile && (
                it.name == "save-exchange.journal.hold" ||
                    payloadPattern.matches(it.name) ||
                    it.name == "save-exchange.journal.hold.incoming" ||
                    payloadPattern.matches(it.name.removeSuffix(".incoming"))
                )
        }.sortedWith(OrderComparator(13))
        for (file in movable) {
            SaveFiles.moveFile(
                file, File(receiving, file.name)
            )
            // Each move is synced in both directories before the next move starts.
            SyncFileUtils.syncDirectory(receiving)
            SyncFileUtils.syncDirectory(platformDir)
        }
        // Files.delete throws if isolation.pending is absent, so it must exist before this call.
        Files.delete(File(receiving, "isolation.pending").toPath())
        SyncFileUtils.syncDirectory(receiving)
    }

    fun recoverJournal(directory: File, files: List<File>) = synchronized(SaveFiles.LOCK) {
        val marker = File(directory, "save-exchange.journal.hold")
        if (SyncFileUtils.fileExists(
                marker
        )) {
            val text = withFiles(
                { marker.readText(Charsets.UTF_8) }
            )
            val targets = ArrayList<Triple<String, ByteArray?, Long>>()
            // All records are parsed and every payload verified before any target changes;
            // JSONException and failed require or checkSafePath checks become LibraryException,
            // leaving the targets untouched.
            try {
                val root = JSONObject(text)
                // Only requires an operation string to be present; its value is not used.
                root.getString("operation")
                val records = root.getJSONArray("targets")
                for (i in 0 until records.length()) {
                    val record = records.getJSONObject(i)
                    val target = record.getString("target")
                    checkSafePath(target)
                    val payload = record.getString("payload")
                    checkSafePath(payload)
                    require(payloadPattern.matches(payload)) {
                        "invalid snapshot name"
                    }
                    val length = record.getLong("length")
                    val crc = record.getLong("crc32")
                    // crc32 must fit in an unsigned 32-bit value, and negative values are
                    // rejected.
                    require(
                        length >= 0 && crc in 0L..0xffff_ffffL &&
                            record.getLong("modified") >= 0
                    )
                    val data = if (record.getBoolean("present")) {
                        val payloadFile = File(
                            directory, payload
                        )
                        // A present record needs its payload file with the recorded byte count and
                        // CRC-32.
                        if (!SyncFileUtils.fileExists(payloadFile)) {
                            throw
                            LibraryException("missing snapshot: $payload")
                        }
                        withFiles(payloadFile::readBytes).also {
                            if (it.size.toLong() != length ||
                                SaveFiles.crc32(it, it.size) != crc
                            ) {
                            throw
                                LibraryException("snapshot checksum/length mismatch: $payload")
                            }
                        }
                    } else null
                    targets.add(
                        Triple(
                            target, data, record.getLong("modified")
                        )
                    )
                }
            } catch (exception: JSONException) {
                throw LibraryException("invalid transaction marker", exception)
            } catch (exception: IllegalArgumentException) {
                throw LibraryException("invalid transaction filenames", exception)
            }
            // Null data deletes the target; otherwise the target is rewritten atomically with the
            // recorded modified time.
            for ((index, value) in targets.withIndex()) {
                val (target, data, modified) = value
                val file = File(directory, target)
                if (data == null) Files.deleteIfExists(file.toPath()) else
                    SaveFiles.writeFileAtomically(file, data, modified)
                SyncFileUtils.syncDirectory(directory)
                SyncFileUtils.logStep("exchange-applied-$index")
            }
            // The marker is removed only after every target is applied, so a crash midway replays
            // the whole list on the next call.
            Files.delete(marker.toPath())
            SyncFileUtils.syncDirectory(directory)
            SyncFileUtils.logStep("exchange-committed")
        }
        // Runs even without a marker: payload-named files from the caller's listing are handed to
        // SyncFileUtils.deleteFile, so payloads from an exchange that never wrote its journal are
        // cleared too.
        val deleted = files.filter {
            payloadPattern.matches(it.name) && SyncFileUtils.deleteFile(it)
        }
        if (deleted.isNotEmpty()) {
            SyncFileUtils.syncDirectory(directory)
            for (file in deleted) Files.deleteIfExists(file.toPath())
            SyncFileUtils.syncDirectory(directory)
        }
    }

    // Runs the block with the current thread's I/O scope switched to FILES, restoring the previous category afterwards.
    private inline fun <T> withFiles(block: () -> T): T {
        // With no thread scope, or with a scope already in FILES, the block runs without
        // switching.
        val scope = ScopedLocks.currentContext.get() ?: return block()
        val previous = scope.currentPhase
        if (previous == LockKind.FILES) return block()
        scope.switchPhase(LockKind.FILES)
        try {
            return block()
        } finally {
            scope.switchPhase(previous)
        }
    }
}
