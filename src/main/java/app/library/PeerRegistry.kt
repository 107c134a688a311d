/*
 * Interprets one untyped backing object through casting getters, so each group of members works
 * only when backing holds the type its getter casts to; any other value, null included, makes
 * access throw. Against a peer map, discover adds unresolved peers with a last-seen time,
 * updateAddress marks matching host and port entries resolved and can rekey them, and removeStale
 * later drops unresolved entries that have gone quiet. Against preferences, per-peer labels live
 * as plain string keys beside a JSON map stored under the internal LABELS key. Other groups look
 * up ROM hashes in the catalog, upload saves, write or delete a state file with a staged rename,
 * and start or attach builtin launches.
 */
package app.library

import android.content.SharedPreferences
import android.database.sqlite.SQLiteException
import java.io.File
import java.io.FileOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONObject
import app.library.SqliteHelpers.queryFirstOrNull as queryFirst
import app.library.SyncCodec.encodeSaveDocument
import app.library.SyncFileUtils as FileSync

/**
 * Each group of members expects a different [backing] object: the peer map,
 * the label preferences, the state file, the ROM manager, the record map,
 * the upload client or the builtin launcher.
 */
class PeerRegistry(@JvmField var backing: Any?) : RequestHandler {

    /**
     * With a null backing, every member that casts backing throws until backing is assigned.
     */
    constructor() : this(null)

    /** Close barrier role: the close still running, which the next open waits for. */
    @Volatile var pendingClose: java.util.concurrent.CompletableFuture<*>? = null

    /**
     * The cast is unchecked, so a map holding other entry types fails only when an entry is read.
     */
    @Suppress("UNCHECKED_CAST")
    private val peers: LinkedHashMap<String, PeerEntry>
        get() = backing as LinkedHashMap<String, PeerEntry>

    internal val labels: SharedPreferences
        get() = backing as SharedPreferences

    private val target: File
        get() = backing as File

    private val manager: SaveManager
        get() = backing as SaveManager

    @Suppress("UNCHECKED_CAST")
    private val records: Map<Long, GameEntry>
        get() = backing as Map<Long, GameEntry>

    private val client: WebDavClient
        get() = backing as WebDavClient

    /** The scan's file locations by [joinKey] of document uri and member path (the record map form). */
    @Suppress("UNCHECKED_CAST")
    val locations: MutableMap<String, FileLocationRow>
        get() = backing as MutableMap<String, FileLocationRow>

    /**
     * Only BUILTIN requests pass, backing is invoked as the start function, and the session always
     * advertises EXIT_RESULT; only LaunchException becomes START_FAILED, while other exceptions
     * propagate.
     */
    override fun launch(request: LaunchRequest, context: LaunchContext): LaunchResult {
        val kind = LaunchKind.BUILTIN
        if (request.kind != kind) {
            return LaunchRejected(RejectReason.PROTOCOL_INCOMPATIBLE, "not_builtin")
        }
        return try {
            @Suppress("UNCHECKED_CAST")
            val start = backing as (LaunchRequest, LaunchContext) -> BuiltinLaunch
            val started = start(request, context)
            LaunchSession(started.id, BuiltinHandle(started), setOf(Capability.EXIT_RESULT), kind)
        } catch (e: LaunchException) {
            LaunchRejected(RejectReason.START_FAILED, e.message)
        }
    }

    /**
     * Accepts only a BUILTIN session whose handle is a BuiltinHandle and whose capabilities
     * include EXIT_RESULT; every other case is rejected as PROTOCOL_INCOMPATIBLE.
     */
    override fun attach(session: LaunchSession): AttachResult {
        if (session.kind == LaunchKind.BUILTIN) {
            val handle = session.handle
            if (handle is BuiltinHandle) {
                if (!session.capabilities.contains(Capability.EXIT_RESULT)) {
                    return AttachRejected(RejectReason.PROTOCOL_INCOMPATIBLE)
                }
                return Attached(session.id, handle)
            }
        }
        return AttachRejected(RejectReason.PROTOCOL_INCOMPATIBLE)
    }

    fun updateAddress(
        serviceName: String,
        address: InetSocketAddress,
        restReported: String?,
        localAddress: InetAddress,
    ) {
        // An unresolved socket address has no InetAddress, so the update is ignored.
        val inetHost = address.address ?: return
        if (!isLanPeer(localAddress, inetHost)) return
        // Strips an IPv6 zone suffix, so "fe80::1%wlan0" is stored as "fe80::1", the same form
        // discover stores.
        val host = address.hostString.substringBefore('%')
        val port = address.port
        if (host.isEmpty() || port !in 1..65535) return
        // rest is set only when the reported name is non-blank and differs from the host, and only
        // then may it overwrite an existing label; label falls back to the host for new or blank
        // entries.
        val rest = restReported?.takeIf { it.isNotBlank() && it != host }
        val label = restReported?.takeIf { it.isNotBlank() } ?: host
        // Entries are matched by host and port, not by key, so a peer that discover stored under a
        // built name is found here too.
        val existing = peers.values.find { it.host == host && it.port == port }
        if (existing == null) {
            // Unlike discover, this path adds entries with no LIMIT check.
            peers[serviceName] =
                PeerEntry(serviceName, host, port, label, resolved = true, lastSeen = null)
            return
        }
        existing.resolved = true
        // Removing and reinserting rekeys the entry under the reported service name and moves it
        // to the end of the map's insertion order.
        if (existing.serviceName != serviceName) {
            peers.remove(existing.serviceName)
            existing.serviceName = serviceName
            peers[serviceName] = existing
        }
        if (rest != null) {
            existing.label = rest
        } else if (existing.label.isBlank()) {
            existing.label = label
        }
    }

    fun discover(
        address: InetAddress,
        port: Int,
        localAddress: InetAddress,
        seenAtMs: Long,
        restReported: String?,
    ): LinkResolver {
        // Checks run in order port, address, self, segment, and the first failure names its reason
        // with no change reported.
        if (port !in 1..65535) return LinkResolver(false, "port")
        val host = address.hostAddress?.substringBefore('%') ?: ""
        if (host.isEmpty()) return LinkResolver(false, "address")
        // Compares raw address bytes with the local address so the device never lists itself.
        if (address.address.contentEquals(localAddress.address)) return LinkResolver(false, "self")
        if (!isLanPeer(localAddress, address)) return LinkResolver(false, "segment")

        val existing = findPeer(port, host)
        if (existing != null) {
            existing.lastSeen = seenAtMs
            val previous = existing.label
            if (existing.label.isBlank() || existing.label == host) {
                existing.label = restReported?.takeIf { it.isNotBlank() } ?: host
            }
            return LinkResolver(existing.label != previous, "refresh")
        }
        // The cap applies only to new peers, so refreshes still succeed when eight entries exist.
        if (peers.size >= LIMIT) return LinkResolver(false, "cap")

        val service = buildDeviceName(port, host)
        val label = restReported?.takeIf { it.isNotBlank() } ?: host
        // New entries start unresolved so removeStale can drop them if no address update follows.
        peers[service] = PeerEntry(service, host, port, label, resolved = false, lastSeen = seenAtMs)
        return LinkResolver(true, "list")
    }

    /** Drops unresolved peers that have not been seen within [STALE_MS]. */
    fun removeStale(nowMs: Long): Boolean {
        val stale =
            peers.values.filter {
                val lastSeen = it.lastSeen
                !it.resolved && (lastSeen == null || nowMs - lastSeen > STALE_MS)
            }
        // Stale entries are collected first, so the map is not edited while its values are being
        // filtered.
        for (entry in stale) peers.remove(entry.serviceName)
        return stale.isNotEmpty()
    }

    /** The LAN peer map, as the NSD peer update edits it. */
    val peerEntries: LinkedHashMap<String, PeerEntry>
        get() = peers

    fun prune(nowMs: Long): Boolean = removeStale(nowMs)

    fun toPeerInfos(): List<SyncEntry> = targets

    fun peers(): List<SyncEntry> = targets

    fun candidatesFor(address: InetAddress): List<InetSocketAddress> = findByAddress(address)

    private fun isLanPeer(localAddress: InetAddress, address: InetAddress): Boolean =
        LibraryStore.sameLocalSubnet(localAddress, address)

    private fun buildDeviceName(port: Int, host: String): String = LibraryStore.serviceName(port, host)

    fun findPeer(port: Int, host: String): PeerEntry? =
        peers.values.firstOrNull { it.host == host && it.port == port }

    /**
     * Builds a new list on each access, showing the host wherever a label is blank.
     */
    val targets: List<SyncEntry>
        get() = peers.values.map {
            SyncEntry(it.serviceName, it.host, it.port, it.label.ifBlank { it.host })
        }

    /**
     * Calls InetAddress.getByName on every stored host, which throws UnknownHostException for a
     * host name that cannot be resolved.
     */
    fun findByAddress(address: InetAddress): List<InetSocketAddress> =
        peers.values
            .filter { isLanPeer(address, InetAddress.getByName(it.host)) }
            .map { InetSocketAddress(it.host, it.port) }

    /** Keys starting with a NUL character are internal and never peer labels. */
    fun getLabel(serviceName: String): String? =
        if (serviceName == LABELS || serviceName.startsWith("\u0000")) {
            null
        } else {
            // Per-peer labels are plain string preferences keyed by service name, separate from
            // the JSON map under LABELS.
            labels.getString(serviceName, null)
        }

    /**
     * Removes the peer from both the JSON map and its direct key in one commit, deleting LABELS
     * once the map is empty; the lock serializes this read-modify-write against other removals on
     * the same preferences object.
     */
    fun removeLabel(peerId: String) {
        synchronized(labels) {
            val map = loadLabels()
            map.remove(peerId)
            val editor = labels.edit().remove(peerId)
            if (map.length() == 0) editor.remove(LABELS) else editor.putString(LABELS, map.toString())
            // commit writes synchronously, and a false result throws IllegalStateException.
            check(editor.commit())
        }
    }

    /**
     * Lists keys that hold a string value, skipping internal NUL-prefixed keys, in sorted order;
     * the second value comes from the JSON map and is null when absent, JSON null or blank.
     */
    fun listLabeled(): List<SyncLanRemembered> {
        val map = loadLabels()
        return labels.all.keys
            .filter { it != LABELS && !it.startsWith("\u0000") && labels.getString(it, null) != null }
            .sorted()
            .map { serviceName ->
                SyncLanRemembered(
                    serviceName,
                    if (map.has(serviceName) && !map.isNull(serviceName)) map.optString(serviceName, "").ifBlank { null }
                    else null,
                )
            }
    }

    fun loadLabels(): JSONObject =
        try {
            // Unparseable text yields an empty object, so the next removeLabel rewrites or drops
            // LABELS without the old text.
            JSONObject(labels.getString(LABELS, null) ?: "{}")
        } catch (_: Exception) {
            JSONObject()
        }

    /**
     * An id that parseRomId rejects returns null without touching the record map.
     */
    fun getRecord(id: String): GameEntry? =
        RomIds.parseRomId(id)?.let { records[it] }

    fun resolveGameKey(ident: String, sizeBytes: Long): Placement {
        require(sizeBytes >= 0)
        // The identifier is a hex-encoded hash.
        val bytes = ident.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val database = manager.database
        val match = database.catalogCache.findRomFileBySha1(sizeBytes, bytes)
            ?: return Placement(null, null, false)
        val romKey = "rom:${match.romFileId}"
        val record = database.catalogCache.findIdentificationResult(match.romFileId)
        val identity = database.catalogCache.findUserCorrection(match.romFileId)
        val library = record?.let {
            Profile(it.outcome, it.gameId, it.pending, it.pendingReason, it.inferredLanguage)
        }
        // The catalog's game id is looked up only when a catalog database is attached; a query
        // error counts as no match.
        val cloudGameId = record?.versionId?.let { versionId ->
            if (database.catalog == null) return@let null
            try {
                database.db.rawQuery(
                    "SELECT game_id FROM catalog.game_version WHERE version_id = ?",
                    arrayOf(versionId.toString()),
                ).use { cursor ->
                    if (cursor.moveToNext()) getLong(cursor, "game_id") else null
                }
            } catch (_: SQLiteException) {
                null
            }
        }
        // Only the game id of the combined resolution is used here.
        val libraryGameId =
            FileNames.resolveGame(library, identity, cloudGameId, null, emptyList(), null).gameId
        // A game-level key is returned only for a game present in the catalog; otherwise both keys
        // are the ROM key and the flag is false.
        return if (libraryGameId != null && isGameInCatalog(libraryGameId)) {
            Placement("game:$libraryGameId", romKey, true)
        } else {
            Placement(romKey, romKey, false)
        }
    }

    fun isGameInCatalog(gameId: Long): Boolean {
        val database = manager.database
        if (database.catalog == null) return false
        return try {
            // queryFirst yields null when no row matches, so the comparison turns that into false.
            queryFirst(
                database.db,
                "SELECT 1 FROM catalog.game WHERE game_id = ?",
                arrayOf(gameId.toString()),
            ) { true } == true
        } catch (_: SQLiteException) {
            false
        }
    }

    internal fun uploadSave(
        serviceName: String,
        entry: WebDavClient,
        local: SyncSaveDocument,
        isBlocked: () -> Boolean,
    ): SyncSaveRoundResult {
        // The block check runs before encoding, so a blocked round does no work.
        if (isBlocked()) return SyncSaveRoundResult(RoundStatus.BLOCKED)
        val payload = encodeSaveDocument(local)
        // Uploads through the client held in backing, passing entry as a parameter; the when
        // covers both write statuses.
        val status = when (client.upload(serviceName, entry, payload)) {
            WriteStatus.COMMITTED -> RoundStatus.UPLOADED
            WriteStatus.RECOMPARE -> RoundStatus.RECOMPARE
        }
        return SyncSaveRoundResult(status)
    }

    fun delete() {
        // Also deletes a leftover stage file from an interrupted writeAtomic.
        Files.deleteIfExists(target.toPath())
        Files.deleteIfExists(File("${target.path}.new").toPath())
        // Syncing the parent directory makes the deletions durable; a target with no parent
        // throws.
        if (target.parentFile!!.isDirectory) {
            FileSync.syncDirectory(target.parentFile!!)
        }
    }

    /** Writes to a sibling `.new` file, syncs it and moves it over the target. */
    fun writeAtomic(text: String) {
        target.parentFile!!.mkdirs()
        val stage = File("${target.path}.new")
        FileOutputStream(stage).use {
            it.write(text.toByteArray())
            // The data is flushed to disk before the rename, so the moved file never points at
            // unwritten content.
            it.fd.sync()
        }
        // Readers see either the old or the new content; a filesystem without atomic moves throws
        // instead of copying.
        Files.move(
            stage.toPath(),
            target.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
        // Syncs the directory so the rename itself survives a crash.
        FileSync.syncDirectory(target.parentFile!!)
    }

    companion object {
        /**
         * Maximum number of peers discover will add.
         */
        private const val LIMIT = 8
        /**
         * How long an unresolved peer may go unseen before removeStale drops it.
         */
        private const val STALE_MS = 6000L
        /**
         * The NUL prefix keeps this key clear of service names and excluded by getLabel and
         * listLabeled.
         */
        const val LABELS = "\u0000labels"

        /**
         * The NUL separator keeps "ab" plus "c" distinct from "a" plus "bc" as long as neither
         * part contains NUL.
         */
        @JvmStatic
        fun joinKey(serialNumber: String, regions: String): String = "$serialNumber\u0000$regions"
    }
}
