/*
 * Imports media packs into a folder named after the pack key under filesDirectory, and answers
 * which asset files an installed pack holds for a catalog number and region. An import reads the
 * manifest from a directory or a zip (a bare stream is first spooled into a temporary zip) and
 * copies the planned files into a sibling ".incoming" folder. It then re-parses that staged copy
 * with image checks and swaps it in, moving the old pack to ".retired". loadState caches the
 * parsed live manifest in cachedState, which importPack and the recovery paths clear. keepBackup,
 * pendingText and restoreRetired together allow rolling back the last swap.
 */
package app.library

import android.util.Log
import app.bridge.CheatUtils
import org.json.JSONObject
import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

/**
 * Wraps one media pack stored under filesDirectory, resolved from requestedKey; the constructor
 * throws IllegalArgumentException when PackageHelpers has no media pack for that key, so every
 * instance has a usable packKey for folder naming and manifest parsing.
 */
internal class MediaPack(
    val filesDirectory: File,
    requestedKey: String
) {
    private val packKey = PackageHelpers.firstMediaForKey(requestedKey)
        ?: throw IllegalArgumentException("unknown media pack key")

    // One lock per files directory, shared by every pack living in it.
    val lock = cacheByPath.computeIfAbsent(filesDirectory.canonicalPath) {
        // Created only for the first pack whose directory has this canonical path; later packs get
        // the same object even if their File was spelled differently, and computeIfAbsent on the
        // ConcurrentHashMap stores at most one lock per path.
        Any()
    }

    /**
     * Read by loadState without the lock and set to null by importPack, recoverRetired and
     * restoreRetired; volatile makes such a clear visible to other threads, and null means the
     * next loadState re-reads the manifest from disk.
     */
    @Volatile
    internal var cachedState: IndexedResult? = null

    /**
     * Passed to swapIn as replaceMetadata: when true the old bytes file text is saved in
     * pendingText and the retired folder is kept for restoreRetired; when false the retired folder
     * is deleted right after a successful swap.
     */
    internal var keepBackup = false

    /**
     * Filled by swapIn only when keepBackup is set, and consumed once by restoreRetired, which
     * writes its text back to bytesFile or deletes that file when the text is null.
     */
    internal var pendingText: GameMap? = null

    /** [pendingText] under the name PackVerifyTask clears it by. */
    internal var pendingResult: GameMap?
        get() = pendingText
        set(value) { pendingText = value }

    /**
     * Maps the key "media" to the folder "media-pack"; any other key is used as the folder name,
     * so key "posters" lives in filesDirectory/posters.
     */
    internal fun packDir(): File {
        val folder = if (packKey == "media") "media-pack" else packKey
        return File(filesDirectory, folder)
    }

    /**
     * Sits beside the pack folder, not inside it, so swapIn's moves never carry it along; for key
     * "media" it is filesDirectory/media-pack.bytes.
     */
    internal fun bytesFile(): File = File(filesDirectory, "${packDir().name}.bytes")

    /**
     * Staging folder for importPack, a sibling of the live folder, e.g. media-pack.incoming.
     */
    internal fun incomingDir(): File = File(filesDirectory, "${packDir().name}.incoming")

    /**
     * Holds the previous pack after swapIn, e.g. media-pack.retired; recoverRetired and
     * restoreRetired move it back.
     */
    internal fun retiredDir(): File = File(filesDirectory, "${packDir().name}.retired")

    /**
     * Repeats packDir's "media" to "media-pack" rule, so the two must change together; key "media"
     * gives media-pack.release.json.
     */
    fun releaseFile(): File {
        val key = if (packKey == "media") "media-pack" else packKey
        return File(filesDirectory, "$key.release.json")
    }

    /**
     * Within this class only loadState's recovery step goes through this lock; importPack and
     * restoreRetired do not take it themselves.
     */
    internal fun <T> runLocked(body: () -> T): T = synchronized(lock) {
        body()
    }

    /** ScanProbe's name for [loadState]. */
    fun state(): PackStatus = loadState().status

    /**
     * When the live folder is missing but a retired one exists, the retired pack is restored under
     * the lock before anything is read. The result is cached whatever its status, so a MissingPack
     * answer also sticks until cachedState is cleared. The live folder is parsed with
     * requireImages false, unlike the staged copy in importPack.
     */
    internal fun loadState(): IndexedResult {
        if (!packDir().exists() && retiredDir().exists()) {
            runLocked {
                recoverRetired()
            }
        }
        // Read once into a local so a concurrent clear between the check and the return cannot
        // hand back null.
        val cached = cachedState
        if (cached != null) return cached
        return readState(packDir(), false)
            .also { cachedState = it }
    }

    /**
     * Returns the manifest's length and modification time; a rewrite that changes either gives a
     * different pair, and a missing manifest gives null.
     */
    internal fun manifestStamp(): Pair<Long, Long>? {
        val manifest = File(packDir(), "manifest.json")
        if (!manifest.isFile) return null
        return manifest.length() to manifest.lastModified()
    }

    /**
     * Only an InstalledPack gets the bytes value from readVersion attached; every other status
     * passes through unchanged.
     */
    internal fun currentStatus(): PackStatus {
        val status = loadState().status
        if (status !is InstalledPack) return status
        return status.withBytes(readVersion())
    }

    /**
     * Returns the number importPack wrote to bytesFile; a missing file, non-numeric text or a
     * negative value all give null, so " 1024\n" yields 1024 and "-5" yields null.
     */
    internal fun readVersion(): Long? {
        val version = bytesFile()
        if (!version.isFile) return null
        return version.readText().trim().toLongOrNull()?.takeIf { it >= 0L }
    }

    internal fun resolvePaths(catalogNumber: Long, region: String, oldToNew: Map<Number, Number>, includeManual: Boolean): RegionSetPaths =
        resolveAssets(catalogNumber, region, oldToNew, includeManual)

    /**
     * Returns RegionSetPaths.EMPTY unless the pack is installed and the region is non-blank; the
     * region is trimmed and lowercased, so " US " is looked up as "us".
     */
    internal fun resolveAssets(
        catalogNumber: Long,
        region: String,
        oldToNew: Map<Number, Number>,
        includeManual: Boolean
    ): RegionSetPaths {
        val state = loadState()
        if (state.status !is InstalledPack) return RegionSetPaths.EMPTY
        val id = region.trim().lowercase(Locale.ROOT)
        if (id.isEmpty()) return RegionSetPaths.EMPTY

        // The requested number plus every old number that was renumbered to it.
        val numbers = linkedSetOf(catalogNumber).apply {
            for (entry in oldToNew) {
                // Values are compared as Long, so Int and Long maps both work; for catalogNumber 7
                // and oldToNew {3→7, 4→9} the list is [7, 3], with the requested number first and
                // duplicates dropped by the set.
                if (entry.value.toLong() == catalogNumber) add(entry.key.toLong())
            }
        }.toList()
        val files = state.files
        // Argument order must follow the RegionSetPaths constructor; the spine slot accepts either
        // "box-spine" or "box-side" files.
        return RegionSetPaths(
            SyncUtils.findAssetPath(files, numbers, id, arrayOf("label"), includeManual),
            SyncUtils.findAssetPath(files, numbers, id, arrayOf("box-front"), includeManual),
            SyncUtils.findAssetPath(files, numbers, id, arrayOf("box-back"), includeManual),
            SyncUtils.findAssetPath(files, numbers, id, arrayOf("title"), includeManual),
            SyncUtils.findAssetPath(files, numbers, id, arrayOf("screenshot"), includeManual),
            SyncUtils.findAssetPath(files, numbers, id, arrayOf("logo"), includeManual),
            SyncUtils.findAssetPath(files, numbers, id, arrayOf("box-spine", "box-side"), includeManual),
            SyncUtils.findAssetPath(files, numbers, id, arrayOf("box-back-zh"), includeManual),
            SyncUtils.findAssetPath(files, numbers, id, arrayOf("box-back-en"), includeManual)
        )
    }

    /**
     * Order: recover any retired pack, read and check the manifest, copy the planned files into
     * incoming, re-parse the staged copy with image checks, call beforeCommit, swap it in and then
     * write the bytes file. Every path out of the main block closes source, and staging is deleted
     * on rejection, cancellation or exception.
     */
    internal fun importPack(
        source: PackSource,
        isCancelled: () -> Boolean,
        onProgress: (Int, Long, Long) -> Unit,
        beforeCommit: () -> Unit
    ): AcceptDecision {
        cachedState = null
        // Must run before any swap, because swapIn deletes an existing retired folder; if the live
        // folder is missing, a retired pack is moved back first, and an unreadable one rejects the
        // import.
        if (!recoverRetired()) {
            closeSource(source)
            return RejectedHandoff("清单读不出来")
        }
        // A bare stream is first copied into a temporary zip, then imported from there.
        if (source is FileInputReader && source.file == null) {
            filesDirectory.mkdirs()
            // Created inside filesDirectory and deleted in the finally below whether the nested
            // import succeeds, is rejected, is cancelled or throws.
            val copy = File.createTempFile("media-import-", ".zip", filesDirectory)
            try {
                // Reuses a stream already opened on the source, otherwise opens one and stores it
                // so closeSource can close it later.
                val input = source.stream ?: source.openStream().also { source.stream = it }
                input.use {
                    copy.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        // Uses the smaller of the cap and the free space at the start; with 2 GiB
                        // free, passing 2 GiB gives "space", and with 20 GiB free, passing the 8
                        // GiB cap gives "limit". The cap is checked first, so "limit" wins when
                        // both are exceeded.
                        val limit = minOf(MAX_IMPORT_BYTES, filesDirectory.usableSpace)
                        var bytes = 0L
                        while (true) {
                            if (isCancelled()) return ImportOutcome
                            val read = input.read(buffer)
                            if (read < 0) break
                            bytes += read
                            if (bytes > MAX_IMPORT_BYTES) return RejectedHandoff("limit")
                            if (bytes > limit) return RejectedHandoff("space")
                            output.write(buffer, 0, read)
                        }
                    }
                }
                // The nested call gets a file-backed source and takes the zip path; the temporary
                // copy exists until that call returns.
                return importPack(
                    source = FileInputReader(copy),
                    isCancelled = isCancelled,
                    onProgress = onProgress,
                    beforeCommit = beforeCommit
                )
            } finally {
                closeSource(source)
                copy.delete()
            }
        }
        // Any exception from reading the manifest still closes the source before it propagates; a
        // DataSourceResult carries a ready rejection or cancellation.
        val manifestRead = try {
            readManifest(source, isCancelled)
        } catch (error: Exception) {
            closeSource(source)
            throw error
        }
        if (manifestRead is DataSourceResult) {
            closeSource(source)
            return manifestRead.decision
        }
        val manifest = manifestRead as CatalogResult

        filesDirectory.mkdirs()
        // Checks the total declared by the manifest against free space before anything is written.
        if (manifest.totalBytes > filesDirectory.usableSpace) {
            closeSource(source)
            return RejectedHandoff("space")
        }
        val incoming = incomingDir()
        // Removes a staging folder left behind by an earlier failed run.
        if (incoming.exists()) incoming.deleteRecursively()
        incoming.mkdirs()
        try {
            try {
                if (manifest.totalBytes > 0) onProgress(0, 0, manifest.totalBytes)
                // A non-null result is a rejection or cancellation from copying; the partial
                // staging folder is removed before returning it.
                importFiles(
                    source,
                    manifest.files,
                    manifest.paths,
                    incoming,
                    isCancelled,
                    manifest.totalBytes,
                    onProgress
                )?.let {
                    incoming.deleteRecursively()
                    return it
                }
                // Checked again because cancellation may arrive after the last file is copied.
                if (isCancelled()) {
                    incoming.deleteRecursively()
                    return ImportOutcome
                }

                // requireImages true makes the staged copy pass the full check before the live
                // pack is touched.
                val state = readState(incoming, true)
                val status = state.status
                if (status is InstalledPack) {
                    // Runs only for a valid staged pack and before any folder moves, so if it
                    // throws, the catch below removes staging and the live pack stays as it was.
                    beforeCommit()
                    swapIn(incoming, keepBackup)
                    // A zero total deletes the bytes file, so readVersion then returns null.
                    if (manifest.totalBytes > 0) {
                        filesDirectory.mkdirs()
                        bytesFile().writeText(manifest.totalBytes.toString())
                    } else {
                        bytesFile().delete()
                    }
                    return PackAccepted(status.withBytes(readVersion()))
                }
                if (status is UnrecognizedSchema) {
                    incoming.deleteRecursively()
                    return RejectedHandoff("结构版本不认")
                }
                // Only the three statuses handled here are expected; any other one throws.
                if (status != MissingPack) throw NoWhenBranchMatchedException()
                incoming.deleteRecursively()
                return RejectedHandoff(state.failure ?: "清单读不出来")
            } catch (error: Exception) {
                if (incoming.exists()) incoming.deleteRecursively()
                throw error
            }
        } finally {
            // Cleared again so the next loadState reads the swapped-in pack; closeSource nulls the
            // stream, so the repeat calls on earlier paths are harmless.
            cachedState = null
            closeSource(source)
        }
    }

    /**
     * Copies the planned files into incoming, from the entries list for a directory source or
     * straight from the zip otherwise. Returns null on success, or the rejection or cancellation
     * that stopped it.
     */
    private fun importFiles(
        source: PackSource,
        entries: List<Pair<String, File>>?,
        planned: LinkedHashSet<String>,
        incoming: File,
        isCancelled: () -> Boolean,
        totalBytes: Long,
        onProgress: (Int, Long, Long) -> Unit
    ): AcceptDecision? {
        // Shared by every copy call through the closure: files counts copied files, and bytes is
        // the running total across all of them.
        var files = 0
        var bytes = 0L
        val limit = minOf(MAX_IMPORT_BYTES, filesDirectory.usableSpace)
        val written = HashSet<String>()

        fun copy(path: String, input: InputStream, entry: ZipEntry?): AcceptDecision? {
            input.use { bytesInput ->
                if (isCancelled()) return ImportOutcome
                val normalized = SyncUtils.normalizeRelativePath(path) ?: return RejectedHandoff("path")
                // Files the manifest did not plan are skipped without error.
                if (normalized !in planned) return null
                // A second file with the same normalized path is rejected.
                if (!written.add(normalized)) return RejectedHandoff("清单不符合结构")
                val root = incoming.toPath().toAbsolutePath().normalize()
                val target = root.resolve(normalized).normalize()
                // The resolved target must stay inside incoming; a path such as "../x" that would
                // escape is rejected.
                if (!target.startsWith(root)) return RejectedHandoff("path")

                Files.createDirectories(target.parent)
                Files.newOutputStream(target).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    val digest = CRC32()
                    var extracted = 0L
                    while (true) {
                        if (isCancelled()) return ImportOutcome
                        val read = bytesInput.read(buffer)
                        if (read < 0) break
                        extracted += read
                        // Zip entries stop as soon as more data arrives than the declared size.
                        if (entry != null && extracted > entry.size) return RejectedHandoff("清单不符合结构")
                        if (
                            extracted > (if (normalized == "manifest.json") MAX_MANIFEST_BYTES else MAX_FILE_BYTES) ||
                            bytes + read > MAX_IMPORT_BYTES
                        ) {
                            return RejectedHandoff("limit")
                        }
                        // The space limit is checked after the caps, so "limit" wins when both are
                        // exceeded.
                        if (bytes + read > limit) return RejectedHandoff("space")
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        bytes += read
                    }
                    // Zip entries must match their declared size and checksum exactly.
                    if (
                        entry != null &&
                        (extracted != entry.size || digest.value != entry.crc)
                    ) {
                        return RejectedHandoff("清单不符合结构")
                    }
                }
                // Every file except the manifest must pass the image check after it is written, or
                // the whole import is rejected with "limit".
                if (
                    normalized != "manifest.json" &&
                    !ManifestRead.isValidImage(target.toFile())
                ) {
                    Log.w(TAG, "media_image_rejected: $normalized (invalid header or pixel budget)")
                    return RejectedHandoff("limit")
                }
                // Progress reports copied files, cumulative bytes and the manifest's declared
                // total.
                onProgress(++files, bytes, totalBytes)
                return null
            }
        }

        // Directory mode: each stream opened here is closed by copy's use block.
        entries?.forEach { (path, file) ->
            if (isCancelled()) return ImportOutcome
            copy(path, file.inputStream(), null)?.let { return it }
        }
        // A non-null list means directory mode is done; without a list, only a FileInputReader
        // source has a zip to read, and any other source copies nothing.
        if (entries != null) return null
        if (source !is FileInputReader) return null
        ZipFile(source.file!!).use { zip ->
            val enumeration = zip.entries()
            while (enumeration.hasMoreElements()) {
                if (isCancelled()) return ImportOutcome
                val entry = enumeration.nextElement()
                // Directory entries, and names ending in "/", carry no data.
                if (entry.isDirectory || entry.name.endsWith("/")) continue
                val normalized = SyncUtils.normalizeRelativePath(entry.name) ?: return RejectedHandoff("path")
                if (normalized !in planned) continue
                zip.getInputStream(entry).use { input ->
                    copy(normalized, input, entry)?.let { return it }
                }
            }
        }
        return null
    }

    /**
     * Returns true when there is nothing to recover, and false when the retired folder is not a
     * valid installed pack or the move fails. On success the release file is dropped unless
     * PackageHelpers.readCachedSha256 finds an entry for the recovered pack's schema and data
     * versions, and leftover staging is cleared.
     */
    internal fun recoverRetired(): Boolean {
        val retired = retiredDir()
        if (packDir().exists() || !retired.exists()) return true
        return try {
            val installed = readState(retired, true).status as? InstalledPack ?: return false
            java.nio.file.Files.move(retired.toPath(), packDir().toPath())
            val release = releaseFile()
            if (PackageHelpers.readCachedSha256(release, installed.schemaVersion, installed.dataVersion) == null) {
                release.delete()
            }
            incomingDir().deleteRecursively()
            cachedState = null
            true
        } catch (error: Exception) {
            false
        }
    }

    /**
     * A missing or unreadable manifest gives MissingPack with an empty files map; anything else is
     * judged by SyncUtils.parseManifest.
     */
    private fun readState(target: File, requireImages: Boolean): IndexedResult {
        val manifest = File(target, "manifest.json")
        if (!manifest.isFile) {
            return IndexedResult(MissingPack, emptyMap(), "没有清单")
        }
        val json = try {
            manifest.readText(Charsets.UTF_8)
        } catch (error: Exception) {
            return IndexedResult(MissingPack, emptyMap(), "清单读不出来")
        }
        return SyncUtils.parseManifest(json, target, requireImages, packKey)
    }

    // Collects the paths to import: the manifest, every asset file, and other listed files that exist.
    private fun parseManifest(json: String, isPresent: (String) -> Boolean): LinkedHashSet<String>? {
        // Checks only the manifest's structure (requireImages false) before walking it; a manifest
        // that does not parse as installed gives null.
        if (SyncUtils.parseManifest(json, packDir(), false, packKey).status !is InstalledPack) return null
        val paths = linkedSetOf("manifest.json")
        val sets = JSONObject(SyncUtils.manifestJson(json)).getJSONArray("sets")
        for (i in 0 until sets.length()) {
            val files = sets.getJSONObject(i).getJSONArray("files")
            for (j in 0 until files.length()) {
                val file = files.getJSONObject(j)
                // Asset kinds are required: an asset with an unusable path rejects the whole
                // manifest, and assets are planned even if absent. Other files are planned only
                // when isPresent finds them, and a bad path for them is ignored.
                val isAsset = file.optString("kind", "") in assetKinds
                val normalized = SyncUtils.normalizeRelativePath(file.optString("path", ""))
                if (normalized == null) {
                    if (isAsset) return null
                } else if (isAsset || isPresent(normalized)) {
                    paths.add(normalized)
                }
            }
        }
        return paths
    }

    /**
     * For a directory source it plans files, checks that each lies inside the directory, exists
     * and is within the caps, and sums their lengths. For a zip it checks the archive size and
     * structure, the manifest entry and every entry name, then sums the declared sizes of planned
     * entries. Entries is null in the zip result.
     */
    private fun readManifest(source: PackSource, isCancelled: () -> Boolean): ManifestRead {
        val key = packKey
        if (source is FileResult) {
            val manifest = File(source.directory, "manifest.json")
            if (!manifest.isFile) return DataSourceResult(RejectedHandoff("没有清单"))
            val json = try {
                manifest.inputStream().use { input ->
                    String(CheatUtils.readUpTo(input, MAX_MANIFEST_BYTES), Charsets.UTF_8)
                }
            } catch (error: Exception) {
                return DataSourceResult(RejectedHandoff("清单读不出来"))
            }
            SyncUtils.manifestError(json, key)?.let { return DataSourceResult(RejectedHandoff(it)) }
            val files = parseManifest(json) { File(source.directory, it).isFile }
                ?: return DataSourceResult(RejectedHandoff("清单不符合结构"))
            if (isCancelled()) return DataSourceResult(ImportOutcome)

            var total = 0L
            val entries = ArrayList<Pair<String, File>>()
            files.forEach { path ->
                if (isCancelled()) return DataSourceResult(ImportOutcome)
                val file = File(source.directory, path)
                // Canonical paths also catch symlinks or ".." segments that lead outside the
                // source directory.
                if (
                    !file.canonicalFile.toPath().startsWith(source.directory.canonicalFile.toPath())
                ) {
                    return DataSourceResult(RejectedHandoff("path"))
                }
                // Asset paths are planned whether present or not, so a missing asset is rejected
                // here.
                if (!file.isFile) return DataSourceResult(RejectedHandoff("file_missing"))
                val limit = if (path == "manifest.json") MAX_MANIFEST_BYTES else MAX_FILE_BYTES
                if (file.length() > limit) return DataSourceResult(RejectedHandoff("limit"))
                entries += path to file
                total += file.length()
                if (total > MAX_IMPORT_BYTES) return DataSourceResult(RejectedHandoff("limit"))
            }
            return CatalogResult(total, entries, files)
        }

        if (source !is FileInputReader) throw NoWhenBranchMatchedException()
        val archive = source.file!!
        if (archive.length() > MAX_IMPORT_BYTES) return DataSourceResult(RejectedHandoff("limit"))
        return try {
            SyncUtils.verifyZipStructure(archive)
            ZipFile(archive).use { zip ->
                val manifestEntry = zip.getEntry("manifest.json")
                    ?: return DataSourceResult(RejectedHandoff("没有清单"))
                // ZipEntry reports -1 for an unknown size, so the range also rejects entries whose
                // size is not declared.
                if (manifestEntry.size !in 0L..MAX_MANIFEST_BYTES) {
                    return DataSourceResult(RejectedHandoff("limit"))
                }
                val json = zip.getInputStream(manifestEntry).use { input ->
                    String(CheatUtils.readUpTo(input, MAX_MANIFEST_BYTES), Charsets.UTF_8)
                }
                SyncUtils.manifestError(json, key)?.let {
                    return DataSourceResult(RejectedHandoff(it))
                }
                val allEntries = zip.entries()
                while (allEntries.hasMoreElements()) {
                    val entry = allEntries.nextElement()
                    // Every entry name is checked, planned or not, so one unusable name rejects
                    // the whole archive.
                    if (entry.isDirectory) continue
                    if (SyncUtils.normalizeRelativePath(entry.name) == null) {
                        return DataSourceResult(RejectedHandoff("path"))
                    }
                }
                val paths = parseManifest(json) { zip.getEntry(it) != null }
                    ?: return DataSourceResult(RejectedHandoff("清单不符合结构"))

                var total = 0L
                val entries = zip.entries()
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    if (entry.isDirectory) continue
                    val normalized = SyncUtils.normalizeRelativePath(entry.name)
                        ?: return DataSourceResult(RejectedHandoff("path"))
                    if (normalized !in paths) continue
                    val limit = if (normalized == "manifest.json") {
                        MAX_MANIFEST_BYTES
                    } else {
                        MAX_FILE_BYTES
                    }
                    if (entry.size !in 0L..limit) {
                        return DataSourceResult(RejectedHandoff("limit"))
                    }
                    total += entry.size
                    if (total > MAX_IMPORT_BYTES) return DataSourceResult(RejectedHandoff("limit"))
                }
                CatalogResult(total, null, paths)
            }
        } catch (error: ZipMetadataException) {
            DataSourceResult(RejectedHandoff("zip_limit"))
        } catch (error: Exception) {
            DataSourceResult(RejectedHandoff("清单读不出来"))
        }
    }

    /**
     * Deletes any older retired folder, moves the live pack to retired and incoming to live; if
     * the second move fails, the old pack is moved back before the error is rethrown. Only one
     * backup is ever kept.
     */
    private fun swapIn(incoming: File, replaceMetadata: Boolean) {
        if (replaceMetadata) {
            val metadata = bytesFile()
            // A null text records that there was no bytes file, so restoreRetired deletes it
            // instead of writing one.
            pendingText = GameMap(if (metadata.isFile) metadata.readText(Charsets.UTF_8) else null)
        }
        val target = packDir()
        val retired = retiredDir()
        if (retired.exists()) retired.deleteRecursively()
        val targetPath = target.toPath()
        val incomingPath = incoming.toPath()
        if (Files.exists(targetPath)) {
            Files.move(targetPath, retired.toPath())
            try {
                Files.move(incomingPath, targetPath)
            } catch (error: Exception) {
                // Put the previous pack back before failing.
                try {
                    Files.move(retired.toPath(), targetPath)
                } catch (ignored: Throwable) {
                }
                throw error
            }
            if (!replaceMetadata) retired.deleteRecursively()
        } else {
            Files.move(incomingPath, targetPath)
        }
    }

    /**
     * The saved bytes text is restored even when no retired folder exists, and the method then
     * returns false. Otherwise the live folder is replaced by the retired one and the cache is
     * cleared.
     */
    internal fun restoreRetired(): Boolean {
        val metadata = pendingText
        if (metadata != null) {
            pendingText = null
            val file = bytesFile()
            val text = metadata.text
            if (text == null) file.delete() else {
                filesDirectory.mkdirs()
                file.writeText(text)
            }
        }
        val retired = retiredDir()
        if (!retired.exists()) return false
        val target = packDir()
        if (target.exists()) target.deleteRecursively()
        java.nio.file.Files.move(retired.toPath(), target.toPath())
        cachedState = null
        return true
    }

    /**
     * Shared across all instances: the per-directory locks, the supported schema set {1} with its
     * two aliases, and the asset kinds.
     */
    companion object {
        @JvmField val cacheByPath = ConcurrentHashMap<String, Any>()
        val supportedSchemaVersions = setOf(1)
        val defaultFlags: Set<Int> get() = supportedSchemaVersions
        val supportedSchemas: Set<Int> get() = supportedSchemaVersions
        /**
         * Decides which manifest files are required in parseManifest; every kind resolveAssets
         * asks for is in this set.
         */
        val assetKinds = setOf(
            "label",
            "box-front",
            "box-back",
            "box-spine",
            "box-side",
            "box-back-zh",
            "box-back-en",
            "title",
            "screenshot",
            "logo"
        )
        val knownKinds: Set<String> get() = assetKinds

        /**
         * Only a FileInputReader holds a stream; close errors are swallowed, and nulling the field
         * makes repeat calls do nothing.
         */
        fun closeSource(source: PackSource) {
            if (source is FileInputReader) {
                try {
                    source.stream?.close()
                } catch (error: Throwable) {
                }
                source.stream = null
            }
        }
    }
}

/**
 * Log tag used for rejected images.
 */
private const val TAG = "MediaPack"

internal typealias CacheHolder = MediaPack
internal typealias MediaPacks = MediaPack

/** The folder a media pack is imported from. */
internal val FileResult.directory: File get() = file

/** The first asset path of [kinds] for these catalog numbers and region, or "" (resolveFilePath). */
internal fun SyncUtils.Companion.findAssetPath(
    files: Map<Pair<Long, String>, Map<String, File>>,
    gameIds: List<Long>,
    region: String,
    kinds: Array<String>,
    fallbackToAlias: Boolean,
): String = files.resolveFilePath(gameIds, region, kinds, fallbackToAlias)

/**
 * 2^33 bytes (8 GiB): the cap on a spooled stream, a zip archive and the total of all imported
 * files.
 */
private const val MAX_IMPORT_BYTES = 8589934592L

/**
 * 2^24 bytes (16 MiB): the cap on manifest.json in every source form.
 */
private const val MAX_MANIFEST_BYTES = 16777216

/**
 * 2^25 bytes (32 MiB): the cap on each non-manifest file.
 */
private const val MAX_FILE_BYTES = 33554432
