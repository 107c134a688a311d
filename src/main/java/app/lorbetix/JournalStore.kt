/*
 * Keeps one game's save files under a shared base name in one directory: the main save, numbered
 * copies 1 to 3, quick and previous-quick slots, an undo slot and a binary session note.
 * Multi-file updates use a journal: the new contents are staged as snapshot files and synced, then
 * a journal marker is written, and recovery replays the snapshots into their targets before
 * deleting the marker. Every public read or write first runs the matching recovery, so a crash at
 * any step is finished or undone on the next call. Single files are replaced through writeAtomic,
 * and history checks go through CheatUtils.fileKey and requireConfirmation.
 */
package app.lorbetix

import android.system.ErrnoException
import app.bridge.CheatUtils
import app.bridge.Dispatcher
import app.capture.HistoryConfirmationException
import app.capture.HistoryRetention
import app.capture.SramFingerprint
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.zip.CRC32

/**
 * Each instance works on the files directly inside directory whose names are built from base by
 * fileFor. The only mutable state is cachedBytes, so instances sharing a directory do not share
 * it.
 */
class JournalStore(
    val directory: File,
    val base: String
) {
    /**
     * Filled by recoverEmuBackup with the slot-0 snapshot of a replayed journal, returned by
     * readMainOrCached, and handed out and cleared by writeEmuBackup.
     */
    private var cachedBytes: ByteArray? = null
    /**
     * Because this is fixed at false, fileFor always prefixes the suffix with base and a dot.
     */
    val rawNames = false
    /**
     * Called with checkpoint labels during quick-journal replay; its return value is ignored.
     */
    val progress: (String) -> Any? = Dispatcher(25)
    /**
     * Run after each batch of renames or deletes so that the directory entries are durable before
     * the next step depends on them.
     */
    val syncDirectory: (File) -> Unit = SyncSaveDirectoryAction

    init {
        // Keeps base to a single path component so that fileFor cannot leave directory; for
        // example "a/b", ".." or "a\\b" fails here with IllegalArgumentException.
        require(
            base.isNotEmpty() &&
                base != "." &&
                base != ".." &&
                '/' !in base &&
                '\\' !in base
        )
    }

    // Falls back to the cached backup bytes when the main file is missing or unchanged.
    fun readMainOrCached(): ByteArray? {
        val main = readMain()
        val previous = fileFor("").takeIf { it.isFile }?.let { readFileLimited(it, MAX_SRAM_BYTES) }
        // Since && binds tighter than ||, the cache is chosen when main is null, or when previous
        // exists and has the same bytes as main.
        return if (main == null || previous != null && main.contentEquals(previous)) cachedBytes else main
    }

    /**
     * The CRC update is skipped for an empty file, so an empty main save gets size 0 and CRC 0.
     */
    fun describeMain(): SramFingerprint = readMain()?.let { bytes ->
        SramFingerprint(
            false,
            bytes.size.toLong(),
            CRC32().apply { if (bytes.isNotEmpty()) update(bytes, 0, bytes.size) }.value
        )
    } ?: SramFingerprint.ABSENT

    fun fileFor(suffix: String): File = File(directory, if (rawNames) suffix else "$base.$suffix")

    /**
     * Replays an interrupted emulator-backup journal into the numbered copies 1 to 3 and then
     * clears all staging files.
     */
    fun recoverEmuBackup() {
        val journal = fileFor("emu-backup.journal.hold")
        val backups = (0..2).map { fileFor("emu-backup.$it.snapshot.hold") }
        var mainBackup: ByteArray? = null
        if (journal.isFile) {
            val lines = String(readFileLimited(journal, 1024), StandardCharsets.UTF_8).lines()
            if (lines.size != 5 ||
                lines[0] != "" ||
                lines[1] != "1" ||
                lines[2] !in listOf("0", "1") ||
                lines[3] !in listOf("0", "1") ||
                lines[4].isNotEmpty()
            ) throw IOException("")
            // A flag of "1" means the matching snapshot must exist; reading it throws if it is
            // gone.
            val snapshots = List(backups.size) { index ->
                if (lines[index + 1] == "1") readFileLimited(backups[index], MAX_SRAM_BYTES) else null
            }
            mainBackup = snapshots[0]
            // Restore the numbered copies from the highest slot down.
            for (slot in (0..2).reversed()) {
                // Snapshot slot n is restored to copy n+1, and the snapshot's own modification
                // time is carried over to the copy.
                val target = fileFor((slot + 1).toString())
                val snapshot = snapshots[slot]
                if (snapshot != null) {
                    writeAtomic(target, snapshot, backups[slot].lastModified())
                } else {
                    Files.deleteIfExists(target.toPath())
                }
            }
            // The first sync makes the restored copies durable before the journal is removed. A
            // crash before the delete only replays the same overwrites again.
            syncDirectory(directory)
            Files.delete(journal.toPath())
            syncDirectory(directory)
        }
        // This also runs when there is no journal, which discards snapshots staged by a write that
        // stopped before its journal existed.
        backups.forEach { Files.deleteIfExists(it.toPath()) }
        mainBackup?.let { cachedBytes = it }
    }

    /**
     * Stages the current main save and two older images as snapshots, commits them with a journal,
     * replays it at once, and then returns the slot-0 image and clears the cache.
     */
    fun writeEmuBackup(observedHistory: HistoryRetention?): ByteArray? {
        recoverEmuBackup()
        // The history check runs before any snapshot is staged, so if it throws, no file has been
        // changed.
        recoverSessionStart().requireConfirmation(observedHistory)
        val current = fileFor("")
        // Every return path hands back cachedBytes and resets it to null, so each cached image is
        // delivered at most once.
        if (!current.isFile) return cachedBytes.also { cachedBytes = null }
        val currentBytes = readFileLimited(current, MAX_SRAM_BYTES)
        val oldCurrent = fileFor("")
        if (oldCurrent.isFile && readFileLimited(oldCurrent, MAX_SRAM_BYTES).contentEquals(currentBytes)) {
            return cachedBytes.also { cachedBytes = null }
        }
        val backups = listOf(
            currentBytes,
            oldCurrent.takeIf { it.isFile }?.let { readFileLimited(it, MAX_SRAM_BYTES) },
            fileFor("").takeIf { it.isFile }?.let { readFileLimited(it, MAX_SRAM_BYTES) }
        )
        // java.io.File.lastModified gives 0 for a missing file; those entries are unused because
        // null images are not staged.
        val modified = listOf(current.lastModified(), oldCurrent.lastModified(), fileFor("").lastModified())
        backups.forEachIndexed { index, bytes ->
            if (bytes != null) writeAtomic(fileFor("emu-backup.$index.snapshot.hold"), bytes, modified[index])
        }
        // The snapshots must be durable before the journal that refers to them appears, or a
        // replay could read partial files.
        syncDirectory(directory)
        // Writing the journal is the commit point: before this line recovery discards the
        // snapshots, and after it recovery replays them.
        writeAtomic(
            fileFor("emu-backup.journal.hold"),
            ("${backups.joinToString("\n") { if (it == null) "0" else "1" }}\n")
                .toByteArray(StandardCharsets.UTF_8),
            null
        )
        syncDirectory(directory)
        recoverEmuBackup()
        return cachedBytes.also { cachedBytes = null }
    }

    fun recoverBeforeRead(kind: SaveSlot) {
        if (kind == SaveSlot.QUICK || kind == SaveSlot.QUICK_PREV) recoverQuick()
        if (kind == SaveSlot.UNDO && fileFor("undo.commit.hold").isFile) recoverUndo(allowOriginalFallback = true)
    }

    /**
     * Turns check and error failures (IllegalStateException) and ErrnoException into IOException,
     * so callers handle a single exception type.
     */
    fun recoverQuick() {
        try {
            recoverQuickJournal()
        } catch (error: IllegalStateException) {
            throw IOException("", error)
        } catch (error: ErrnoException) {
            throw IOException("", error)
        }
    }

    /**
     * Finishes any backup journal first, then builds a history key over the main save and copies 1
     * to 3.
     */
    fun recoverSessionStart(): HistoryRetention {
        recoverEmuBackup()
        val targets = listOf(fileFor("")) + (1..3).map { fileFor(it.toString()) }
        val main = targets[0]
        // For example, if the main save exists but copy 1 is missing or differs byte for byte,
        // then copy 3 is passed as the third fileKey argument.
        val needsRecovery = main.isFile && (!targets[1].isFile ||
            !readFileLimited(main, MAX_SRAM_BYTES).contentEquals(readFileLimited(targets[1], MAX_SRAM_BYTES)))
        return CheatUtils.fileKey("session-start", targets, if (needsRecovery) listOf(targets[3]) else emptyList())
    }

    /**
     * The journal must have four lines: a fixed first line, "1" for the quick snapshot, "0" or "1"
     * for the previous-quick snapshot, and an empty last line.
     */
    fun recoverQuickJournal() {
        val journal = fileFor("emu-quick.journal.hold")
        val snapshots = listOf(fileFor("emu-quick.0.snapshot.hold"), fileFor("emu-quick.1.snapshot.hold"))
        if (journal.isFile) {
            val lines = String(readFileLimited(journal, 1024), StandardCharsets.UTF_8).lines()
            check(lines.size == 4) { "" }
            check(
                lines[0] == "" &&
                    lines[1] == "1" &&
                    (lines[2] == "0" || lines[2] == "1") &&
                    lines[3].isEmpty()
            ) { "" }
            // Slot 0 goes to QUICK and slot 1 to QUICK_PREV. A "0" flag deletes that target, so
            // the pair ends up matching the journal exactly.
            listOf(SaveSlot.QUICK, SaveSlot.QUICK_PREV).forEachIndexed { slot, kind ->
                val target = fileFor(kind.fileName)
                if (lines[slot + 1] == "1") {
                    writeAtomic(
                        target,
                        readFileLimited(snapshots[slot], MAX_SAVE_SLOT_BYTES),
                        snapshots[slot].lastModified()
                    )
                } else {
                    Files.deleteIfExists(target.toPath())
                }
                progress("target-$slot")
            }
            syncDirectory(directory)
            progress("targets-synced")
            Files.delete(journal.toPath())
            syncDirectory(directory)
            progress("marker-cleared")
        }
        snapshots.forEach { Files.deleteIfExists(it.toPath()) }
        // A leftover staged quick save is moved into the first free slot, quick and then
        // quick.prev. When both are taken it raises an error and keeps the file instead of
        // overwriting either slot.
        val staging = fileFor("quick.hold")
        if (staging.isFile) {
            val current = fileFor("quick")
            val previous = fileFor("quick.prev")
            when {
                !current.exists() -> moveAtomically(staging, current)
                !previous.exists() -> moveAtomically(staging, previous)
                else -> error("快速槽和上一份都存在，保留未恢复的 quick.hold")
            }
            syncDirectory(directory)
        }
    }

    /**
     * Writes to target.tmp next to target, fsyncs it, renames it over target and then syncs the
     * directory, so a reader sees either the old file or the complete new one.
     */
    fun writeAtomic(target: File, bytes: ByteArray, lastModified: Long? = null) {
        val directory = target.parentFile ?: throw IOException("")
        val temp = File(directory, "${target.name}.tmp")
        FileOutputStream(temp).use { stream ->
            stream.write(bytes)
            // The modification time is set before the rename; if it cannot be set, target is left
            // unchanged.
            if (lastModified != null && !temp.setLastModified(lastModified)) {
                throw IOException("修改时间写不了", IllegalStateException("修改时间写不了"))
            }
            stream.fd.sync()
        }
        moveAtomically(temp, target)
        try {
            syncDirectory(directory)
        } catch (error: ErrnoException) {
            throw IOException("原子写目录同步失败", error)
        }
    }

    /**
     * Finishes an undo transaction that uses a pending file plus a commit marker holding the
     * expected hash of the new undo contents.
     */
    fun recoverUndo(allowOriginalFallback: Boolean) {
        val pending = fileFor("undo.pending.hold")
        val commit = fileFor("undo.commit.hold")
        // With fallback off and no marker, the pending data is dropped, and the directory is
        // synced only if a file was actually deleted.
        if (!allowOriginalFallback && !commit.isFile) {
            if (java.nio.file.Files.deleteIfExists(pending.toPath())) syncDirectory(directory)
            return
        }
        // With fallback on and no marker yet, the marker is created from the pending file's own
        // hash, which commits it.
        if (!commit.isFile) {
            if (!pending.isFile) return
            writeAtomic(
                commit,
                checkNotNull(CheatUtils.describeFile(pending).hash).toByteArray(StandardCharsets.UTF_8),
                null
            )
        }
        val expected = String(readFileLimited(commit, 1024), StandardCharsets.UTF_8)
        val undo = fileFor("undo")
        val actual = if (pending.isFile) pending else undo
        // When no pending file is left, the hash is checked against undo itself, so a replay after
        // the rename still passes. A mismatch throws and leaves both files alone.
        if (!Regex("").matches(expected) || CheatUtils.describeFile(actual).hash != expected) {
            throw IOException("")
        }
        if (pending.isFile) moveAtomically(pending, undo)
        syncDirectory(directory)
        Files.delete(commit.toPath())
        syncDirectory(directory)
    }

    /** Ends a slot load: the pending undo becomes the undo when [updateHistory], else it is dropped. */
    fun commitLoad(updateHistory: Boolean) = recoverUndo(allowOriginalFallback = updateHistory)

    /**
     * The call order matters: loadKind first finishes any committed undo, then an unfinished
     * pending file is refused, and only after both history checks pass is the new pending file
     * written.
     */
    fun writeUndoPending(kind: SaveSlot, bytes: ByteArray, observedHistory: HistoryRetention?) {
        val currentHistory = loadKind(kind)
        if (fileFor("undo.pending.hold").isFile) throw IOException("读档事务尚未收尾")
        if (observedHistory != null && observedHistory != currentHistory) throw HistoryConfirmationException(currentHistory)
        currentHistory.requireConfirmation(observedHistory)
        writeAtomic(fileFor("undo.pending.hold"), bytes, null)
    }

    fun loadKind(kind: SaveSlot): HistoryRetention {
        if (fileFor("undo.commit.hold").isFile) recoverUndo(allowOriginalFallback = true)
        // distinct removes the repeated entry when the slot file is the undo file itself.
        val sources = listOf(fileFor(kind.fileName), fileFor("undo"))
        return CheatUtils.fileKey(
            "load:${kind.fileName}",
            sources.distinct(),
            if (kind == SaveSlot.UNDO) emptyList() else listOf(fileFor("undo"))
        )
    }

    fun loadQuick(): HistoryRetention {
        recoverQuick()
        val sources = listOf(
            fileFor("quick"),
            fileFor("quick.prev")
        )
        // The previous-quick file is passed as the third fileKey argument only while a quick save
        // exists.
        return CheatUtils.fileKey(
            "quick",
            sources,
            if (sources[0].isFile) listOf(sources[1]) else emptyList()
        )
    }

    fun readKind(kind: SaveSlot): ByteArray? {
        recoverBeforeRead(kind)
        val file = fileFor(kind.fileName)
        return when {
            !file.isFile -> null
            // An oversized slot file is reported as an empty array, which is different from null
            // for a missing file.
            file.length() > MAX_SAVE_SLOT_BYTES -> ByteArray(0)
            else -> file.inputStream().use { CheatUtils.readLimited(it, MAX_SAVE_SLOT_BYTES) }
        }
    }

    /**
     * Layout, all little-endian: magic, version 1, a zero short, write time, play time, the two
     * payload lengths, the payload CRC32 and a CRC32 of the header's first 36 bytes. The payload
     * is the session id followed by the serialized changes, so a 2-byte id with 10 bytes of
     * changes makes a 52-byte file.
     */
    fun writeSession(note: SessionNote) {
        val target = fileFor("session")
        val sessionIdBytes = note.sessionId.toByteArray(StandardCharsets.UTF_8)
        val changesBytes = note.changes.serialize().toByteArray(StandardCharsets.UTF_8)
        val payload = ByteArray(sessionIdBytes.size + changesBytes.size)
        System.arraycopy(sessionIdBytes, 0, payload, 0, sessionIdBytes.size)
        System.arraycopy(changesBytes, 0, payload, sessionIdBytes.size, changesBytes.size)
        val header = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN)
        header.put("".toByteArray(StandardCharsets.US_ASCII))
        header.putShort(1)
        header.putShort(0)
        header.putLong(note.writtenAtUnixMs)
        header.putLong(note.playTimeMs)
        header.putInt(sessionIdBytes.size)
        header.putInt(changesBytes.size)
        // The CRC of an empty payload is left at 0 because the update is skipped.
        header.putInt(CRC32().apply { if (payload.isNotEmpty()) update(payload, 0, payload.size) }.value.toInt())
        // The header's own checksum covers its first 36 bytes.
        header.putInt(CRC32().apply { update(header.array(), 0, 36) }.value.toInt())
        writeAtomic(target, header.array() + payload, null)
    }

    /**
     * Every check that fails on the content returns null instead of throwing; only the file read
     * itself can throw.
     */
    fun readSession(): SessionNote? {
        val file = fileFor("session")
        if (!file.isFile) return null
        val bytes = readFileLimited(file, 1_048_576)
        // The stored checksum is read as unsigned, to match CRC32.value, which lies in 0 to
        // 2^32-1.
        if (bytes.size < 40 || CRC32().apply { update(bytes, 0, 36) }.value !=
            ByteBuffer.wrap(bytes, 36, 4).order(ByteOrder.LITTLE_ENDIAN).int.toUInt().toLong()
        ) return null
        val header = ByteBuffer.wrap(bytes, 0, 40).order(ByteOrder.LITTLE_ENDIAN)
        val magic = ByteArray(4)
        header.get(magic)
        if (!magic.contentEquals("".toByteArray(StandardCharsets.US_ASCII)) ||
            header.short.toInt().and(65_535) != 1
        ) return null
        // Skips the reserved short that writeSession fills with zero.
        header.short
        val writtenAt = header.long
        val playTime = header.long
        val idLength = header.int
        val changesLength = header.int
        val expectedCrc = header.int.toUInt().toLong()
        // The lengths must add up exactly: an id length of 2 with a changes length of 10 requires
        // a file of exactly 52 bytes.
        if (idLength < 0 || changesLength < 0 || idLength > 4096 || changesLength > 1_048_576 ||
            40 + idLength + changesLength != bytes.size || playTime < 0
        ) return null
        val payload = bytes.copyOfRange(40, bytes.size)
        if (CRC32().apply { if (payload.isNotEmpty()) update(payload, 0, payload.size) }.value != expectedCrc) {
            return null
        }
        val sessionId = String(payload, 0, idLength, StandardCharsets.UTF_8)
        val changesText = String(payload, idLength, changesLength, StandardCharsets.UTF_8)
        val settings = mutableListOf<NameValue>()
        val cheats = mutableListOf<CheatChange>()
        val custom = mutableListOf<CustomChange>()
        // all stops at the first bad line and the whole note becomes null. Blank lines and a
        // trailing carriage return are accepted.
        val valid = changesText.split(*charArrayOf()).all { raw ->
            val line = raw.trimEnd('\r')
            if (line.isEmpty()) return@all true
            val parts = line.split(*charArrayOf())
            when (parts[0]) {
                "" -> (
                    parts.size == 3 &&
                        parts[1].isNotEmpty() &&
                        parts[2].isNotEmpty()
                    ).also { if (it) settings.add(NameValue(parts[1], parts[2])) }
                "" -> (
                    parts.size == 3 &&
                        parts[1].isNotEmpty() &&
                        (parts[2] == "0" || parts[2] == "1")
                    ).also { if (it) cheats.add(CheatChange(parts[1], parts[2] == "1")) }
                "" -> parts.size == 7 &&
                    parts[1].singleOrNull().let { it == 'A' || it == 'E' || it == 'D' } &&
                    parts[2].startsWith("") &&
                    parts[2].substring(2).let { label ->
                        label.isNotEmpty() && label.none { it == '\t' || it == '\n' || it == '\r' || it == '/' }
                    } &&
                    (parts[3] == "0" || parts[3] == "1") &&
                    run {
                        // A field that cannot be decoded rejects the line. custom.add returns
                        // true, so a line that fully decodes counts as valid.
                        val first = CheatUtils.decodeField(parts[4]) ?: return@run false
                        val second = CheatUtils.decodeField(parts[5]) ?: return@run false
                        val third = CheatUtils.decodeField(parts[6]) ?: return@run false
                        custom.add(
                            CustomChange(
                                parts[1].single(),
                                parts[2],
                                parts[3] == "1",
                                first,
                                second,
                                third
                            )
                        )
                    }
                else -> false
            }
        }
        return if (!valid) null else SessionNote(
            sessionId = sessionId,
            writtenAtUnixMs = writtenAt,
            playTimeMs = playTime,
            changes = SessionChanges(settings, cheats, custom).normalized()
        )
    }

    fun readMain(): ByteArray? = fileFor("").takeIf { it.isFile }?.let { readFileLimited(it, MAX_SRAM_BYTES) }

    companion object {
        private const val MAX_SRAM_BYTES = 1_048_576
        private const val MAX_SAVE_SLOT_BYTES = 8_531_028

        /**
         * The read is bounded by CheatUtils.readLimited, and the stream is closed even when the
         * read fails.
         */
        fun readFileLimited(file: File, limit: Int): ByteArray =
            file.inputStream().use { CheatUtils.readLimited(it, limit) }

        /**
         * ATOMIC_MOVE makes the replacement a single rename and throws if the file system cannot
         * do that; every caller stays inside one directory.
         */
        fun moveAtomically(source: File, target: File) {
            Files.move(
                source.toPath(),
                target.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE
            )
        }

        /**
         * Finishes any slot recovery before writing. Overwriting UNDO also completes a committed
         * load and requires confirmation with no observed history first.
         */
        fun writeKind(store: JournalStore, kind: SaveSlot, bytes: ByteArray) {
            store.recoverBeforeRead(kind)
            if (kind == SaveSlot.UNDO) {
                if (store.fileFor("undo.commit.hold").isFile) store.recoverUndo(allowOriginalFallback = true)
                val history = CheatUtils.fileKey("undo", listOf(store.fileFor("undo")), listOf(store.fileFor("undo")))
                history.requireConfirmation(null)
            }
            store.writeAtomic(store.fileFor(kind.fileName), bytes)
        }

    }
}
