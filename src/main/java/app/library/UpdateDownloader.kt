/*
 * Downloads release artifacts listed in a JSON manifest into local files, resuming partial
 * transfers and checking each result against its SHA-256 before installing it. summary() fetches
 * and parses the manifest, falling back to an alternate base when the first failure is retryable,
 * and records the base that answered in activeUrl, which load() later uses to rewrite
 * release-asset URLs. load() validates the artifact and its source, reuses a destination that
 * already verifies, then holds a per-instance busy flag around downloadTo. downloadTo resumes from
 * hidden checksum-named .partial and .meta files, streamToFile writes bytes and checkpoints
 * metadata, and promoteDownload and moveVerified verify, stage a .ready file and swap it into
 * place behind a .previous backup. transientFailure is reset at the start of each locked transfer
 * and carries network-level failures out of these helpers to trigger one retry.
 */
package app.library

import app.library.ManifestState as LoadResult
import app.library.ReasonException as ManifestException
import app.library.ReleaseManifestParser.namePattern
import app.library.ReleaseManifestParser.openDownload
import app.library.ReleaseManifestParser.parseManifest
import app.library.ReleaseManifestParser.sha256Pattern
import app.library.ReleaseManifestParser.tagPattern
import app.library.ReleaseAsset as ArtifactInfo
import app.library.TransferTask as ProgressListener
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import org.json.JSONException
import org.json.JSONObject

/**
 * expectedChannel is the URL prefix that release-asset URLs must carry, while selectedChannel and
 * alternateUrl are the two bases that those assets can be rewritten onto.
 */
class UpdateDownloader(
    val manifestUrl: String,
    private val mirrorUrl: String?,
    private val expectedChannel: String,
    private val selectedChannel: String,
    private val alternateUrl: String?,
) : ScanSource {
    /**
     * Guards only the check-and-set of busy; the transfer itself runs outside the lock.
     */
    private val lock = Any()
    private var busy = false

    /**
     * Written by summary() and by the retry in load(), and read when load() rewrites a release
     * URL, so it may be touched from different threads.
     */
    @Volatile
    private var activeUrl = selectedChannel
    /**
     * Set by the download helpers whenever a failure comes from the network or a server 5xx rather
     * than from the content, and read right after downloadTo returns.
     */
    private var transientFailure = false

    /**
     * The Boolean half of fetchManifest's pair marks a retryable failure. For example, a 503 or an
     * offline error from the primary leads to a fetch of the alternate's updates-v3.json, while a
     * 404 or a malformed body returns the primary failure directly.
     */
    override fun summary(): LoadResult {
        val primary = fetchManifest(manifestUrl)
        // A successful primary fetch moves activeUrl back to the selected base even if an earlier
        // call had switched it.
        if (primary.first is Ready2) activeUrl = selectedChannel
        val alternate = alternateUrl
        if (primary.second && alternate != null) {
            val fallback = fetchManifest("$alternate/updates-v3.json")
            if (fallback.first is Ready2) activeUrl = alternate
            // The alternate's outcome is returned even when it also fails; activeUrl changes only
            // when it succeeds.
            return fallback.first
        }
        return primary.first
    }

    override fun load(
        artifact: ArtifactInfo,
        file: File,
        progress: ProgressListener?,
        reportProgress: (Long, Long) -> Unit,
    ): HoldCodec {
        // A cancellation that arrives before any work reports zero bytes received.
        if (progress?.isCancelled() == true) return CancelledTransfer(0, artifact.sizeBytes)
        val releasePrefix = "$expectedChannel/releases/"
        // For a URL of "<expectedChannel>/releases/v1/app.zip", rest is "v1/app.zip" and slash is
        // 2. It qualifies only with exactly one slash, a first segment matching tagPattern and a
        // last segment equal to assetName.
        val rest = artifact.url.removePrefix(releasePrefix)
        val slash = rest.indexOf('/')
        // Release assets of the expected channel are served from the mirror or the active channel base.
        val sourceUrl = when {
            artifact.url.startsWith(releasePrefix) &&
                slash > 0 &&
                slash == rest.lastIndexOf('/') &&
                rest.substring(slash + 1) == artifact.assetName &&
                tagPattern.matches(rest.substring(0, slash)) -> {
                if (mirrorUrl != null) {
                    "$mirrorUrl/assets/${artifact.assetName}"
                } else {
                    // Keeps the "/releases/<tag>/<name>" tail and replaces the expectedChannel
                    // prefix with whichever base summary() or the last retry selected.
                    activeUrl + artifact.url.removePrefix(expectedChannel)
                }
            }
            // Without a mirror, any URL outside the release path is rejected.
            mirrorUrl == null -> null
            else -> runCatching { URI(artifact.url) }.map { releaseUri ->
                val mirrorUri = runCatching { URI(mirrorUrl) }.getOrNull()
                // A non-release URL is used unchanged only when its scheme, case-insensitive host
                // and port match the mirror's and it has no user info; an unparsable URL on either
                // side also yields null.
                if (
                    mirrorUri == null ||
                    releaseUri.scheme != mirrorUri.scheme ||
                    !releaseUri.host.equals(mirrorUri.host, ignoreCase = true) ||
                    releaseUri.port != mirrorUri.port ||
                    releaseUri.rawUserInfo != null
                ) {
                    null
                } else {
                    artifact.url
                }
            }.getOrNull()
        }
        if (sourceUrl == null) return FailedResult("malformed")
        // The size must lie in 1..Int.MAX_VALUE, so zero-length and larger-than-2-GiB artifacts
        // are both refused.
        if (!sha256Pattern.matches(artifact.sha256) ||
            !namePattern.matches(artifact.assetName) ||
            artifact.sizeBytes !in 1..0x7fff_ffff
        ) {
            return FailedResult("malformed")
        }
        val httpUrl = runCatching { URI(sourceUrl) }.getOrNull() ?: return FailedResult("malformed")
        // Whatever source was chosen must be plain http or https, with a host and no embedded
        // credentials.
        if ((httpUrl.scheme != "http" && httpUrl.scheme != "https") ||
            httpUrl.rawUserInfo != null ||
            httpUrl.host.isNullOrBlank()
        ) {
            return FailedResult("malformed")
        }
        if (file.isDirectory) return FailedResult("malformed")
        // A destination that already has the expected size is hashed first. A match returns it
        // without touching the network, and a mismatch resets progress to zero and falls through
        // to a normal download. This shortcut runs before the busy flag is taken.
        if (file.isFile &&
            file.length() == artifact.sizeBytes
        ) {
            // beginVerify returning false is treated as a cancellation.
            progress?.takeIf { !it.beginVerify() }?.run { return CancelledTransfer(0, artifact.sizeBytes) }
            progress?.setProgress(artifact.sizeBytes, artifact.sizeBytes)
            reportProgress(artifact.sizeBytes, artifact.sizeBytes)
            if (verifyChecksum(file, artifact)) return ReadyState2(file)
            progress?.setStage("transferring")
            progress?.setProgress(0, artifact.sizeBytes)
            reportProgress(0, artifact.sizeBytes)
        }
        // A second concurrent call on the same instance gets "busy" instead of waiting.
        synchronized(lock) {
            if (busy) return FailedResult("busy")
            busy = true
        }
        var requestUrl = sourceUrl
        try {
            // Cleared so that only failures from this call can trigger the retry below.
            transientFailure = false
            var result = downloadTo(artifact, requestUrl, file, progress, reportProgress)
            // After a transient failure, a release-path asset is retried once against the other
            // channel base.
            if (transientFailure && alternateUrl != null && progress?.isCancelled() != true &&
                artifact.url.startsWith(releasePrefix)
            ) {
                // Picks the base that the first attempt did not use. A request on the selected
                // base retries on the alternate; anything else, including a mirror URL, retries on
                // selectedChannel.
                val fallback = if (requestUrl.startsWith("$selectedChannel/")) alternateUrl else selectedChannel
                requestUrl = fallback + artifact.url.removePrefix(expectedChannel)
                // activeUrl is switched before the retry's outcome is known.
                activeUrl = fallback
                result = downloadTo(artifact, requestUrl, file, progress, reportProgress)
            }
            return result
        } finally {
            // Detaches the cancel hook on every exit path, including exceptions.
            progress?.setCancelAction(null)
            // On cancellation, the leftover files are checked against requestUrl, which is the URL
            // of the last attempt, so a partial saved for the other base is discarded here.
            if (progress?.isCancelled() == true) {
                val parent = file.parentFile
                val partial = File(parent, ".${artifact.sha256}.partial")
                val metaFile = File(parent, ".${artifact.sha256}.meta")
                val meta = readMetadata(metaFile)
                // A cancelled transfer keeps its partial file only if it can be resumed later.
                val preserve = meta != null &&
                    meta.url == requestUrl &&
                    meta.sha256 == artifact.sha256 &&
                    meta.sizeBytes == artifact.sizeBytes &&
                    unquoteToken(meta.etag).isNotEmpty() &&
                    partial.isFile &&
                    partial.length() == meta.received &&
                    meta.received in 1..artifact.sizeBytes
                if (!preserve) {
                    partial.delete()
                    metaFile.delete()
                }
            }
            // Released in finally, so an exception thrown by the download still frees the instance
            // for the next call.
            synchronized(lock) { busy = false }
        }
    }

    /**
     * Returns the parsed state plus a flag that is true only for offline errors and 5xx responses,
     * the cases summary() considers worth retrying elsewhere.
     */
    private fun fetchManifest(url: String): Pair<LoadResult, Boolean> {
        val connection = try {
            // The manifest is always requested with cache-busting and without a range.
            openDownload(url, null, bustCache = true)
        } catch (error: HttpStatusException) {
            return Failed("http") to (error.statusCode in 500..599)
        } catch (error: IOException) {
            return Failed("offline") to true
        }
        return try {
            connection.use { response ->
                if (response.code != 200) return@use Failed("http") to false
                // Read at most one byte past the 1 MiB limit to detect oversized manifests.
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                var total = 0
                // Reads are capped so that the total never exceeds 1,048,578 bytes, which stops a
                // huge or endless body early.
                while (total <= 1_048_577) {
                    val read = response.bodyStream.read(buffer, 0, minOf(8192, 1_048_578 - total))
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    total += read
                    if (total > 1_048_577) break
                }
                val bytes = output.toByteArray()
                // For example, a body of exactly 1,048,576 bytes is parsed, but 1,048,577 or more
                // is rejected as malformed and not retried.
                if (bytes.size > 1_048_576) return@use Failed("malformed") to false
                val text = String(bytes, Charsets.UTF_8)
                val result: LoadResult = try {
                    Ready2(parseManifest(expectedChannel, JSONObject(text)))
                } catch (error: ManifestException) {
                    // A manifest that parses as JSON but fails parseManifest keeps that
                    // exception's reason.
                    Failed(error.reason)
                } catch (error: JSONException) {
                    Failed("malformed")
                }
                result to false
            }
        } catch (error: IOException) {
            // An I/O error while reading the body counts as offline and is therefore retryable.
            Failed("offline") to true
        }
    }

    private fun downloadTo(
        artifact: ArtifactInfo,
        sourceUrl: String,
        file: File,
        progress: ProgressListener?,
        reportProgress: (Long, Long) -> Unit,
    ): HoldCodec {
        // The destination's own directory holds all working files, so a bare relative name without
        // a parent is rejected.
        val parent = file.parentFile ?: return FailedResult("malformed")
        parent.mkdirs()
        // The working files are named by checksum, so two downloads of the same artifact into one
        // directory share them.
        val partial = File(parent, ".${artifact.sha256}.partial")
        val metaFile = File(parent, ".${artifact.sha256}.meta")
        val readyFile = File(parent, ".${artifact.sha256}.ready")
        // A .ready file left by an earlier run that stopped before installation is verified and
        // installed without downloading again.
        if (readyFile.isFile) {
            progress?.takeIf { !it.beginVerify() }?.run { return CancelledTransfer(0, artifact.sizeBytes) }
            progress?.setProgress(artifact.sizeBytes, artifact.sizeBytes)
            reportProgress(artifact.sizeBytes, artifact.sizeBytes)
            if (verifyChecksum(readyFile, artifact)) return moveVerified(readyFile, file, artifact)
            progress?.setStage("transferring")
            progress?.setProgress(0, artifact.sizeBytes)
            reportProgress(0, artifact.sizeBytes)
        }
        // Whatever remains under the .ready name at this point failed verification, so it is
        // removed before any new data is written.
        readyFile.takeIf { it.exists() }?.delete()

        readMetadata(metaFile)?.let { meta ->
            val matchesRequest = meta.url == sourceUrl &&
                meta.sizeBytes == artifact.sizeBytes &&
                meta.sha256 == artifact.sha256
            // Metadata recorded for a different URL, size or checksum makes the partial file
            // useless, so both files are discarded.
            if (!matchesRequest) {
                partial.delete()
                metaFile.delete()
            }
            // A partial that is already complete skips the network and goes straight to
            // verification.
            if (matchesRequest &&
                partial.isFile &&
                partial.length() == artifact.sizeBytes
            ) {
                return promoteDownload(artifact, partial, metaFile, file, progress, reportProgress)
            }
            // Resuming needs a stored ETag to validate against, a partial whose length equals the
            // checkpointed count, and that count strictly between zero and the artifact size.
            if (matchesRequest &&
                unquoteToken(meta.etag).isNotEmpty() &&
                partial.isFile &&
                partial.length() == meta.received &&
                meta.received in 1..<artifact.sizeBytes
            ) {
                // A null result means the partial file cannot be resumed and the download starts over.
                val resumed: HoldCodec? = run {
                    val connection = try {
                        // Requests bytes from meta.received onward, with the stored ETag as the
                        // validator.
                        openDownload(sourceUrl, meta.received, meta.etag, progress)
                    } catch (error: HttpStatusException) {
                        transientFailure = error.statusCode in 500..599
                        return@run when {
                            progress?.isCancelled() == true -> CancelledTransfer(meta.received, artifact.sizeBytes)
                            // A 416 means the requested range is not satisfiable, so the code
                            // falls back to a full download instead of failing.
                            error.statusCode == 416 -> null
                            else -> FailedResult("http")
                        }
                    } catch (error: IOException) {
                        transientFailure = true
                        return@run if (progress?.isCancelled() == true) {
                            CancelledTransfer(meta.received, artifact.sizeBytes)
                        } else {
                            InterruptedTransfer(meta.received, artifact.sizeBytes)
                        }
                    }
                    connection.use { response ->
                        if (progress?.isCancelled() == true) return@use CancelledTransfer(meta.received, artifact.sizeBytes)
                        when (response.code) {
                            206 -> {
                                // For size 1000 and received 400, the reply must report a range
                                // starting at 400 with total 1000, carry the same ETag, and have a
                                // Content-Length of 600 if it sends one; otherwise the partial is
                                // dropped and the download restarts.
                                val range = parseContentRange(response.httpResponse.header("Content-Range"))
                                val etag = unquoteToken(response.httpResponse.header("ETag"))
                                if (range == null ||
                                    range.first != meta.received ||
                                    range.second != artifact.sizeBytes ||
                                    etag != meta.etag
                                ) {
                                    null
                                } else {
                                    val contentLength = response.httpResponse.header("Content-Length")
                                        ?.toLongOrNull()
                                    if (contentLength != null &&
                                        contentLength != artifact.sizeBytes - meta.received
                                    ) {
                                        null
                                    } else {
                                        streamToFile(
                                            artifact,
                                            response.bodyStream,
                                            partial,
                                            metaFile,
                                            file,
                                            meta,
                                            resume = true,
                                            progress,
                                            reportProgress,
                                        )
                                    }
                                }
                            }
                            // A 200 reply carries the whole body, so the old partial is discarded
                            // and metadata restarts at zero with the new ETag before streaming.
                            200 -> {
                                val contentLength = response.httpResponse.header("Content-Length")
                                    ?.toLongOrNull()
                                if (contentLength != null && contentLength != artifact.sizeBytes) {
                                    FailedResult("identity")
                                } else {
                                    partial.delete()
                                    val restarted = meta.copy(
                                        etag = unquoteToken(response.httpResponse.header("ETag")),
                                        received = 0L,
                                    )
                                    writeMetadata(metaFile, restarted)
                                    streamToFile(
                                        artifact,
                                        response.bodyStream,
                                        partial,
                                        metaFile,
                                        file,
                                        restarted,
                                        resume = false,
                                        progress,
                                        reportProgress,
                                    )
                                }
                            }
                            else -> FailedResult("http")
                        }
                    }
                }
                // Any non-null result, including failures and cancellations, ends the call; only
                // null falls through to a fresh download.
                if (resumed != null) return resumed
                partial.delete()
                metaFile.delete()
            }
        }
        if (progress?.isCancelled() == true) return CancelledTransfer(partial.length(), artifact.sizeBytes)
        val connection = try {
            openDownload(sourceUrl, null, cancelToken = progress)
        } catch (error: HttpStatusException) {
            // Failures before any byte arrives report "http" or "offline" rather than an
            // interrupted transfer.
            transientFailure = error.statusCode in 500..599
            return if (progress?.isCancelled() == true) {
                CancelledTransfer(0, artifact.sizeBytes)
            } else {
                FailedResult("http")
            }
        } catch (error: IOException) {
            transientFailure = true
            return if (progress?.isCancelled() == true) {
                CancelledTransfer(0, artifact.sizeBytes)
            } else {
                FailedResult("offline")
            }
        }
        return connection.use { response ->
            if (progress?.isCancelled() == true) return@use CancelledTransfer(0, artifact.sizeBytes)
            if (response.code != 200) return@use FailedResult("http")
            // A missing or unparsable Content-Length is accepted; the stream is then bounded by
            // the artifact size.
            response.httpResponse.header("Content-Length")?.toLongOrNull()?.let { length ->
                if (length != artifact.sizeBytes) return@use FailedResult("identity")
            }
            // Old files are cleared and metadata holding the new ETag and zero received is written
            // before any bytes, so an interruption during the first chunk still leaves matching
            // metadata.
            partial.delete()
            metaFile.delete()
            val meta = PartialMeta(
                sourceUrl,
                artifact.sha256,
                artifact.sizeBytes,
                unquoteToken(response.httpResponse.header("ETag")),
                0,
            )
            writeMetadata(metaFile, meta)
            streamToFile(
                artifact,
                response.bodyStream,
                partial,
                metaFile,
                file,
                meta,
                resume = false,
                progress,
                reportProgress,
            )
        }
    }

    private fun streamToFile(
        artifact: ArtifactInfo,
        input: InputStream,
        partial: File,
        metaFile: File,
        destination: File,
        meta: PartialMeta,
        resume: Boolean,
        progress: ProgressListener?,
        reportProgress: (Long, Long) -> Unit,
    ): HoldCodec {
        // In resume mode, the current partial length is the starting count and the stream is
        // opened for appending.
        var received = if (resume) partial.length() else 0L
        progress?.setProgress(received, artifact.sizeBytes)
        reportProgress(received, artifact.sizeBytes)
        val output = try {
            FileOutputStream(partial, resume)
        } catch (_: IOException) {
            return finishPartial(progress, meta, received, partial, metaFile, artifact)
        }
        try {
            output.use {
                val buffer = ByteArray(65_536)
                var sinceSave = 0L
                // Each read asks for at most the remaining bytes, so the partial never grows past
                // the artifact size.
                while (received < artifact.sizeBytes &&
                    progress?.isCancelled() != true
                ) {
                    val read = try {
                        input.read(
                            buffer,
                            0,
                            minOf(buffer.size.toLong(), artifact.sizeBytes - received).toInt(),
                        )
                    } catch (_: IOException) {
                        transientFailure = true
                        break
                    }
                    // End of stream before the expected size is reached is treated as a transient
                    // network failure.
                    if (read < 0) {
                        transientFailure = true
                        break
                    }
                    output.write(buffer, 0, read)
                    received += read
                    sinceSave += read
                    progress?.setProgress(received, artifact.sizeBytes)
                    reportProgress(received, artifact.sizeBytes)
                    // Persist progress every 256 KiB so an interrupted transfer can resume.
                    if (sinceSave >= 262_144L) {
                        writeMetadata(metaFile, meta.copy(received = received))
                        sinceSave = 0L
                    }
                }
            }
        } catch (_: IOException) {
            return finishPartial(progress, meta, received, partial, metaFile, artifact)
        }
        // A short transfer or a cancellation becomes a cancelled or interrupted result; only a
        // complete file goes on to verification.
        if (received < artifact.sizeBytes || progress?.isCancelled() == true) {
            return finishPartial(progress, meta, received, partial, metaFile, artifact)
        }
        return promoteDownload(artifact, partial, metaFile, destination, progress, reportProgress)
    }

    private fun writeMetadata(file: File, meta: PartialMeta) {
        val json = JSONObject()
            .put("url", meta.url)
            .put("sha256", meta.sha256)
            .put("size_bytes", meta.sizeBytes)
            .put("etag", meta.etag)
            .put("received", meta.received)
        // The JSON is written to a ".tmp" sibling and renamed over the target; if the rename
        // fails, it is written to the target directly.
        val temporary = File(file.parentFile, "${file.name}.tmp")
        temporary.writeText(json.toString())
        if (!temporary.renameTo(file)) {
            file.writeText(json.toString())
            temporary.delete()
        }
    }

    /**
     * On cancellation, the partial is kept with a checkpoint only if it has an ETag and at least
     * one byte; otherwise both files go. On any other stop, the count is always checkpointed and
     * an interrupted result reports how far the transfer got.
     */
    private fun finishPartial(
        progress: ProgressListener?,
        meta: PartialMeta,
        received: Long,
        partial: File,
        metaFile: File,
        artifact: ArtifactInfo,
    ): HoldCodec {
        return if (progress?.isCancelled() == true) {
            if (unquoteToken(meta.etag).isNotEmpty() && received > 0L) {
                writeMetadata(metaFile, meta.copy(received = received))
            } else {
                partial.delete()
                metaFile.delete()
            }
            CancelledTransfer(received, artifact.sizeBytes)
        } else {
            writeMetadata(metaFile, meta.copy(received = received))
            InterruptedTransfer(received, artifact.sizeBytes)
        }
    }

    /**
     * Any read or parse problem, including a missing required key, yields null so the caller
     * treats it as no metadata; a missing etag becomes an empty string.
     */
    private fun readMetadata(file: File): PartialMeta? {
        if (!file.isFile) return null
        return try {
            val json = JSONObject(file.readText())
            PartialMeta(
                json.getString("url"),
                json.getString("sha256"),
                json.getLong("size_bytes"),
                json.optString("etag"),
                json.getLong("received"),
            )
        } catch (_: Exception) {
            null
        }
    }

    private companion object {
        fun verifyChecksum(file: File, artifact: ArtifactInfo): Boolean {
            // The size check skips hashing files that cannot match.
            if (!file.isFile ||
                file.length() != artifact.sizeBytes
            ) {
                return false
            }
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(65_536)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // The digest is rendered as lowercase hex and compared case-sensitively with the
            // expected value.
            return digest.digest().joinToString(separator = "") { "%02x".format(it) } ==
                artifact.sha256
        }

        fun promoteDownload(
            artifact: ArtifactInfo,
            partial: File,
            metaFile: File,
            destination: File,
            progress: ProgressListener?,
            reportProgress: (Long, Long) -> Unit,
        ): HoldCodec {
            // A cancellation at the verify step reports the bytes already on disk.
            progress?.takeIf { !it.beginVerify() }
                ?.run { return CancelledTransfer(partial.length(), artifact.sizeBytes) }
            progress?.setProgress(artifact.sizeBytes, artifact.sizeBytes)
            reportProgress(artifact.sizeBytes, artifact.sizeBytes)
            // A complete file with the wrong hash is unusable for resuming, so it and its metadata
            // are deleted.
            if (!verifyChecksum(partial, artifact)) {
                partial.delete()
                metaFile.delete()
                return FailedResult("checksum")
            }
            val ready = File(partial.parentFile, ".${artifact.sha256}.ready")
            ready.delete()
            // Renaming to .ready marks the bytes as verified, so a later call can install them
            // through downloadTo's .ready path. A copy is used only when the rename fails.
            if (!partial.renameTo(ready)) {
                partial.copyTo(ready, overwrite = true)
                partial.delete()
            }
            metaFile.delete()
            reportProgress(artifact.sizeBytes, artifact.sizeBytes)
            return moveVerified(ready, destination, artifact)
        }

        /**
         * Hashes the .ready file again, since it may come from an earlier run, then swaps it in
         * while the old destination waits as a .previous backup.
         */
        fun moveVerified(ready: File, destination: File, artifact: ArtifactInfo): HoldCodec {
            if (!verifyChecksum(ready, artifact)) {
                ready.delete()
                return FailedResult("checksum")
            }
            // The previous version is kept next to the destination until the new one is verified.
            val backup = File(destination.parentFile, ".${artifact.sha256}.previous")
            // A missing destination with a backup present is restored first, from a swap that
            // stopped midway, so the steps below always start from an installed file.
            if (!destination.isFile && backup.isFile && !backup.renameTo(destination)) {
                return FailedResult("store")
            }
            if (destination.isFile) {
                backup.takeIf { it.exists() }?.let {
                    if (!it.delete()) return FailedResult("store")
                }
                if (!destination.renameTo(backup)) {
                    return FailedResult("store")
                }
            }
            // An atomic move is tried first, and a replacing move is used only where atomic moves
            // are unsupported; any I/O error counts as not installed.
            val installed = try {
                try {
                    Files.move(
                        ready.toPath(),
                        destination.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                    )
                } catch (_: AtomicMoveNotSupportedException) {
                    Files.move(
                        ready.toPath(),
                        destination.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                }
                true
            } catch (_: IOException) {
                false
            }
            // The installed file is hashed once more before the backup is discarded.
            if (installed && verifyChecksum(destination, artifact)) {
                backup.delete()
                return ReadyState2(destination)
            }
            // On failure, the new file is removed and the backup is renamed back, so the previous
            // version returns to the destination path.
            destination.takeIf { it.exists() }?.delete()
            backup.takeIf { it.isFile }?.renameTo(destination)
            return FailedResult("store")
        }
    }
}
