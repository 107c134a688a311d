/*
 * Syncs save history with a WebDAV server and keeps a local game library in step with the catalog.
 * Everything runs through one class whose two fields, last and save, mean different things
 * depending on the constructor used: a result pair, a client with its save backend, a database
 * with a catalog snapshot, a base URI with a header supplier, a database with a backup root, or
 * preferences with a key supplier. Each method casts the fields to the role it expects, so calling
 * it on an instance built for another role fails with a cast exception. Remote documents are read
 * together with a strong ETag and written back only under If-Match or If-None-Match. syncHistory
 * compares canonically serialized local and remote histories, merges the remote into local
 * storage, requires confirmation for remote entries an upload would drop, and then uploads.
 * normalizeLibrary resolves catalog matches outside a transaction, retries until the evidence
 * reread inside the transaction agrees, and then applies id redirects.
 */
package app.library

import android.content.ContentValues
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.net.Network
import java.net.InetAddress
import android.util.Log
import app.capture.ClosableGroup as BackupLock
import app.capture.SyncActivityLocks as BackupLocks
import app.capture.HistoryConfirmationException as ConfirmationRequired
import app.capture.ManifestCodec
import app.capture.HistoryRetention as Preview
import app.capture.Loss as PreviewOperation
import app.bridge.CheatUtils
import app.library.ServerErrorException as SessionFailure
import app.library.SyncHistoryGroup as SyncEventGroup
import app.library.SyncUnit as HistoryRecord
import app.library.SyncUnit2 as RecordKind
import app.library.SaveSyncManager as BackupJournal
import app.library.PreparedMatch as NormalizedRom
import app.library.FileNames as ByteCodec
import app.library.ScrapeStateRow as ScrapeState
import app.library.CatalogCheatToggleRow as CheatToggle
import app.library.FavoriteRow as Favorite
import app.bridge.SessionTask
import app.bridge.OperationFunction0
import app.capture.ManifestEntry
import app.capture.SessionBackupStore
import app.language.GameCatalog as CatalogSnapshot
import app.language.DigestBytes as Digest
import app.language.PaddedHashes as FillEvidence
import app.language.BlockParser as GameCodes
import app.language.Header as HeaderEvidence
import app.language.GameResult as MatchedGame
import app.language.ArchiveScanner
import app.language.HitProvider
import app.language.RomEvidence
import app.language.SeenName
import app.library.SyncHistoryRoundResult as SyncResult
import app.library.SqliteHelpers as Sql
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.security.Key
import java.security.MessageDigest
import java.util.Arrays
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.net.ssl.SSLSocket
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements Storage only for the routing role, where last is a LocalStorage and save is a
 * RemoteStorage. The other roles reuse the same two untyped fields, and each method casts them to
 * the types it needs.
 */
class WebDavClient : Storage {
    /**
     * The first role value. Depending on the constructor it is downloaded bytes, a WebDavClient, a
     * LibraryDatabase, the Authorization supplier, SharedPreferences or a LocalStorage.
     */
    val last: Any?
    val save: Any?

    constructor(first: Any?, second: Any?) {
        last = first
        save = second
    }

    /**
     * The sync-round role used by syncHistory: last is the WebDAV client that moves documents and
     * save is the backend that holds local history.
     */
    constructor(client: WebDavClient, backend: SaveManager) {
        last = client
        save = backend
    }

    /**
     * Catalog-query role. The literal in save is what applyInfluence compares against
     * influence_pack.data_kind before it applies any ranks.
     */
    constructor(database: LibraryDatabase) {
        last = database
        save = "real_catalog"
    }

    /**
     * Server role. last supplies the Authorization header for each request and save is the base
     * collection URI; the URI must be http or https, have a host, and carry no user info, query or
     * fragment.
     */
    constructor(address: String, authorization: () -> String) {
        last = authorization
        val uri = URI(address)
        require(
            uri.scheme in setOf("http", "https") &&
                uri.host != null &&
                uri.userInfo == null &&
                uri.query == null &&
                uri.fragment == null,
        )
        val basis = if (uri.path.endsWith("/")) uri else URI("$uri/")
        save = basis
    }

    /**
     * Backup-registration role: last is the library database and save is the root directory whose
     * SHA-1-named subfolders hold session backups.
     */
    constructor(database: LibraryDatabase, root: File) {
        last = database
        save = root
    }

    // The Wi-Fi link from PackageHelpers.findWifiAddress: its Network and this device's address on it.
    val net: Any? get() = last
    /**
     * Only valid on an instance whose save holds an InetAddress; on any other role this getter
     * throws on the cast.
     */
    val target: InetAddress get() = save as InetAddress

    /**
     * As the launch backend (first is the launcher): attaches a started session and reports it
     * started, or failed with the launcher's reason.
     */
    fun dispatchQuery(request: Ready3): StartResult =
        when (val attached = (last as RequestHandler).attach(request)) {
            is Attached -> StartedEvent(attached.sessionId, attached.handle)
            is AttachRejected -> Failure(attached.reason)
            else -> Failure(FailReason.START_FAILED)
        }

    /**
     * Credential role. save is a reference to the shared key store's deviceKey, and openClient
     * calls it only when it decrypts, so the key is not fetched at construction.
     */
    constructor(preferences: SharedPreferences) {
        last = preferences
        save = keyStore::deviceKey
    }

    /**
     * Routes by the ordinal of the request location: 0 goes to the local storage held in last, 1
     * goes to the remote storage held in save, and any other ordinal throws.
     */
    override fun write(request: WriteRequest, callback: WriteCallback): WriteResult {
        val storage: Storage = when (request.location.ordinal) {
            0 -> last as LocalStorage
            1 -> save as RemoteStorage
            else -> throw NoWhenBranchMatchedException()
        }
        return storage.write(request, callback)
    }

    /**
     * Uses the same ordinal routing as write, so the two fields must keep the same
     * local-then-remote order for reads and writes to reach the same store.
     */
    override fun read(request: ReadRequest): ReadResult {
        val storage: Storage = when (request.location.ordinal) {
            0 -> last as LocalStorage
            1 -> save as RemoteStorage
            else -> throw NoWhenBranchMatchedException()
        }
        return storage.read(request)
    }

    /** Decrypts the stored WebDAV credentials and builds a client for the saved address, or null when none is set. */
    fun openClient(): WebDavClient? {
        // A missing address means WebDAV was never set up and yields null. An address without the
        // encrypted blob or its IV is treated as a broken configuration and throws.
        val all = (last as SharedPreferences).all
        val address = all["address"] as? String ?: return null
        val authentication = all["authentication"] as? String
            ?: throw IllegalStateException("WebDAV is not configured")
        val iv = all["iv"] as? String ?: throw IllegalStateException("credential storage damaged")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val key = (save as Function0<*>).invoke() as Key
        // AES-GCM with a 128-bit tag and a Base64 IV, so a blob that was altered or paired with a
        // different key fails in doFinal instead of decrypting to garbage.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, Base64.getDecoder().decode(iv)))
        val plain = cipher.doFinal(Base64.getDecoder().decode(authentication))
        // The decrypted JSON bytes and the password characters are zeroed in finally blocks, both
        // on success and when a field is missing.
        val header = try {
            val json = JSONObject(String(plain, Charsets.UTF_8))
            val password = json.getString("password").toCharArray()
            try {
                val username = json.getString("username")
                "Basic " + Base64.getEncoder()
                    .encodeToString("$username:${String(password)}".toByteArray(Charsets.UTF_8))
            } finally {
                password.fill('\u0000')
            }
        } finally {
            plain.fill(0)
        }
        // The closure captures the finished header string, so every request this client opens
        // sends the same Basic credentials without decrypting again.
        return WebDavClient(address) { header }
    }

    /**
     * An unresolved address is looked up through the held Network, so name resolution and the
     * connection both use that link. Either way, the connect attempt times out after 10 seconds.
     */
    fun connect(socket: Socket, address: InetSocketAddress) {
        socket.connect(
            if (address.isUnresolved) {
                InetSocketAddress((last as Network).getByName(address.hostString), address.port)
            } else {
                address
            },
            10000,
        )
    }

    /**
     * Only identified cards whose id is "game:" followed by a number take part. For example,
     * "game:42" yields 42, while "game:x" is dropped from the lookup.
     */
    fun applyInfluence(candidates: List<ShowcaseCartridge>): List<ShowcaseCartridge> {
        val gameIds = candidates.filter { !it.unidentified }
            .mapNotNull { it.id.removePrefix("game:").toLongOrNull() }
        // The first influence_pack row must have data_kind equal to save. With no catalog attached
        // or a failed query, firstOrNull is null and the candidates come back unchanged.
        if (gameIds.isEmpty() ||
            query("SELECT contract_id, contract_version, data_kind FROM catalog.influence_pack") { it.getString(2) == save }
                .firstOrNull() != true
        ) {
            return candidates
        }
        // The IN list is built from parsed Long values, so it contains only digits and commas.
        val ranks = query(
            "SELECT game_id, sort_index FROM catalog.influence_game WHERE status='approved' AND game_id IN (${gameIds.joinToString(",")})",
        ) { it.getLong(0) to it.getInt(1) }.toMap()
        return candidates.map { candidate ->
            val rank = ranks[candidate.id.removePrefix("game:").toLongOrNull()]
            // An unidentified candidate keeps its card untouched even if its numeric id has an
            // approved rank.
            if (!candidate.unidentified && rank != null) {
                candidate.copy(influenceStatus = "approved", influenceSortIndex = rank)
            } else {
                candidate
            }
        }
    }

    /** [applyInfluence] for showcase cards: approved games get their influence sort index. */
    fun enrich(candidates: List<ShowcaseCartridge>): List<ShowcaseCartridge> = applyInfluence(candidates)

    fun address(): String? = (last as SharedPreferences).getString("address", null)

    /**
     * Defaults to automatic sync when the key has never been written.
     */
    fun isAutomatic(): Boolean = (last as SharedPreferences).getBoolean("automatic", true)

    // The sync session's names for address, isAutomatic, bumpUsersGeneration and the preferences.
    fun getAddress(): String? = address()

    /** The account uploads go to: the stored server address. */
    fun activeAccountId(): String? = address()

    fun automaticEnabled(): Boolean = isAutomatic()

    fun loadCredentials(): WebDavClient? = openClient()

    fun incrementUsersGeneration(): Long = bumpUsersGeneration()

    val store: Any? get() = last

    /**
     * Synchronizing on the preferences object keeps two in-process callers from reading the same
     * old value. For example, a stored 0 becomes 1 and sets both pending flags. addExact throws at
     * Long.MAX_VALUE, and check throws if the synchronous commit fails.
     */
    fun bumpUsersGeneration(): Long {
        val preferences = last as SharedPreferences
        return synchronized(preferences) {
            val generation = Math.addExact(preferences.getLong("users-generation", 0L), 1L)
            check(
                preferences.edit()
                    .putBoolean("users-pending", true)
                    .putBoolean("pending", true)
                    .putLong("users-generation", generation)
                    .commit(),
            )
            generation
        }
    }

    /**
     * True when either the stored catalog data version or the stored normalization version differs
     * from the snapshot in save, so a change in either one triggers a full normalizeLibrary pass.
     */
    fun needsNormalization(): Boolean {
        val state = (last as LibraryDatabase).state.libraryState()
        val snapshot = save as CatalogSnapshot
        return !(state.catalogDataVersion == snapshot.catalogId.toLong() && state.normalizationVersion == snapshot.normalizationVersion)
    }

    /**
     * Returns an empty list when no catalog source is attached or the SQL fails, for example on a
     * missing catalog table, so callers cannot tell an absent catalog from an empty result. The
     * cursor is closed after every row is mapped.
     */
    fun <T> query(sql: String, map: (Cursor) -> T): List<T> {
        val library = last as LibraryDatabase
        if (library.catalogSource == null) return emptyList()
        return try {
            val cursor = library.database.rawQuery(sql, null)
            cursor.use { current ->
                buildList(10) {
                    while (current.moveToNext()) add(map(current))
                }
            }
        } catch (_: SQLiteException) {
            emptyList()
        }
    }

    fun openDocument(scope: String, method: String): HttpURLConnection {
        // Only lowercase letters, digits and hyphens before .json are allowed, so the resolved
        // name always stays inside the base collection; a name such as "abc-1-history.json"
        // passes.
        require(scope.matches(Regex("[a-z0-9-]+\\.json")))
        return (save as URI).resolve(scope).toURL().openConnection().let { connection ->
            (connection as HttpURLConnection).apply {
                requestMethod = method
                // Redirects are not followed, so a 3xx reply reaches callers as a plain non-200
                // status code.
                instanceFollowRedirects = false
                connectTimeout = 10000
                readTimeout = 10000
                // The supplier is called for each connection opened.
                setRequestProperty("Authorization", (last as Function0<*>).invoke() as String)
            }
        }
    }

    /** Returns the document bytes with their strong ETag, or a pair of nulls when the document does not exist. */
    fun download(document: String): WebDavClient {
        val connection = openDocument(document, "GET")
        try {
            val responseCode = connection.responseCode
            if (responseCode != 200) {
                // A 404 is the only non-200 status treated as absence; every other status becomes
                // a failure named after the code.
                if (responseCode != 404) throw SessionFailure("http-$responseCode")
                return WebDavClient(null, null)
            }
            val etag = connection.getHeaderField("ETag")
            // upload relies on this tag for If-Match, so a missing or weak (W/) ETag aborts
            // instead of allowing an unconditional overwrite.
            if (etag == null || etag.isBlank() || etag.startsWith("W/")) {
                throw SessionFailure("conditional-write-unavailable")
            }
            // The body is capped at 16 MiB (16 × 1024 × 1024 bytes), the same limit upload
            // enforces on outgoing documents.
            val bytes = connection.inputStream.use { CheatUtils.readLimited(it, 16777216) }
            return WebDavClient(bytes, etag)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Any failure during the scan is logged and swallowed, so the caller continues and the backups
     * stay unregistered until a later call.
     */
    fun registerPendingBackups(expectedOwner: String? = null, lock: BackupLock? = null) {
        try {
            scanSessionBackups(expectedOwner, lock)
        } catch (e: Exception) {
            Log.w("GBA-Save", "session backup registration pending")
        }
    }

    fun scanSessionBackups(expectedOwner: String?, lock: BackupLock?) {
        // Holds SaveFiles.lock for the whole scan, so the folder checks run under the same lock as
        // other users of SaveFiles.lock.
        synchronized(SaveFiles.lock) {
            val root = save as File
            if (!root.isDirectory) return
            // Without a device id, no backup can be attributed, so nothing is registered.
            val deviceId = (last as LibraryDatabase).state.libraryState().deviceId ?: return
            // With no owner given, every directory with a SHA-1-style name is considered; with an
            // owner, only that owner's folder is considered, if it exists.
            val folders = if (expectedOwner == null) {
                SyncFileUtils.listFiles(root).filter { it.isDirectory && SaveFiles.isSha1Name(it.name) }
            } else {
                listOfNotNull(SaveFiles.folderFor(root, expectedOwner)).filter { it.isDirectory }
            }
            // Only folders whose session file exists and whose registered manifest is out of date.
            val pending = folders.map { it to SessionBackupStore(it, it.name, deviceId) }
                .filter { (folder, backup) ->
                    var outdated = false
                    if (File(folder, backup.sessionFileName()).isFile) {
                        try {
                            // A missing manifest triggers the !! and is caught below, as is any
                            // read error, so such a folder stays not outdated and is skipped.
                            val manifest = backup.readManifest()!!
                            val registered = SaveFiles.readAllBytes(File(folder, backup.manifestFileName()))
                            outdated = !(registered != null &&
                                Arrays.equals(registered, ManifestCodec.serializeManifest(manifest)))
                        } catch (e: Exception) {
                            Log.w("GBA-Save", "session backup registration pending")
                        }
                    }
                    outdated
                }
            // If the caller passed a lock, it is taken as already held. Otherwise the root is
            // locked only when tryLock succeeds; when it returns null the registration is skipped
            // for now.
            if (pending.isNotEmpty()) {
                if (lock != null) {
                    registerBackups(pending, deviceId)
                } else {
                    BackupLocks.tryLock(root)?.use { registerBackups(pending, deviceId) }
                }
            }
        }
    }

    /**
     * Each folder is handled in its own try block, so one folder that fails or needs confirmation
     * does not stop the rest.
     */
    internal fun registerBackups(backups: List<Pair<File, SessionBackupStore>>, deviceId: String) {
        val library = last as LibraryDatabase
        val romsByName = library.roms.allRomFiles().associateBy { ByteCodec.toHex(it.sha1) }
        for ((folder, store) in backups) {
            try {
                // Turns the folder's hex name back into bytes two digits at a time; for example,
                // "0a1f" becomes 0x0a, 0x1f.
                val nameBytes = folder.name.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                val rom = romsByName[folder.name] ?: continue
                // Folders with any unsettled play session are left for a later pass, so a save
                // still being written is not registered.
                if (library.saves.recordsFor(nameBytes).any { !it.complete }) continue
                SaveFiles.prepare(folder)
                PackUtils.verifySaveRomSize(rom.size, folder)
                val manifest = store.readManifest() ?: continue
                val manifestBytes = ManifestCodec.serializeManifest(manifest)
                val registered = SaveFiles.readAllBytes(File(folder, store.manifestFileName()))
                // A registered manifest that is byte-identical to the current serialization means
                // this folder is already recorded.
                if (registered != null && Arrays.equals(registered, manifestBytes)) continue
                // Kind "session-start" maps to SaveUnit.PROGRESS in RemoteStorage.eventKind, which
                // matches the records built below.
                val group = SyncEventGroup(folder.name, deviceId, "session-start")
                val records = LinkedHashMap<String, HistoryRecord>()
                val entries = ArrayList<SyncHistoryEntry>(manifest.entries.size)
                for (entry in manifest.entries) {
                    // Each manifest entry becomes a PROGRESS record holding that entry's SRM bytes
                    // and no resume data.
                    val record = HistoryRecord(
                        RecordKind.PROGRESS,
                        mapOf("srm" to store.readSrm(entry), "resume" to null),
                    )
                    // Records are keyed by content digest, so entries with identical SRM bytes
                    // share one record while each keeps its own history entry.
                    records[record.id()!!] = record
                    entries.add(SyncHistoryEntry(group, entry.sequence, record.id()!!, entry.writtenAt))
                }
                val journal = BackupJournal(save as File, folder.name, deviceId)
                val archive = SyncHistoryArchive(SyncHistory(entries.toSet()), records, emptyMap())
                val files = mapOf(store.manifestFileName() to manifestBytes, store.resumeFileName() to null)
                var preview: Preview? = journal.preview(files + journal.encode(archive))
                val stored = journal.load()
                // Entries already recorded with the same save contents need no confirmation.
                val confirmed = store.entries().mapNotNull { entry ->
                    stored.history.allEntries().firstOrNull { candidate ->
                        if (candidate.group == group && candidate.sequence == entry.sequence) {
                            val record = stored.contents[candidate.contentHash]
                            if (record != null && record.data()["resume"] == null) {
                                val srm = record.data()["srm"] as ByteArray?
                                val digest = srm?.let { bytes ->
                                    MessageDigest.getInstance("SHA-256").digest(bytes)
                                        .joinToString("") { "%02x".format(it) }
                                }
                                digest == entry.sha256
                            } else {
                                false
                            }
                        } else {
                            false
                        }
                    }?.contentHash
                }.toSet()
                // A loss id's last segment after ':' (or the whole id if it has no ':') is
                // compared with the confirmed hashes. If there are no losses, or any loss is
                // unconfirmed, the computed preview is replaced by the user's approved preview for
                // this folder, and removing it means one approval is used only once.
                if (preview!!.operations.isEmpty() ||
                    preview.operations.any { it.id.substringAfterLast(':', it.id) !in confirmed }
                ) {
                    val previews = library.previews
                    val name = folder.name
                    preview = synchronized(previews) { previews.approved.remove(name) }
                }
                // A ConfirmationRequired thrown from this commit is handled below by queuing the
                // preview instead of writing.
                journal.commit(archive, files, preview)
                // Clears this folder's preview entries once the commit has succeeded.
                library.previews.clear(folder.name)
            } catch (e: ConfirmationRequired) {
                val previews = library.previews
                val name = folder.name
                val preview = e.preview
                synchronized(previews) {
                    // A preview the user already dismissed in this exact form is not queued again.
                    // A different preview for the same folder is queued.
                    if (previews.dismissed[name] != preview) {
                        previews.pending[name] = preview
                    }
                }
            } catch (e: Exception) {
                Log.w("GBA-Save", "session backup registration pending")
            }
        }
    }

    /**
     * Builds one evidence record per rom file, keyed by rom id in the order the DAO lists them.
     * normalizeLibrary compares these records with equality to detect changes.
     */
    fun loadSnapshots(): LinkedHashMap<Long, RomEvidence> {
        val library = last as LibraryDatabase
        val roms = library.roms
        return roms.allRomFiles().associateTo(LinkedHashMap()) { rom ->
            val header = library.state.romHeader(rom.id)
            val seenNames = roms.seenNames(rom.id).map { SeenName(it.name, it.seenAt) }
            val md5 = Digest(rom.md5)
            val sha1 = Digest(rom.sha1)
            val gameCode = header?.gameCode
            val logoValid = header?.logoValid
            val title = header?.title ?: ""
            // A blank code is exactly four NUL characters; a null code or any other length is not
            // blank.
            val blankCode = gameCode != null && gameCode.length == 4 && gameCode.all { it == '\u0000' }
            val evidence = HeaderEvidence(
                title,
                gameCode,
                blankCode,
                GameCodes.describe(gameCode),
                header?.makerCode,
                when (logoValid) {
                    true -> 150
                    false -> 0
                    null -> null
                },
                logoValid == true,
                header?.version,
                null,
                null,
                header?.debugEnabled == true,
            )
            val fillSize = header?.fillSize
            val zeroFillHash = header?.zeroFillHash
            val onesFillHash = header?.onesFillHash
            // Stored pad hashes for both fill values take precedence. Otherwise, a trimmed hit
            // with a hash, size and fill byte places the trimmed hash in the slot for its fill and
            // the whole-file SHA-1 in the other. For example, fill 255 yields (whole, trimmed),
            // and any fill other than 0 or 255 puts the whole hash in both slots.
            val fill = if (fillSize != null && zeroFillHash != null && onesFillHash != null) {
                FillEvidence(fillSize, Digest(zeroFillHash), Digest(onesFillHash))
            } else if (header != null && header.trimmed) {
                val trimmedHash = header.trimmedHash
                val trimmedSize = header.trimmedSize
                val fillByte = header.fillByte
                if (trimmedHash != null && trimmedSize != null && fillByte != null) {
                    val trimmed = Digest(trimmedHash)
                    val whole = Digest(rom.sha1)
                    FillEvidence(
                        trimmedSize,
                        if (fillByte == 0) trimmed else whole,
                        if (fillByte == 255) trimmed else whole,
                    )
                } else {
                    null
                }
            } else {
                null
            }
            rom.id to RomEvidence(rom.size, rom.modified, md5, sha1, evidence, fill, null, seenNames)
        }
    }

    /**
     * Runs inside normalizeLibrary's transaction and moves user data from retired catalog ids to
     * their redirect targets, then records the new catalog and normalization versions.
     */
    fun applyRedirects(
        everGrouped: Map<Long, Long>,
        versionMap: Map<Long, Long>,
        changed: Set<Long>,
        metas: LinkedHashMap<Long, NormalizedRom>,
    ) {
        val library = last as LibraryDatabase
        val roms = library.roms
        for (favorite in Sql.list(roms.database, "SELECT * FROM favorite ORDER BY favorite_id", null) { FavoriteRowReader(it) }) {
            val gameId = favorite.gameId ?: continue
            val target = IdMapping.follow(gameId, everGrouped)
            if (target != gameId) {
                val db = roms.database
                // Favorites are reread on each redirect, so earlier deletes and updates in this
                // loop are visible. A favorite whose target is already favorited elsewhere is
                // deleted rather than duplicated.
                val favorites = Sql.list(db, "SELECT * FROM favorite ORDER BY favorite_id", null) { FavoriteRowReader(it) }
                val id = favorite.id
                if (favorites.any { it.id != id && it.gameId == target }) {
                    db.delete("favorite", "favorite_id = ?", arrayOf(id.toString()))
                    continue
                }
                val values = ContentValues()
                values.put("game_id", target)
                // Throws IllegalStateException unless exactly one favorite row was updated.
                if (db.update("favorite", values, "favorite_id = ?", arrayOf(id.toString())) != 1) {
                    throw IllegalStateException("\u6ca1\u6709\u8fd9\u6761\u6536\u85cf")
                }
            }
        }
        val scrapes = library.scrapes
        for (state in Sql.list(scrapes.database, "SELECT * FROM scrape_state ORDER BY game_id, region", null) { SyncCodec.readScrapeState(it) }) {
            val target = IdMapping.follow(state.gameId, everGrouped)
            val gameId = state.gameId
            if (target != gameId) {
                val region = state.region
                val db = scrapes.database
                val exists = Sql.single(
                    db,
                    "SELECT * FROM scrape_state WHERE game_id = ? AND region = ?",
                    arrayOf(target.toString(), region),
                ) { SyncCodec.readScrapeState(it) } != null
                // The old row is always removed. The moved copy is written only when the target
                // game has no row for that region, so an existing target row takes precedence.
                db.delete("scrape_state", "game_id = ? AND region = ?", arrayOf(gameId.toString(), region))
                if (!exists) {
                    val moved = state.copy(gameId = target)
                    Sql.replace(
                        db,
                        "DELETE FROM scrape_state WHERE game_id = ? AND region = ?",
                        { arrayOf(moved.gameId.toString(), moved.region) },
                        { scrapes.insertScrapeState(moved) },
                    )
                }
            }
        }
        val cheats = library.cheats
        val toggles = Sql.list(
            cheats.database,
            "SELECT * FROM catalog_cheat_toggle ORDER BY rom_file_id, version_id",
            null,
        ) { CheatToggleReader()(it) }
        for (toggle in toggles) {
            val target = IdMapping.follow(toggle.versionId, versionMap)
            if (target != toggle.versionId) {
                val code = toggle.code
                val romId = toggle.romId
                // A toggle counts as a duplicate when the target version with the same code exists
                // either in the list read before the loop or in the current table. The old toggle
                // is deleted in both cases, and a new one is inserted only for a non-duplicate.
                val duplicate = toggles.any { it.romId == romId && it.versionId == target && Arrays.equals(it.code, code) } ||
                    cheats.cheatToggles(romId).any { it.versionId == target && Arrays.equals(it.code, code) }
                library.cheats.deleteToggle(toggle.romId, toggle.versionId, code)
                if (!duplicate) {
                    library.cheats.insertToggle(toggle.romId, target, code)
                }
            }
        }
        val state = library.state
        for (correction in Sql.list(state.database, "SELECT * FROM user_correction ORDER BY rom_file_id", null) { readCorrection(it) }) {
            val gameId = correction.gameId?.let { IdMapping.follow(it, everGrouped) }
            val filenameGameId = correction.filenameGameId?.let { IdMapping.follow(it, everGrouped) }
            val versionId = correction.versionId?.let { IdMapping.follow(it, versionMap) }
            // Corrections are rewritten only when at least one of their three ids actually moved.
            if (gameId == correction.gameId && versionId == correction.versionId &&
                filenameGameId == correction.filenameGameId
            ) {
                continue
            }
            state.updateCorrection(
                correction.copy(gameId = gameId, versionId = versionId, filenameGameId = filenameGameId),
            )
        }
        val db = library.database
        for ((romId, filenameGameId) in Sql.list(
            db,
            "SELECT rom_file_id, filename_game_id FROM identification_history WHERE filename_game_id IS NOT NULL",
            null,
        ) { it.getLong(0) to it.getLong(1) }) {
            val target = IdMapping.follow(filenameGameId, everGrouped)
            // Only filename guesses that point at a redirected game are updated.
            if (target != filenameGameId) {
                db.execSQL(
                    "UPDATE identification_history SET filename_game_id=? WHERE rom_file_id=?",
                    arrayOf(target, romId),
                )
            }
        }
        val newCatalog = save as CatalogSnapshot
        val catalogId = newCatalog.catalogId
        for (romId in changed) {
            val wasConfirmed = state.isConfirmed(romId)
            val identification = metas.getValue(romId).identification
            val correction = state.correction(romId)
            // Each changed rom gets a fresh recognition row built from its new identification and
            // the new catalog id.
            var recognition = PackUtils.buildScanRow(romId, identification, catalogId.toLong())
            // When the basis differs from the literal checked here and the user's filename
            // correction names the same game the catalog matched, the candidate list is cleared.
            if (recognition.basis != "\u6309\u6587\u4ef6\u540d\u63a8\u6d4b" && correction != null) {
                val filenameGameId = correction.filenameGameId
                if (filenameGameId != null && identification is MatchedGame && identification.gameId == filenameGameId) {
                    recognition = recognition.copy(candidateGameIds = emptyList())
                }
            }
            state.saveRecognition(recognition)
            // Receives the confirmation state read before the new recognition row was saved.
            PackageHelpers.updateMatchState(library, romId, wasConfirmed, identification)
        }
        val normName = newCatalog.normalizationVersion
        val values = ContentValues()
        values.put("catalog_data_version", catalogId.toLong())
        values.put("normalization_version", normName)
        // Updating the single library_state row makes needsNormalization false for this snapshot.
        // If that row is missing, the method throws and the transaction is not committed.
        if (state.database.update("library_state", values, "id = 1", null) != 1) {
            throw IllegalStateException("\u5e93\u72b6\u6001\u7f3a\u5c11\u90a3\u4e00\u884c")
        }
    }

    /**
     * Maps old ids to new ids for one entity kind. The result is empty when no catalog is attached
     * or the redirect table cannot be read.
     */
    fun redirects(entity: String): Map<Long, Long> {
        val library = last as LibraryDatabase
        if (library.catalogSource == null) return emptyMap()
        return try {
            Sql.list(
                library.database,
                "SELECT old_id, new_id FROM catalog.id_redirect WHERE entity = ?",
                arrayOf(entity),
            ) { it.getLong(0) to it.getLong(1) }.toMap()
        } catch (_: SQLiteException) {
            emptyMap()
        }
    }

    fun normalizeLibrary() {
        if (!needsNormalization()) return
        // The redirect maps are read once, before the retry loop, and reused on every attempt.
        val gameIds = redirects("game")
        val versionIds = redirects("version")
        val finalMetas = LinkedHashMap<Long, NormalizedRom>()
        var toNormalize: Map<Long, RomEvidence> = loadSnapshots()
        while (true) {
            val snapshot = save as CatalogSnapshot
            // Matches are resolved outside any transaction, and only for roms whose evidence is
            // new or has changed, with results accumulating across rounds.
            toNormalize.forEach { (romId, row) ->
                finalMetas[romId] = NormalizedRom(row, ArchiveScanner.resolveMatch(row, snapshot))
            }
            val finished = (last as LibraryDatabase).open().use { library ->
                val database = library.database
                database.beginTransactionNonExclusive()
                try {
                    // A client over the reopened database and the same snapshot, so the reread and
                    // the redirects run on the connection holding the transaction.
                    val locked = WebDavClient(library, snapshot)
                    val afterLock = locked.loadSnapshots()
                    // Roms that changed since they were normalized outside the transaction are normalized again.
                    toNormalize = afterLock.filter { (romId, row) -> finalMetas[romId]?.evidence != row }
                    if (toNormalize.isNotEmpty()) {
                        false
                    } else {
                        // Runs only when every rom's match is current, and passes all rom ids as
                        // changed so each one gets a fresh recognition row.
                        locked.applyRedirects(gameIds, versionIds, afterLock.keys, finalMetas)
                        database.setTransactionSuccessful()
                        true
                    }
                } finally {
                    database.endTransaction()
                }
            }
            if (finished) return
        }
    }

    /**
     * Relay role: last is the WebDAV client and save is the local backend. A round returns SAME,
     * BLOCKED, UPLOADED, RECOMPARE or FAILED, plus whether the merge altered local history.
     */
    fun syncHistory(sha1: ByteArray, requestedSequence: Long, shouldCancel: () -> Boolean): SyncResult {
        val client = last as WebDavClient
        val backend = save as SaveManager
        var staleUiValidationFailed = false
        try {
            // A violated precondition throws IllegalArgumentException, which the handler below
            // turns into FAILED.
            require(sha1.size == 20 && requestedSequence >= 0L)
            if (shouldCancel()) return SyncResult(RoundStatus.SAME)
            val name = ByteCodec.toHex(sha1)
            // Document name pattern: "<hex sha1>-<sequence>-history.json", for example
            // "…-3-history.json" for sequence 3.
            val remoteFile = client.download("$name-$requestedSequence-history.json")
            if (shouldCancel()) return SyncResult(RoundStatus.SAME)
            val remoteBytes = remoteFile.last as ByteArray?
            val remote = if (remoteBytes != null) {
                SyncCodec.parseHistory(remoteBytes)
            } else {
                SyncHistoryArchive(SyncHistory(), emptyMap(), emptyMap())
            }
            val history = remote.history
            // Rejects a remote history whose entries or groups name a different save basename.
            require(
                history.allEntries().all { it.group.saveBasename == name } &&
                    history.groups.keys.all { it.saveBasename == name },
            ) { "history ROM identity mismatch" }
            val expected = canonicalBytes(backend.localHistory(requestedSequence, sha1))
            val remoteComparable = canonicalBytes(remote)
            // A differing remote that actually exists is merged into local storage first. If the
            // backend declines the merge, the round ends as SAME.
            if (!Arrays.equals(expected, remoteComparable) && remoteBytes != null) {
                if (shouldCancel()) return SyncResult(RoundStatus.SAME)
                if (!backend.storeArchive(sha1, requestedSequence, remote)) {
                    return SyncResult(RoundStatus.SAME)
                }
                // Set when storing the remote archive changed the local history compared with the
                // copy read before the merge.
                staleUiValidationFailed =
                    !Arrays.equals(expected, canonicalBytes(backend.localHistory(requestedSequence, sha1)))
            }
            if (shouldCancel()) return SyncResult(RoundStatus.BLOCKED, staleUiValidationFailed)
            // Local history is reread after the merge, and the round ends as SAME if it now equals
            // the remote.
            val local = canonicalBytes(backend.localHistory(requestedSequence, sha1))
            if (Arrays.equals(local, remoteComparable)) return SyncResult(RoundStatus.SAME, staleUiValidationFailed)
            if (shouldCancel()) return SyncResult(RoundStatus.BLOCKED, staleUiValidationFailed)
            val localHashes = SyncCodec.parseHistory(local).history.allEntries().map { it.contentHash }.toSet()
            // Remote entries that the upload would drop must be confirmed first.
            val droppedEntries = history.allEntries()
                .filter { it.contentHash !in localHashes }
                .distinctBy { it.contentHash }
            val operations = droppedEntries.map { event ->
                PreviewOperation(
                    writtenAt = event.writtenAt,
                    name = "$name:${RemoteStorage.eventKind(event.group.kind).name}:${event.contentHash}",
                    source = event.group.sourceDevice,
                )
            }
            // The group id includes the remote ETag, or "null" when the document is absent, so a
            // changed remote gets a new confirmation identity.
            val operationGroupId = "webdav-history:$name:$requestedSequence:${remoteFile.save as String?}"
            // Without a prior approval, any listed loss can raise ConfirmationRequired, which ends
            // the round as BLOCKED before anything is uploaded.
            Preview(operationGroupId, emptyList(), operations).confirm(null)
            // The download pair is the precondition: If-Match on its ETag, or If-None-Match * when
            // the document did not exist.
            val uploaded = client.upload("$name-$requestedSequence-history.json", remoteFile, local)
            if (shouldCancel()) return SyncResult(RoundStatus.BLOCKED, staleUiValidationFailed)
            // UPLOADED requires a committed write and no change to local history while the upload
            // was running. Otherwise the round asks for another comparison.
            if (uploaded == WriteStatus.COMMITTED &&
                Arrays.equals(local, canonicalBytes(backend.localHistory(requestedSequence, sha1)))
            ) {
                return SyncResult(RoundStatus.UPLOADED, staleUiValidationFailed)
            }
            return SyncResult(RoundStatus.RECOMPARE, staleUiValidationFailed)
        } catch (error: ConfirmationRequired) {
            return SyncResult(RoundStatus.BLOCKED, staleUiValidationFailed)
        } catch (error: Exception) {
            // Only I/O, argument, JSON and SQLite errors become FAILED; any other exception
            // propagates to the caller.
            if (error !is IOException && error !is IllegalArgumentException && error !is JSONException &&
                error !is SQLiteException
            ) {
                throw error
            }
            return SyncResult(RoundStatus.FAILED, staleUiValidationFailed)
        }
    }

    /** Writes the document only if it is still in the state described by [prior]. */
    fun upload(document: String, prior: WebDavClient, bytes: ByteArray): WriteStatus {
        require(bytes.size <= 16777216)
        val priorTag = prior.save as String?
        require((prior.last == null) == (priorTag == null))
        val connection = openDocument(document, "PUT")
        try {
            if (priorTag == null) {
                // If-None-Match * makes the PUT succeed only when the document still does not
                // exist.
                connection.setRequestProperty("If-None-Match", "*")
            } else {
                connection.setRequestProperty("If-Match", priorTag)
            }
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.doOutput = true
            // Fixed-length streaming sends the exact byte count without buffering the whole body
            // in the connection.
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use { it.write(bytes) }
            val responseCode = connection.responseCode
            return when (responseCode) {
                // 200, 201 and 204 count as written, 409 and 412 mean the remote changed and must
                // be compared again, and any other status throws.
                HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED, HttpURLConnection.HTTP_NO_CONTENT -> WriteStatus.COMMITTED
                HttpURLConnection.HTTP_CONFLICT, HttpURLConnection.HTTP_PRECON_FAILED -> WriteStatus.RECOMPARE
                else -> throw SessionFailure("http-$responseCode")
            }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        /**
         * One DeviceKeyStore is shared by every credential-role instance.
         */
        @JvmField
        val keyStore = DeviceKeyStore()

        /**
         * Wraps an already connected socket in TLS using the peer's IP string as host. Passing
         * true means closing the SSL socket also closes the underlying socket.
         */
        @JvmStatic
        fun upgradeToTls(socket: Socket, tls: SettlementManager): SSLSocket =
            tls.createSslContext().socketFactory
                .createSocket(socket, socket.inetAddress.hostAddress, socket.port, true) as SSLSocket

        /** Serializes the archive in a stable order so that two archives can be compared byte by byte. */
        @JvmStatic
        fun canonicalBytes(
            archive: SyncHistoryArchive,
        ): ByteArray {
            // Entries are ordered by basename, source device, kind, sequence and content hash, so
            // the same set always serializes in the same order.
            val entryOrder = compareBy<SyncHistoryEntry>(
                { it.group.saveBasename },
                { it.group.sourceDevice },
                { it.group.kind },
                { it.sequence },
                { it.contentHash },
            )
            val groupOrder = compareBy<SyncEventGroup>({ it.saveBasename }, { it.sourceDevice }, { it.kind })
            val history = archive.history
            val entries = history.entries.sortedWith(entryOrder).toCollection(LinkedHashSet())
            val groups = history.groups.toSortedMap(groupOrder)
            // Files, markers and contents are also sorted before encoding, so two archives with
            // equal data yield equal bytes regardless of insertion order.
            val byFile = history.byFile.toSortedMap().mapValues { (_, items) ->
                items.sortedWith(entryOrder).toCollection(LinkedHashSet())
            }
            val markers = history.markers.sorted().toCollection(LinkedHashSet())
            return SyncCodec.encodeHistory(
                archive.copy(
                    history = SyncHistory.of(entries, groups, byFile, markers),
                    contents = archive.contents.toSortedMap(),
                ),
                true,
            )
        }
    }
}

// The names the backup and history code gives the confirmation preview, its losses, a history
// record and a normalized rom.
private fun Preview.confirm(confirmed: Preview?) = requireConfirmation(confirmed)

private val Preview.operations: List<PreviewOperation> get() = losses

private val PreviewOperation.id: String get() = name

private fun HistoryRecord.id(): String? = digest()

private fun HistoryRecord.data(): Map<String, ByteArray?> = contents

private val NormalizedRom.identification: HitProvider get() = result

// The library database's tables under the names the backup registration and the catalog
// normalization read: each is the library's DAO.
private val LibraryDatabase.roms: LibraryDao get() = library

private val LibraryDatabase.state: LibraryDao get() = library

private val LibraryDatabase.saves: LibraryDao get() = library

private val LibraryDatabase.scrapes: LibraryDao get() = library

private val LibraryDatabase.cheats: LibraryDao get() = library

private val LibraryDao.database: SQLiteDatabase get() = db

private fun LibraryDao.allRomFiles(): List<RomFileRow> = listCartridgeRomFiles()

private fun LibraryDao.seenNames(romFileId: Long): List<SeenFilenameRow> = listSeenFilenames(romFileId)

private fun LibraryDao.romHeader(romFileId: Long): HeaderEvidenceRow? = findHeaderEvidence(romFileId)

private fun LibraryDao.libraryState(): LibraryStateRow = getLibraryState()

private fun LibraryDao.recordsFor(sha1: ByteArray): List<PlaySessionRow> = listPlaySessionsBySha1(sha1)

private fun LibraryDao.cheatToggles(romFileId: Long): List<CheatToggle> = listCatalogCheatToggles(romFileId)

private fun LibraryDao.insertToggle(romFileId: Long, versionId: Long, code: ByteArray) =
    addCatalogCheatToggle(romFileId, versionId, code)

private fun LibraryDao.deleteToggle(romFileId: Long, versionId: Long, code: ByteArray) =
    deleteCatalogCheatToggle(romFileId, versionId, code)

private fun LibraryDao.insertScrapeState(row: ScrapeState) = SessionTask(this, 24, row).invoke()

private fun LibraryDao.updateCorrection(correction: UserCorrection) = saveUserCorrection(correction)

private fun LibraryDao.correction(romFileId: Long): UserCorrection? = findUserCorrection(romFileId)

// Row fields under the names the registration and normalization read.
private val RomFileRow.id: Long get() = romFileId

/**
 * The RomEvidence field read as modified is filled from the row's CRC32 column.
 */
private val RomFileRow.modified: Long get() = crc32

private val SeenFilenameRow.name: String get() = fileName

private val SeenFilenameRow.seenAt: Long get() = lastSeenAt

private val HeaderEvidenceRow.title: String? get() = headerTitle

private val HeaderEvidenceRow.logoValid: Boolean? get() = logo96Ok

private val HeaderEvidenceRow.version: Int? get() = byteBc

private val HeaderEvidenceRow.debugEnabled: Boolean? get() = complementOk

private val HeaderEvidenceRow.fillSize: Long? get() = padEvidenceSize

private val HeaderEvidenceRow.zeroFillHash: ByteArray? get() = padSha1Zero

private val HeaderEvidenceRow.onesFillHash: ByteArray? get() = padSha1Ff

private val HeaderEvidenceRow.trimmed: Boolean get() = paddedHit

private val HeaderEvidenceRow.trimmedHash: ByteArray? get() = paddedSha1

private val HeaderEvidenceRow.trimmedSize: Long? get() = paddedSize

private val HeaderEvidenceRow.fillByte: Int? get() = paddedFill

private val PlaySessionRow.complete: Boolean get() = settled

private val CheatToggle.romId: Long get() = romFileId

private val CheatToggle.code: ByteArray get() = codeHash

private val Favorite.id: Long get() = favoriteId

private val ManifestEntry.sha256: String get() = hash

private fun LibraryDao.saveRecognition(recognition: IdentificationResultRow) = saveIdentificationResult(recognition)

/** A rom whose stored identification is settled, not waiting for review. */
private fun LibraryDao.isConfirmed(romFileId: Long): Boolean = findIdentificationResult(romFileId)?.pending == false

private val IdentificationResultRow.basis: String? get() = matchMethod

private fun LibraryDatabase.open(): LibraryDatabase = reopen()

/** The local history of the save of ROM [sha1] of [size] bytes, as the WebDAV round compares it. */
private fun SaveManager.localHistory(size: Long, sha1: ByteArray): SyncHistoryArchive = identifyRom(size, sha1)

/** Supplies the device key the WebDAV credentials are encrypted with (created on first use). */
class DeviceKeyStore {
    // Delegates to KeystoreLock's deviceKey through an OperationFunction0 wrapper and casts the
    // result to Key.
    fun deviceKey(): Key =
        OperationFunction0(0, KeystoreLock, KeystoreLock::class.java, "deviceKey", "deviceKey()Ljava/security/Key;", 0, 15)
            .invoke() as Key
}

/** The WebDAV side of sync storage: documents go through [client]'s conditional download and upload. */
class RemoteStorage(private val client: WebDavClient) : Storage {
    /**
     * Reads the current version first and writes against its ETag. A change on the server between
     * the two calls comes back as RECOMPARE, and the callback gets the same status that is
     * returned.
     */
    override fun write(request: WriteRequest, callback: WriteCallback): WriteResult {
        // The version read first is the precondition of the write.
        val status = client.upload(request.name, client.download(request.name), request.bytes)
        callback.onWritten(status)
        return status
    }

    override fun read(request: ReadRequest): ReadResult {
        // A missing document reads as not found with empty bytes.
        val bytes = client.download(request.name).last as ByteArray?
        return ReadResult(bytes != null, bytes ?: ByteArray(0))
    }

    companion object {
        /** The unit whose content a history entry of [purpose] holds; confirmation ids name it. */
        @JvmStatic
        fun eventKind(purpose: String): SaveUnit = when (purpose) {
            "session-start" -> SaveUnit.PROGRESS
            "quick-prev", "undo" -> SaveUnit.QUICK
            else -> SaveUnit.valueOf(purpose.removeSuffix("-replaced").uppercase())
        }
    }
}

