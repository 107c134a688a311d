package app.library

import app.capture.HistoryRetention
import app.cheats.StartupMode
import android.util.JsonWriter
import app.language.CancelledException
import java.io.File
import java.io.IOException
import java.io.OutputStreamWriter
import app.lorbetix.ResolvedHost
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.Socket
import java.nio.ByteBuffer
import java.security.MessageDigest
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
import org.json.JSONObject

/** Entry points of the library's storage that other code reaches under this name. */
object LibraryStore {
    /** An archive member that could not be imported: its row is finished as failed. */
    fun recordFailure(row: ImportRowState, error: Exception) {
        row.state = "failed"
        row.done = true
    }

    fun recoverPendingRestore(libraryDir: File) = DatabaseRestorer.recoverPendingRestore(libraryDir)

    fun restoreDatabase(libraryDir: File, source: File, backup: File?) =
        DatabaseRestorer.restoreDatabase(libraryDir, source, backup)

    /** Opens the library database: FailureResult holds the opened database, CancelResult the problem. */
    internal fun openLibrary(
        directory: File,
        schema: SchemaMigration,
        clock: SystemClock,
        mode: StartupMode,
        snapshot: HistoryRetention?,
        recoveryPacks: List<File>,
    ): LibraryOpenResult = when (val state = openLibraryWithSchema(directory, schema, clock, mode, snapshot, recoveryPacks)) {
        is StartupState.Ready -> FailureResult(state.store)
        is StartupState.Recoverable -> CancelResult(state.problem)
    }

    /**
     * Opens the library at [libraryDir] with the session over it: the catalog and cheats packs
     * attached, scanner, identification, launcher, settlement and the save backup service. A database
     * problem comes back as LinkChangeError; a history plan needing confirmation throws
     * HistoryConfirmationException. [mask] is the compiled call's default-argument mask: every
     * argument this open reads is passed.
     */
    @Suppress("UNUSED_PARAMETER")
    internal fun openOrCreateLibrary(
        libraryDir: File,
        catalogFile: File,
        savesDir: File,
        installationId: String,
        stagingDir: File,
        cheatsFile: File,
        mediaDir: File,
        clock: SystemClock2?,
        snapshot: HistoryRetention?,
        mask: Int,
    ): SessionOpenResult {
        val options = clock ?: SystemClock2.Default
        val storage = when (val opened = openLibrary(libraryDir, librarySchema(), options, StartupMode.NORMAL, snapshot, emptyList())) {
            is FailureResult -> opened.cause
            is CancelResult -> return LinkChangeError(opened.reason)
            else -> throw IllegalStateException("unknown open result $opened")
        }
        var catalog: app.language.GameCatalog? = null
        try {
            catalog = app.language.ArchiveScanner.openCatalog(catalogFile.absolutePath)
            // A cheats pack that does not attach leaves the library without cheats.
            if (cheatsFile.isFile) {
                try {
                    storage.attachDatabase("cheats", cheatsFile, CheatSchema.recognizedSchemaVersions, false)
                } catch (e: Exception) {
                }
            }
            // The library belongs to this installation: its session backups and sync name it so.
            storage.database.execSQL("UPDATE library_state SET device_id = ? WHERE id = 1", arrayOf(installationId))
            val identification = IdentificationRepository(storage)
            val settlement = SettlementManager(storage, catalog, options, DefaultScanPool.instance)
            val saves = SaveStore(storage, savesDir, installationId, options, File(libraryDir, "history-shots"), mediaDir)
            val sessions = SettlementManager(storage, savesDir, options)
            val session = LibrarySession(
                storage,
                catalog,
                settlement,
                FileScanner2(storage, settlement, identification),
                WebDavClient(storage, catalog),
                identification,
                IdentificationRepository(storage),
                RomLauncher(
                    storage, identification, options, savesDir, installationId, stagingDir,
                    sessions, SaveSyncManager(shelfOf(storage), savesDir),
                ),
                sessions,
                null,
                null,
                saves,
                savesDir,
                stagingDir,
                catalogFile,
                File(libraryDir, "tmp"),
                options,
            )
            // refreshCatalog attaches the catalog and reopens it for the session's parts.
            session.refreshCatalog()
            catalog.close()
            return SetChangeError(session)
        } catch (e: Throwable) {
            catalog?.close()
            storage.close()
            throw e
        }
    }

    /** A startup problem against the given schema, as openLibrary reports one. */
    internal fun startupProblem(schema: SchemaMigration, status: ProblemStatus, databaseVersion: Int?, detail: String): LibraryOpenResult =
        CancelResult(DatabaseProblem(status, databaseVersion, schema.version, detail))

    /**
     * The backups in libraryDir/backups, newest first, each opened read-only: usable when it is
     * intact and not newer than this app's schema; the version stays null when it can't be read.
     */
    fun listBackups(libraryDir: File): List<DatabaseBackup> {
        val supported = readResourceText("library-schema/VERSION").trim().toInt()
        return app.library.listBackups(libraryDir).map { file ->
            val name = backupNamePattern.matchEntire(file.name)!!
            val check = openAndCheck(file, supported)
            val version = when (check) {
                is CodeResult -> check.code
                is CodeCountResult -> check.count
                else -> null
            }
            DatabaseBackup(file, name.groupValues[1], name.groupValues[2], databaseSize(file), version, check is CodeResult)
        }
    }

    /**
     * Which way a unit's value must travel: equal content is SAME, otherwise the side whose
     * revision the other is behind wins, and revisions that each hold counters the other lacks
     * (or are equal over different content) are a CONFLICT. A missing side is INCOMPLETE.
     */
    fun syncDirection(first: SyncValue?, second: SyncValue?): SyncComparison {
        if (first == null || second == null) return SyncComparison(SyncDirection.INCOMPLETE)
        if (first.contentHash == second.contentHash) return SyncComparison(SyncDirection.SAME)
        return when {
            first.revision.dominates(second.revision) -> SyncComparison(SyncDirection.FIRST_TO_SECOND, first.revision)
            second.revision.dominates(first.revision) -> SyncComparison(SyncDirection.SECOND_TO_FIRST, second.revision)
            else -> SyncComparison(SyncDirection.CONFLICT, first.revision.merge(second.revision))
        }
    }

    /** "save:<game>:<scope>:<slot>[:<core>]" gives its history unit "history:<game>:<scope>"; other ids give null. */
    /** The manifest name of one saved unit, as SyncKeys builds it. */
    fun saveKey(base: String, size: Long, unit: SyncUnit2, core: String?): String = SyncKeys.saveKey(base, size, unit, core)

    fun historyKeyFromSave(id: String): String? {
        val parts = id.split(':')
        if (parts[0] != "save" || parts.size !in 4..5) return null
        return "history:${parts[1]}:${parts[2]}"
    }
    /**
     * Copies the files behind each entry's document locations into a new folder named after
     * baseName (numbered "-2", "-3" on a clash) beside a JSON manifest of metadata and entries. A
     * file is copied once however many entries name it; one that can't be read is skipped. Running
     * out of space stops the copy and marks the result truncated.
     */
    fun exportCopies(
        directory: File,
        baseName: String,
        metadata: Map<String, Any?>,
        entries: List<Map<String, Any?>>,
        skipped: List<Any?>,
        shouldCancel: () -> Boolean,
        progress: (Any?, Any?, Any?) -> Any?,
        failureCauses: (Any?) -> Any?,
    ): ExportResult {
        if (shouldCancel()) throw CancelledException()
        SyncFileUtils.ensureDirectory(directory)
        var folder = File(directory, baseName)
        var counter = 2
        while (folder.exists()) folder = File(directory, "$baseName-${counter++}")
        SyncFileUtils.ensureDirectory(folder)
        File(folder, "$baseName.json").outputStream().use { output ->
            JsonWriter(OutputStreamWriter(output, Charsets.UTF_8)).run {
                setIndent("  ")
                beginObject()
                metadata.forEach { (key, value) -> name(key); CursorJson.writeValue(this, value) }
                name("entries")
                CursorJson.writeValue(this, entries)
                endObject()
                flush()
            }
        }
        val sources = skipped.flatMap { it as List<*> }.map { it as RomCopySource }.distinctBy { it.path }
        var copied = 0
        var skippedCount = 0
        var bytes = 0L
        var truncated = false
        for (source in sources) {
            if (shouldCancel()) throw CancelledException()
            val from = File(source.path)
            var target = File(folder, from.name)
            var n = 2
            while (target.exists()) target = File(folder, "${from.nameWithoutExtension}-${n++}.${from.extension}")
            try {
                from.copyTo(target)
                bytes += target.length()
                copied++
            } catch (e: IOException) {
                target.delete()
                // A full disk ends the copy; any other failure skips this file.
                if (generateSequence(e as Throwable) { failureCauses(it) as Throwable? }.any { it.message?.contains("ENOSPC") == true || it.message?.contains("No space left") == true }) {
                    truncated = true
                    break
                }
                skippedCount++
            }
            progress(copied, sources.size, bytes)
        }
        return ExportResult(folder, bytes, copied, skippedCount, truncated)
    }

    /** Writes [value] as four little-endian bytes at [offset]. */
    fun writeIntLe(buf: ByteArray, offset: Int, value: Int) {
        for (i in 0 until 4) buf[offset + i] = (value ushr (8 * i)).toByte()
    }

    /**
     * Deletes the resume screenshots "<base>-<time>.bmp" in [dir] except [keep]; history shots
     * ("<base>-history-….bmp") are not touched.
     */
    fun deleteStaleBmps(dir: File, base: String, keep: String?) {
        val shot = Regex(Regex.escape(base) + "-\\d+\\.bmp")
        dir.listFiles()?.forEach { if (it.name != keep && shot.matches(it.name)) it.delete() }
    }

    /** The advertised LAN service name: "Pocket Museum-a-b-c-d-port" for an IPv4 address. */
    fun serviceName(port: Int, lanAddress: String): String {
        val octets = lanAddress.split('.')
        return if (octets.size == 4) "Pocket Museum-${octets.joinToString("-")}-$port" else "Pocket Museum-$port"
    }

    /** The address and port a service name carries, or null when it carries none or they are out of range. */
    @JvmStatic
    fun parseEndpoint(serviceName: String): ResolvedHost? {
        val groups = LanServiceDiscovery.LABELED_NAME_PATTERN.find(serviceName)?.groupValues ?: return null
        val octets = groups.subList(1, 5).map { it.toInt() }
        val port = groups[5].toInt()
        if (octets.any { it > 255 } || port !in 1..65535) return null
        return ResolvedHost(InetAddress.getByAddress(ByteArray(4) { octets[it].toByte() }), port)
    }

    /** A numeric IPv4 or IPv6 address (an IPv6 scope suffix is dropped); names are never looked up. */
    @JvmStatic
    fun parseInetAddress(text: String?): InetAddress? {
        val literal = text?.trim()?.substringBefore('%')?.takeIf { it.isNotEmpty() } ?: return null
        val numeric = NUMERIC_V4.matches(literal) || (literal.contains(':') && NUMERIC_V6.matches(literal))
        if (!numeric) return null
        return try { InetAddress.getByName(literal) } catch (e: Exception) { null }
    }

    /** Same address family and network prefix (/24 for IPv4, /64 for IPv6). */
    @JvmStatic
    fun sameSubnet(first: InetAddress, second: InetAddress): Boolean =
        samePrefix(first, second, if (first is Inet4Address) 24 else 64)

    /**
     * Whether remote sits on the subnet of the local interface that owns local, using that
     * interface's prefix length (or sameSubnet's when the interface is unknown). Wildcard,
     * loopback and multicast remotes never match.
     */
    @JvmStatic
    fun sameLocalSubnet(local: InetAddress, remote: InetAddress): Boolean {
        if (remote.isAnyLocalAddress || remote.isLoopbackAddress || remote.isMulticastAddress) return false
        val prefix = try {
            NetworkInterface.getByInetAddress(local)?.interfaceAddresses
                ?.firstOrNull { it.address == local }?.networkPrefixLength?.toInt()
        } catch (e: Exception) {
            null
        }
        return if (prefix == null) sameSubnet(local, remote) else samePrefix(local, remote, prefix)
    }

    private fun samePrefix(first: InetAddress, second: InetAddress, prefix: Int): Boolean {
        val a = first.address
        val b = second.address
        if (a.size != b.size) return false
        var bits = prefix.coerceIn(0, a.size * 8)
        var i = 0
        while (bits > 0) {
            val mask = if (bits >= 8) 0xff else (0xff shl (8 - bits)) and 0xff
            if ((a[i].toInt() and mask) != (b[i].toInt() and mask)) return false
            bits -= 8
            i++
        }
        return true
    }

    /**
     * Opens a LAN link on a connected TLS socket: finishes the TLS handshake, swaps hello frames
     * (kind 0, JSON {"device", "label"}) and derives the pairing code that both sides show from
     * the two certificate fingerprints. A peer paired before under another key fails with
     * "paired device key changed".
     */
    internal fun openHandshake(socket: SSLSocket, identity: SettlementManager, inbound: Boolean, deviceLabel: String, raw: Socket): SyncConnection {
        socket.soTimeout = HANDSHAKE_TIMEOUT_MS
        socket.startHandshake()
        val session = socket.session
        val peerFingerprint = sha256(session.peerCertificates.first().encoded)
        val localFingerprint = sha256(session.localCertificates?.firstOrNull()?.encoded ?: throw SSLException("local certificate missing"))
        val localId = identity.store as String
        val hello = JSONObject().put("device", localId).put("label", deviceLabel).toString().toByteArray(Charsets.UTF_8)
        val output = DataOutputStream(socket.outputStream)
        output.writeInt(0)
        output.writeInt(hello.size)
        output.write(hello)
        output.flush()
        val input = DataInputStream(socket.inputStream)
        if (input.readInt() != 0) throw IOException("unexpected hello")
        val size = input.readInt()
        if (size !in 0..4096) throw IOException("hello too large")
        val body = ByteArray(size)
        input.readFully(body)
        val peerHello = JSONObject(String(body, Charsets.UTF_8))
        val peerId = peerHello.getString("device")
        if (peerId.isBlank() || peerId == localId) throw IOException("invalid peer device")
        val pinned = (identity.cache as PeerRegistry).labels.getString(peerId, null)
        check(pinned == null || pinned == peerFingerprint) { "paired device key changed" }
        // The fingerprints are ordered, so both sides derive the same eight groups of four digits.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(listOf(localFingerprint, peerFingerprint).sorted().joinToString(":").toByteArray(Charsets.US_ASCII))
        val buffer = ByteBuffer.wrap(digest)
        val code = (0 until 8).joinToString("-") { "%04d".format((buffer.int.toLong() and 0xffffffffL) % 10000) }
        socket.soTimeout = 0
        return SyncConnection(socket, raw, identity, peerId, peerFingerprint, code, !inbound, deviceLabel, peerHello.optString("label"))
    }

    /** Lowercase hex SHA-256 of bytes: the tag a sync unit's content carries. */
    @JvmStatic
    fun sha256Truncated(bytes: ByteArray): String = sha256(bytes)

    /** Which save of a game a sync unit is: the main one, or a core's own ("save:…:<core>"). */
    enum class Role { MAIN, CORE }

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private const val HANDSHAKE_TIMEOUT_MS = 15000
    private val NUMERIC_V4 = Regex("\\d{1,3}(\\.\\d{1,3}){3}")
    private val NUMERIC_V6 = Regex("[0-9A-Fa-f:.]+")
}

/** A save id with a fifth part names a core's own save; every other unit is MAIN. */
val SyncLanDifference.role: LibraryStore.Role
    get() = if (sessionId.startsWith("save:") && sessionId.split(':').size == 5) LibraryStore.Role.CORE else LibraryStore.Role.MAIN
