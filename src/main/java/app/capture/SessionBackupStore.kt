/*
 * Keeps up to three session-start snapshots of one source in a directory, each in its own data
 * file, listed in a JSON index by sequence, hash and write time. saveBackup skips bytes whose hash
 * equals the index's first entry. It builds a HistoryRetention from the current files and hands it
 * to requireConfirmation, then writes the data file before the index and finally deletes data
 * files the index no longer lists. Approvals live in a retention file keyed to the hash of the
 * indexed file and count only while that hash still matches. Every write stages a file, fsyncs it,
 * moves it atomically into place and syncs the directory.
 */
package app.capture

import app.bridge.CheatUtils
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.regex.Pattern

/** Owns a three-slot durable rollback set of session-start backups. */
internal class SessionBackupStore(
    private val directory: File,
    private val base: String,
    private val source: String,
    private val syncDirectory: (File) -> Unit = ManifestCodec::syncDirectory
) {
    init {
        // Construction throws IllegalArgumentException unless base is exactly 40 lowercase hex
        // characters and source is not blank.
        require(Regex("[0-9a-f]{40}").matches(base) && source.isNotBlank())
    }

    /**
     * The SHA-256 hex of the source is part of every file name, so different sources under one
     * base never share files.
     */
    private val prefix = base + ".session-start-" + ManifestCodec.sha256Hex(source.toByteArray(StandardCharsets.UTF_8))

    fun saveBackup(bytes: ByteArray, writtenAt: Long?, applicationSequence: Long, approved: HistoryRetention?) {
        val current = readIndex()
        if (current?.entries?.firstOrNull()?.hash == ManifestCodec.sha256Hex(bytes)) return  // identical session starts consume no slot
        val snapshot = buildSnapshot(bytes)
        snapshot.requireConfirmation(approved)
        // For example, a last sequence of 7 and an applicationSequence of 4 give 8; addExact
        // throws ArithmeticException instead of wrapping at Long.MAX_VALUE.
        val next = Math.addExact(maxOf(current?.entries?.last()?.sequence ?: 0L, applicationSequence), 1L)
        // Entries 5, 6 and 7 plus the new 8 become 6, 7 and 8, which drops the same first entry
        // that buildSnapshot reported as a loss.
        val entries = (current?.entries.orEmpty() + ManifestEntry(next, ManifestCodec.sha256Hex(bytes), writtenAt)).takeLast(3)
        val manifest = Manifest(source, entries)
        // The snapshot is recorded before any write, so its approval is keyed to the indexed file
        // as it stands now.
        if (snapshot.losses.isNotEmpty()) recordApprovals(snapshot)
        // The data file is written before the index, so the index never names a data file that is
        // absent.
        writeAtomic(File(directory, dataFileName(next)), bytes)
        writeAtomic(File(directory, jsonName()), ManifestCodec.serializeManifest(manifest))
        val retained = entries.map { dataFileName(it.sequence) }.toSet()
        // Pattern.quote treats the dots in the prefix literally, so only this store's data files
        // match; a null listing throws IOException.
        Regex("${Pattern.quote(prefix)}\\.[0-9]+\\.data\\.hold").let { old ->
            directory.listFiles()?.forEach { if (old.matches(it.name) && it.name !in retained) Files.deleteIfExists(it.toPath()) } ?: throw IOException("cannot list backup notes")
        }
        syncDirectory(directory)
    }

    /** Return only the entries named by an approval recorded against the current index. */
    fun approvedEntries(): Set<ManifestEntry> {
        // The result is empty when the indexed file or the retention file is missing, or when the
        // recorded "indexed" hash no longer matches the indexed file's bytes.
        val bytes = File(directory, indexedName()).takeIf(File::isFile)?.readBytes() ?: return emptySet()
        val retentionFile = File(directory, retentionName()).takeIf(File::isFile) ?: return emptySet()
        val retention = JSONObject(retentionFile.readText(StandardCharsets.UTF_8))
        if (retention.getString("indexed") != ManifestCodec.sha256Hex(bytes)) return emptySet()
        val manifest = ManifestCodec.parseManifest(bytes)
        require(manifest.source == source)
        val approvals = retention.getJSONObject("approvals")
        return manifest.entries.filter { entry ->
            CheatUtils.parseHistoryRetention(approvals.optString(entry.sequence.toString()))?.matchesApproval(entry) == true
        }.toSet()
    }

    private fun HistoryRetention.matchesApproval(entry: ManifestEntry): Boolean {
        // Only "session-start" and "session-start-notes:" operations can approve an entry.
        if (operation != "session-start" && !operation.startsWith("session-start-notes:")) return false
        return losses.any { loss ->
            val explicitEntry = loss.name == dataFileName(entry.sequence) && loss.source == source && loss.writtenAt == entry.writtenAt
            // The plain "session-start" operation may also name the "$base.srm.bak3" file; in
            // either case a watched stamp must have that file's absolute path and this entry's
            // hash.
            val knownLegacyBackup = operation == "session-start" && loss.name == "$base.srm.bak3"
            (explicitEntry || knownLegacyBackup) && watched.any { current -> current.path == File(directory, loss.name).absolutePath && current.hash == entry.hash }
        }
    }

    fun readEntry(entry: ManifestEntry): ByteArray = File(directory, dataFileName(entry.sequence)).readBytes().also {
        // A hash mismatch throws IllegalArgumentException; a missing file fails earlier, in
        // readBytes.
        require(ManifestCodec.sha256Hex(it) == entry.hash) { "session backup damaged" }
    }

    // The backup registration's names (WebDavClient.registerBackups) for the store's files and index.
    fun sessionFileName() = jsonName()

    /**
     * This returns the indexed file's name, not the JSON index that readManifest parses.
     */
    fun manifestFileName() = indexedName()

    /**
     * This returns the retention file's name.
     */
    fun resumeFileName() = retentionName()

    fun readManifest(): Manifest? = readIndex()

    fun readSrm(entry: ManifestEntry): ByteArray = readEntry(entry)

    /**
     * The list is empty when no JSON index exists yet.
     */
    fun entries(): List<ManifestEntry> = readIndex()?.entries.orEmpty()

    private fun indexedName() = "$prefix.indexed.hold"
    private fun jsonName() = "$prefix.json.hold"
    private fun retentionName() = "$prefix.retention.hold"

    private fun dataFileName(sequence: Long) = "$prefix.$sequence.data.hold"

    private fun readIndex(): Manifest? {
        val file = File(directory, jsonName())
        if (Files.notExists(file.toPath())) return null
        // The method throws if the index was written for a different source.
        return ManifestCodec.parseManifest(file.readBytes()).also { require(it.source == source) }
    }

    fun recordApprovals(approved: HistoryRetention) {
        // The lambda throws HistoryConfirmationException itself when any watched file's stamp has
        // changed since the approval was built.
        approved.watched.forEach { require(CheatUtils.fileStamp(File(it.path)) == it) { throw HistoryConfirmationException(approved) } }
        val index = File(directory, indexedName()).takeIf(File::isFile) ?: return
        val bytes = index.readBytes()
        val manifest = ManifestCodec.parseManifest(bytes)
        require(manifest.source == source)
        val affected = manifest.entries.filter { approved.matchesApproval(it) }
        if (affected.isEmpty()) return
        val path = File(directory, retentionName())
        val current = if (path.isFile) JSONObject(path.readText(StandardCharsets.UTF_8)) else null
        // Earlier approvals are kept only if they belong to the same indexed bytes; otherwise the
        // record starts empty.
        val approvals = if (current?.optString("indexed") == ManifestCodec.sha256Hex(bytes)) current.getJSONObject("approvals") else JSONObject()
        affected.forEach { approvals.put(it.sequence.toString(), approved.toJson()) }
        // At most three sequence keys may be pending, one for each slot.
        require(approvals.length() <= 3) { "too many pending history approvals" }
        writeAtomic(path, JSONObject().put("indexed", ManifestCodec.sha256Hex(bytes)).put("approvals", approvals).toString().toByteArray(StandardCharsets.UTF_8))
    }

    fun buildSnapshot(bytes: ByteArray): HistoryRetention {
        val current = readIndex()
        val incomingHash = ManifestCodec.sha256Hex(bytes)
        val isDuplicate = current?.entries?.firstOrNull()?.hash == incomingHash
        // An entry is displaced only when the store already holds three and the bytes are new;
        // with entries 6, 7 and 8 the loss names entry 6's data file.
        val displaced = if (!isDuplicate && current?.entries?.size == 3) current.entries.take(1) else emptyList()
        // The three metadata files and every listed data file are stamped, so a later
        // recordApprovals can detect any change to them.
        val retainedFiles = listOf(File(directory, jsonName()), File(directory, indexedName()), File(directory, retentionName())) +
            (current?.entries?.map { File(directory, dataFileName(it.sequence)) }.orEmpty())
        return HistoryRetention(
            operation = "session-start-notes:$incomingHash", watched = retainedFiles.map(CheatUtils::fileStamp),
            losses = displaced.map { Loss(dataFileName(it.sequence), it.writtenAt, source) })
    }

    private fun writeAtomic(file: File, bytes: ByteArray) {
        // The stage file sits in the same directory, so the move is a rename that ATOMIC_MOVE can
        // perform.
        val stage = File(directory, file.name + ".stage.hold")
        // The sync runs before the move, so the bytes are durable before the name points at them.
        FileOutputStream(stage).use { it.write(bytes); it.fd.sync() }
        Files.move(stage.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        // The directory sync persists the rename itself.
        syncDirectory(directory)
    }
}
