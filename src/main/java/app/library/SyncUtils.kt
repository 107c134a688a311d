/*
 * Builds sync plans for save files, vets media pack manifests and ZIP archives, sorts catalog
 * games into halls, and reads the opening bytes of pack connections. Save functions feed SyncPlan
 * values: listSaveFiles names a base's files, watchedFiles and restorePlan stamp them with
 * CheatUtils.fileStamp, and restorePlan turns replaced restore index items into history entries
 * through toHistoryEntry. Manifest parsing goes from parseMediaManifest or manifestFault through
 * optExactInt to packPlatformFault, and validateZip walks the directory that readZipDirectory
 * locates. Catalog halls come from buildGroups and buildGroup, and filterGames, sortGames,
 * defaultSortMode and effectiveSortMode agree on the sort mode. readOpeningBytes checks a socket
 * for PACK_MAGIC and hands a versioned header to readBodyWithTimeout.
 */
package app.library

import android.database.Cursor
import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import app.capture.ManifestCodec
import app.capture.Loss as HistoryEntry
import app.bridge.CheatUtils
import app.library.SyncUnit2 as SaveSlot
import app.library.SyncUnit as SaveContent
import app.library.SyncRetentionCopy as SlotRecord
import app.library.ReleasePack as PackVersion
import app.library.ReleasePacks as PackVersions
import app.library.PackageHelpers as PlatformRegistry
import app.library.Indexed as ManifestResult
import app.library.MissingPack as NoMediaPack
import app.library.UnrecognizedSchema as UnsupportedMediaPack
import app.library.Ready as LoadedMediaPack
import app.library.ShowcaseHall as CollectionGroup
import app.library.CustomCheatRow as CheatEntry
import app.library.SaveFileView as SaveStore
import app.library.RestoreIndex as SaveTransaction
import app.library.Absent as AbsentState
import app.library.OptionalRange as UnrecognizedState
import app.library.IndexedLabel as ReadyState
import app.library.ProgressPair as InstallSuccess
import app.capture.HistoryRetention as SyncPlan
import app.capture.FileStamp as WatchedFile
import app.library.SqliteHelpers as CursorColumns
import app.library.TitleSorter as GenreCatalog
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipException

/**
 * Volatile, so a value assigned on one thread is seen by reads on any other thread.
 */
@Volatile
@JvmField
var lastWriteTime = 0L

@Volatile
@JvmField
var lastScanTime = 0L

/**
 * Four header bytes that readPackVersion and startsWithMagic compare against; the two bytes after
 * them hold a big-endian version.
 */
@JvmField
val PACK_MAGIC = byteArrayOf(80, 77, 71, 49)

/** Returns the value under [key] only when it is a number that holds an exact integer. */
fun optExactLong(key: String, json: JSONObject): Long? {
    // A missing key and a JSON null both give null. A value that is not a Number, such as a
    // string, also gives null through the safe cast.
    if (json.has(key) && !json.isNull(key)) {
        val value = json.get(key) as? Number ?: return null
        val longValue = value.toLong()
        // A fraction fails this round trip: 2.5 becomes 2, and 2.0 differs from 2.5. A double too
        // large for a Long saturates on toLong, so 1e20 is rejected as well.
        if (value.toDouble() == longValue.toDouble()) {
            return longValue
        }
    }
    return null
}

/**
 * Joins base, record kind, record hash and the target key with colons, so two items get different
 * ids when any of these differ. A time of zero or less becomes null, and a positive time is scaled
 * by 1000, so 1700 becomes 1700000.
 */
fun toHistoryEntry(base: String, item: SaveItem): HistoryEntry {
    val record = item.record
    val id = base + ":" + record.kind + ":" + record.hash + ":" + item.target.key()
    val time = record.time.takeIf { it > 0L }?.let { it * 1000 }
    return HistoryEntry(id, time, record.source)
}

fun manualSavePlan(
    base: String,
    content: SaveContent,
    replacedAt: Long?,
    source: String,
    watched: List<WatchedFile>
): SyncPlan {
    // The operation id ties base, slot name and content digest together, so a different save
    // content gives a different operation.
    val slot = content.unit
    val operation = "manual-save:" + base + ":" + slot.name + ":" + content.digest()
    // Files are deduplicated by path and sorted by path, so the same watched set always yields the
    // same plan order.
    val files = watched.distinctBy { it.path }.sortedBy { it.path }
    // A history entry is made only when replacedAt is given. Its label is progress for PROGRESS
    // and slot:quick for QUICK; any other slot drops its SLOT prefix, so a slot named SLOT3 would
    // give slot:3.
    val entries = if (replacedAt != null) {
        val slotLabel = if (slot == SaveSlot.PROGRESS) {
            "progress"
        } else {
            "slot:" + (if (slot == SaveSlot.QUICK) "quick" else slot.name.removePrefix("SLOT"))
        }
        val id = "$base:$slotLabel:replaced"
        // As in toHistoryEntry, a time of zero or less is stored as null, and a positive one is
        // multiplied by 1000.
        listOf(HistoryEntry(id, replacedAt.takeIf { it > 0L }?.let { it * 1000 }, source))
    } else {
        null
    }
    return SyncPlan(operation, files, entries ?: emptyList())
}

/** Influence ordering only applies to genre/publisher halls that contain at least one approved game. */
fun effectiveSortMode(games: List<CatalogGame>, tab: String, sortMode: String): String {
    if (sortMode == "influence" && listOf("genre", "publisher").contains(tab)) {
        // Unidentified games do not count here. A hall with no approved, identified game falls
        // back to name order.
        if (games.none { it.influenceStatus == "approved" && !it.unidentified }) {
            return "name"
        }
    }
    return sortMode
}

/** Returns a fault message when the manifest's platform does not resolve to [expectedPackKey]. */
fun packPlatformFault(manifestText: String, expectedPackKey: String): String? {
    // match stays MissingPlatform when pack_info is absent, and that state fails the final check.
    var match: PlatformMatch = MissingPlatform
    val json = try {
        JSONObject(manifestText.trim().removePrefix("\ufeff"))
    } catch (e: Exception) {
        // JSON that cannot be parsed is reported with the same message as a platform mismatch.
        return "平台对不上"
    }
    val packInfo = json.optJSONObject("pack_info")
    if (packInfo != null) {
        // A missing key and a JSON null both give null. Blank strings are kept here so that the
        // checks below can tell a blank field from a missing one.
        val platform = if (packInfo.has("platform") && !packInfo.isNull("platform")) packInfo.optString("platform") else null
        val packKey = if (packInfo.has("pack_key") && !packInfo.isNull("pack_key")) packInfo.optString("pack_key") else null
        var platformKey = PlatformRegistry.resolvePlatform(platform?.trim()?.takeIf { it.isNotEmpty() })
        val resolvedPackKey = PlatformRegistry.normalizePackKey(packKey?.trim()?.takeIf { it.isNotEmpty() })
        // Resolution runs only when one of the two fields has non-blank text. A manifest without
        // either field falls to the gba/media default below.
        if (platform != null && !platform.isBlank() || packKey != null && !packKey.isBlank()) {
            // Any non-blank field that fails to resolve makes the match UnmatchedPlatform.
            if ((packKey == null || packKey.isBlank() || resolvedPackKey != null) &&
                (platform == null || platform.isBlank() || platformKey != null)
            ) {
                // When both keys resolve, packKeyFor of the platform must equal the pack key. If
                // they disagree, match stays MissingPlatform and the fault is returned.
                if (platformKey == null || resolvedPackKey == null || PlatformRegistry.packKeyFor(platformKey) == resolvedPackKey) {
                    // Only the pack key is known here. The platform becomes the single config
                    // whose packs.media entry equals that key, and zero or several such configs
                    // yield the fault.
                    if (platformKey == null) {
                        if (resolvedPackKey == null) return "平台对不上"
                        val mediaKey = PlatformRegistry.normalizePackKey(resolvedPackKey)
                        platformKey = if (mediaKey == null) {
                            null
                        } else {
                            PlatformRegistry.platformConfigs()
                                .filter { ((it["packs"] as? Map<*, *>)?.get("media") as? String) == mediaKey }
                                .mapNotNull { it["key"] as? String }
                                .singleOrNull()
                        }
                        if (platformKey == null) return "平台对不上"
                    }
                    // An explicit pack key wins; a platform given on its own takes its packKeyFor
                    // value.
                    val finalPackKey = resolvedPackKey ?: PlatformRegistry.packKeyFor(platformKey)
                    match = if (finalPackKey == null) UnmatchedPlatform else MatchedPlatform(platformKey, finalPackKey)
                }
            } else {
                match = UnmatchedPlatform
            }
        } else {
            // Manifests without platform information are treated as GBA media packs.
            match = MatchedPlatform("gba", "media")
        }
    }
    // For example, a pack_info with no platform fields gives MatchedPlatform(gba, media), so only
    // an expectedPackKey of media passes.
    return if (match !is MatchedPlatform || match.packKey != expectedPackKey) "平台对不上" else null
}

/**
 * Bytes 4 and 5 are read as an unsigned big-endian number, so 0x01 then 0x02 gives 258. Fewer than
 * 6 bytes or a different header gives null.
 */
fun ByteArray.readPackVersion(): Int? {
    if (size < 6 || !copyOfRange(0, 4).contentEquals(PACK_MAGIC)) return null
    val version = ((this[4].toInt() and 0xff) shl 8) or (this[5].toInt() and 0xff)
    // Two bytes cannot exceed 65535, so this range check only turns version 0 away.
    return version.takeIf { it in 1..65535 }
}

/**
 * The watched files are every save file of the base plus every target path. The history entries
 * are the items of the pre-restore index whose target keys are gone from the post-restore index,
 * which are the saves the restore replaces.
 */
fun restorePlan(root: File, base: String, device: String, operation: String, targets: Map<String, ByteArray?>): SyncPlan {
    val saveDir = SaveFiles.directory(root, base)
    val store = SaveStore(root, base, "local")
    val current = store.current()
    // These are the hashes of the slot files as they would be after the targets are written. A
    // current file whose hash does not reappear belongs to a changed slot.
    val incomingHashes = store.preview(targets).files.entries().map { it.hash }.toSet()
    val changedSlots = current.files.entries()
        .filter { !incomingHashes.contains(it.hash) }
        .map { SlotNames.slotOf(it.location.fileName) }
        .toSet()
    // A slot is also required when any target names one of its suffixes or that suffix's .replaced
    // copy, even if the hashes match.
    val targetedSlots = SaveSlot.entries.filter { slot ->
        slot.suffixes.any { suffix ->
            targets.containsKey("$base.$suffix") || targets.containsKey("$base.$suffix.replaced")
        }
    }
    val requiredSlots = changedSlots + targetedSlots
    // Slots whose files cannot be read are skipped unless the restore needs them.
    val unreadable = SaveSlot.entries.filter { slot ->
        try {
            for (suffix in slot.suffixes) {
                SaveFiles.verifyReadable(SaveFiles.file(saveDir, base, suffix))
                SaveFiles.verifyReadable(SaveFiles.file(saveDir, base, "$suffix.replaced"))
            }
            false
        } catch (e: IOException) {
            // A read failure in a required slot aborts the plan. A failure in any other slot only
            // marks that slot unavailable.
            if (requiredSlots.contains(slot)) throw e
            true
        }
    }.toSet()
    // before reads the index as it stands and after reads it with the targets applied. Both
    // receive the same unreadable set, so they skip the same slots.
    val before = SaveTransaction(root, base, device, null, unavailable = unreadable) { it }
    val after = SaveTransaction(root, base, device, null, targets, unreadable) { it }
    val dir = SaveFiles.directory(root, base)
    // Target paths are merged with the existing save files and deduplicated by absolute path. They
    // are then sorted by name so the plan order does not depend on map order.
    val files = (listSaveFiles(root, base, device) + targets.keys.map { File(dir, it) })
        .distinctBy { it.absolutePath }
        .sortedBy { it.name }
        .map { CheatUtils.fileStamp(it) }
    // distinctBy keeps the first item for each target key, so each replaced target adds one
    // history entry.
    val entries = before.items
        .filter { !after.keys.contains(it.target.key()) }
        .distinctBy { it.target.key() }
        .map { toHistoryEntry(base, it) }
    return SyncPlan(operation, files, entries)
}

/**
 * A null version leaves json untouched. Otherwise it writes both version numbers and a notes
 * object with zh and en text.
 */
fun putPackVersion(json: JSONObject, version: PackVersion?) {
    if (version == null) return
    json.put("schema_version", version.schemaVersion)
    json.put("data_version", version.dataVersion)
    json.put("notes", JSONObject().put("zh", version.notesZh).put("en", version.notesEn))
}

/**
 * Reads exactly size bytes and moves the file position forward. readFully throws EOFException if
 * the file ends sooner, and callers read the buffer by absolute index from 0.
 */
fun readLittleEndian(file: RandomAccessFile, size: Int): ByteBuffer {
    val bytes = ByteArray(size)
    file.readFully(bytes)
    return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
}

/**
 * Keeps the JSON key order in a LinkedHashMap. getJSONObject throws when key is missing, and
 * valueOf throws for a slot name that is not a SaveSlot entry.
 */
fun readSlotRecords(key: String, json: JSONObject): LinkedHashMap<SaveSlot, SlotRecord> {
    val slots = json.getJSONObject(key)
    return slots.keys().asSequence().associateTo(LinkedHashMap()) { name ->
        val entry = slots.getJSONObject(name)
        val slot = SaveSlot.valueOf(name)
        // isNull is also true for a missing key, so an absent hash, source or time becomes null
        // instead of throwing.
        val hash = if (entry.isNull("hash")) null else entry.getString("hash")
        val source = if (entry.isNull("source")) null else entry.getString("source")
        val time = if (entry.isNull("time")) null else entry.getLong("time")
        slot to SlotRecord(hash, source, time)
    }
}

/**
 * Loops because read may return fewer bytes than asked. ok is true only when all count bytes
 * arrived; otherwise bytes holds what was read before the stream ended or failed. For example,
 * asking for 6 and getting 4 and then -1 gives ok false with 4 bytes.
 */
fun InputStream.readUpTo(count: Int): ReadResult {
    val bytes = ByteArray(count)
    var offset = 0
    while (offset < count) {
        val n = try {
            read(bytes, offset, count - offset)
        } catch (e: IOException) {
            return ReadResult(false, bytes.copyOf(offset))
        }
        if (n < 0) return ReadResult(false, bytes.copyOf(offset))
        offset += n
    }
    return ReadResult(true, bytes)
}

fun filterGames(
    games: List<CatalogGame>,
    tab: String,
    hallId: String,
    filter: LibraryFilter,
    sortMode: String,
    locale: String
): List<CatalogGame> {
    // The sort mode may be replaced below when a hall is selected.
    var mode = sortMode
    // The filters run in this order: tab and hall, text query, initial letter, genre, region. A
    // game must pass every active one.
    val matched = games.filter { game ->
        if (tab == "favorites" && !game.favorite ||
            tab == "recent" && game.lastPlayed <= 0L ||
            hallId.isNotEmpty() && !inHall(game, hallId)
        ) {
            return@filter false
        }
        // An empty query after normalization turns the text search off.
        val query = GenreCatalog.normalize(filter.query.trim())
        if (query.isNotEmpty()) {
            val fields = ArrayList<String>()
            fields.add(game.nameZh)
            fields.add(game.nameEn)
            fields.add(game.nointroName)
            fields.add(game.originalName)
            fields.add(game.filenameStem)
            fields.addAll(game.aliases)
            for (genre in game.genres) {
                fields.add(genre)
                // Genre codes and their labels are both searchable. An unknown genre adds an empty
                // string, which cannot contain a non-empty query.
                fields.add(GenreCatalog.labels[genre] ?: "")
            }
            val primaryGenre = game.primaryGenre
            if (primaryGenre.isNotEmpty()) {
                fields.add(primaryGenre)
                fields.add(GenreCatalog.labels[primaryGenre] ?: "")
            }
            // Fields are normalized before the contains test, but searchKeys are compared as they
            // are.
            if (fields.none { GenreCatalog.normalize(it).contains(query) } &&
                game.searchKeys.none { it.contains(query) }
            ) {
                return@filter false
            }
        }
        val initial = filter.initial
        if (initial.isNotEmpty() && initial != "全部") {
            // Locales other than zh use initialEn directly.
            val gameInitial = if (!locale.startsWith("zh")) {
                game.initialEn
            } else if (game.initialZh == "#") {
                // Titles filed under "#" fall back to the first Latin letter of their pinyin key.
                val first = game.sortPinyin.firstOrNull()
                // For example, an initialZh of # with sortPinyin mario gives M, while sortPinyin
                // 123 keeps #.
                if (first != null && first in 'a'..'z') first.uppercaseChar().toString() else game.initialZh
            } else {
                game.initialZh
            }
            if (gameInitial != initial) return@filter false
        }
        val genre = filter.genre
        // An empty value or 全部 turns this filter off. Otherwise the genre may match either the
        // primary genre or any listed genre.
        if (genre.isNotEmpty() && genre != "全部" && genre != game.primaryGenre && !game.genres.contains(genre)) {
            return@filter false
        }
        val region = filter.region
        if (region.isNotEmpty() && region != "全部") {
            // A game with no roms is matched on its preview roms instead.
            val releases = if (game.releases.isNotEmpty()) game.releases else game.fallbackReleases
            if (releases.none { it.regions.contains(region) }) return@filter false
        }
        true
    }
    // In a hall the mode is checked against every game of the hall, not just the matches, so the
    // filters cannot change which order applies.
    if (hallId.isNotEmpty()) {
        mode = effectiveSortMode(games.filter { inHall(it, hallId) }, tab, sortMode)
    }
    // Subseries grouping applies only to year order inside a series: hall.
    return sortGames(mode, locale, matched, mode == "year" && hallId.startsWith("series:"))
}

fun sortGames(sortMode: String, locale: String, games: List<CatalogGame>, groupBySubseries: Boolean): List<CatalogGame> {
    if (groupBySubseries && sortMode == "year") {
        // The group key joins the zh and en subseries names with a newline, so games group only
        // when both names agree.
        return games.groupBy { it.subseriesZh + "\n" + it.subseriesEn }
            .map { (key, members) ->
                val sorted = members.sortedWith(
                    compareBy<CatalogGame> { it.year }.thenComparator { a, b -> compareGames(a, b, locale) }
                )
                // firstYear is the earliest positive year in the group, and 0 when no member has
                // one.
                var firstYear = 0
                for (game in sorted) {
                    val year = game.year
                    if (year > 0 && (firstYear == 0 || year < firstYear)) {
                        firstYear = year
                    }
                }
                Triple(key, sorted, firstYear)
            }
            .sortedWith(compareBy({ it.third == 0 }, { it.third }, { it.first }))
            .flatMap { it.second }
    }
    // Every mode breaks ties with compareGames, and an unknown mode sorts by compareGames alone.
    val comparator: Comparator<CatalogGame> = when (sortMode) {
        "influence" -> compareByDescending<CatalogGame> { it.influence }.thenComparator { a, b -> compareGames(a, b, locale) }
        "year" -> compareBy<CatalogGame> { it.year }.thenComparator { a, b -> compareGames(a, b, locale) }
        "recent" -> compareByDescending<CatalogGame> { it.lastPlayed }.thenComparator { a, b -> compareGames(a, b, locale) }
        else -> Comparator { a, b -> compareGames(a, b, locale) }
    }
    return games.sortedWith(comparator)
}

/**
 * Stamps every name from listSaveFiles in its name order, whether or not the file exists.
 */
fun watchedFiles(root: File, base: String, device: String): ArrayList<WatchedFile> =
    listSaveFiles(root, base, device).mapTo(ArrayList()) { CheatUtils.fileStamp(it) }

/**
 * True when the bytes match the start of PACK_MAGIC, so a partial read of 1 to 3 bytes can still
 * begin a pack header. An empty array gives false.
 */
fun ByteArray.startsWithMagic(): Boolean {
    val count = minOf(size, 4)
    return count > 0 && copyOf(count).contentEquals(PACK_MAGIC.copyOf(count))
}

/**
 * Removes one leading U+FEFF; any later ones stay.
 */
fun stripBom(text: String): String {
    var result = text
    if (result.startsWith("\ufeff")) {
        result = result.substring(1)
    }
    return result
}

/**
 * Classifies a new connection. It returns Unknown for traffic that does not begin a pack header
 * and Empty when nothing arrives before end of stream or a read error. A partial or unversioned
 * header returns an Outcome carrying the raw bytes, and a full versioned header returns
 * readBodyWithTimeout's result. soTimeout bounds each blocking read at 800 ms.
 */
fun Socket.readOpeningBytes(): Outcome {
    soTimeout = 800
    val start = System.nanoTime()
    // Peek at the first bytes without consuming them to tell a pack handshake from other traffic.
    val peeked: ByteArray? = run {
        val descriptor = (try {
            // fromSocket holds a dup of the socket's descriptor, so closing it in the finally
            // block leaves the socket itself open.
            ParcelFileDescriptor.fromSocket(this)
        } catch (e: RuntimeException) {
            null
        }) ?: return@run null
        try {
            val pollFd = StructPollfd()
            pollFd.fd = descriptor.fileDescriptor
            pollFd.events = OsConstants.POLLIN.toShort()
            val ready = try {
                // Waits up to 800 ms for the socket to become readable.
                Os.poll(arrayOf(pollFd), 800)
            } catch (e: ErrnoException) {
                return@run null
            }
            // If poll returned nothing in under 400 ms, the peek gives null and the blocking reads
            // below decide. Otherwise the empty array stands for a silent connection.
            if (ready <= 0) {
                if ((System.nanoTime() - start) / 1_000_000 < 400L) null else ByteArray(0)
            } else {
                val head = ByteArray(6)
                val received = try {
                    // MSG_PEEK leaves the bytes in the socket buffer, so the stream reads below
                    // still see them.
                    Os.recvfrom(descriptor.fileDescriptor, head, 0, 6, OsConstants.MSG_PEEK, null)
                } catch (e: ErrnoException) {
                    return@run null
                }
                // Zero received bytes means the peer closed the connection, which is recorded as
                // an empty peek.
                if (received <= 0) ByteArray(0) else head.copyOf(received)
            }
        } finally {
            try {
                descriptor.close()
            } catch (e: IOException) {
            }
        }
    }
    // A peek that has bytes but neither holds a versioned header nor starts like the magic is
    // rejected without consuming anything.
    if (peeked != null && peeked.isNotEmpty() && peeked.readPackVersion() == null && !peeked.startsWithMagic()) {
        return Outcome.Unknown
    }
    // The peek already holds a full versioned header, so those 6 bytes are consumed from the
    // stream before the body is read.
    if (peeked != null && peeked.readPackVersion() != null) {
        val opening = inputStream.readUpTo(6)
        if (!opening.ok) {
            return if (opening.bytes.isNotEmpty()) Outcome(null, true, opening.bytes, null) else Outcome.Unknown
        }
        val version = opening.bytes.readPackVersion()
        return if (version != null) readBodyWithTimeout(version) else Outcome(null, true, opening.bytes, null)
    }
    // Peek failed, was empty or saw only part of the magic. Reading one byte first lets non-pack
    // traffic be detected after a single byte before asking for the rest of the 6.
    val input = inputStream
    var head = ByteArray(6)
    var count = 0
    while (count < 6) {
        val n = try {
            input.read(head, count, if (count == 0) 1 else 6 - count)
        } catch (e: IOException) {
            head = if (count == 0) ByteArray(0) else head.copyOf(count)
            break
        }
        if (n < 0) {
            head = if (count == 0) ByteArray(0) else head.copyOf(count)
            break
        }
        count += n
        // Stops as soon as the first byte differs from the magic and keeps only the bytes read.
        if (head[0] != PACK_MAGIC[0]) {
            head = head.copyOf(count)
            break
        }
    }
    // An empty head means the stream ended or failed before any byte arrived.
    if (head.isEmpty()) return Outcome.Empty
    if (head.startsWithMagic()) {
        return if (head.size >= 6) {
            head.readPackVersion()?.let { readBodyWithTimeout(it) } ?: Outcome(null, true, head, null)
        } else {
            // The head holds 1 to 5 bytes of the magic, so the remaining bytes of the 6-byte
            // header are read before checking the version.
            val tail = inputStream.readUpTo(6 - head.size)
            val joined = head + tail.bytes
            if (!tail.ok) {
                Outcome(null, true, joined, null)
            } else {
                joined.readPackVersion()?.let { readBodyWithTimeout(it) } ?: Outcome(null, true, joined, null)
            }
        }
    }
    // Reached when the first byte is not the magic, and the opening bytes are returned as they
    // are.
    return Outcome(null, true, head, null)
}

/** Hashes the targets in key order; a null value is recorded distinctly from an empty one. */
fun targetsDigest(targets: Map<String, ByteArray?>): String {
    val digest = MessageDigest.getInstance("SHA-256")
    // Keys are processed in sorted order, so two maps with equal contents always give the same
    // digest whatever their iteration order.
    for ((key, value) in targets.toSortedMap()) {
        digest.update(key.toByteArray(Charsets.UTF_8))
        // A zero byte ends each key before its marker.
        digest.update(0.toByte())
        val marker = if (value == null) {
            byteArrayOf(0)
        } else {
            // A present value feeds 1 followed by its own SHA-256, so each value adds a fixed 33
            // bytes to the outer hash however long it is.
            byteArrayOf(1) + MessageDigest.getInstance("SHA-256").digest(value)
        }
        digest.update(marker)
    }
    // 64 lowercase hex characters.
    return digest.digest().joinToString("") { "%02x".format(it) }
}

/**
 * Returns the first file for the region, checking game ids in order and kinds within each id. If
 * nothing is found and fallback is on, it retries once with the alias that REGION_ALIASES gives
 * for the trimmed, lowercased region. An empty string means no file.
 */
fun Map<Pair<Long, String>, Map<String, File>>.resolveFilePath(
    gameIds: List<Long>,
    region: String,
    kinds: Array<String>,
    fallbackToAlias: Boolean
): String {
    var path = firstPath(gameIds, kinds, this, region)
    if (path.isEmpty() && fallbackToAlias) {
        val alias = RegionResolver.REGION_ALIASES[region.trim().lowercase(Locale.ROOT)]
        path = if (alias == null) "" else firstPath(gameIds, kinds, this, alias)
    }
    return path
}

/** Normalizes separators and rejects absolute paths, drive letters and empty, "." or ".." segments. */
fun safeRelativePath(path: String): String? {
    val normalized = path.replace('\\', '/')
    // Any colon is rejected, so C:/x fails and so does a:b.
    if (normalized.startsWith("/") || normalized.contains(':')) return null
    val parts = normalized.split('/')
    if (parts.isEmpty()) return null
    // For example, a//b and ./a are rejected, and an empty input splits to one empty segment and
    // is rejected too.
    if (parts.any { it.isEmpty() || it == "." || it == ".." }) return null
    return parts.joinToString("/")
}

/**
 * An unknown kind gives null, which putPackVersion treats as nothing to write.
 */
fun packVersionFor(versions: PackVersions, kind: String): PackVersion? = when (kind) {
    "catalog" -> versions.catalog
    "media" -> versions.media
    "cheats" -> versions.cheats
    else -> null
}

/**
 * Any structural problem returns NoMediaPack with an empty map and a fault text, so a result never
 * carries files from a partly valid manifest. The checks run in order: JSON, pack_info, schema
 * support, platform, version fields, then each set.
 */
fun parseMediaManifest(text: String, root: File, checkFiles: Boolean, expectedPackKey: String): ManifestResult {
    val none = NoMediaPack
    val json = try {
        JSONObject(stripBom(text))
    } catch (e: Exception) {
        return ManifestResult(none, emptyMap(), "清单读不出来")
    }
    val packInfo = json.optJSONObject("pack_info")
        ?: return ManifestResult(none, emptyMap(), "清单不符合结构")
    val schema = optExactInt("schema_version", packInfo)
        ?: return ManifestResult(none, emptyMap(), "清单不符合结构")
    if (!MediaPack.supportedSchemaVersions.contains(schema)) {
        return ManifestResult(UnsupportedMediaPack(schema), emptyMap(), "结构版本不认")
    }
    // The platform check parses the raw text again; packPlatformFault trims whitespace and strips
    // the BOM itself.
    val platformFault = packPlatformFault(text, expectedPackKey)
    if (platformFault != null) {
        return ManifestResult(none, emptyMap(), platformFault)
    }
    val dataVersion = optExactInt("data_version", packInfo)
    val catalogSchema = optExactInt("catalog_schema_version", packInfo)
    val catalogData = optExactInt("catalog_data_version", packInfo)
    val builtOn = packInfo.optString("built_on", "").trim()
    val catalogBuiltOn = packInfo.optString("catalog_built_on", "").trim()
    // All three versions must be at least 1, and both build strings must be non-blank after
    // trimming.
    if (dataVersion == null || dataVersion < 1 || catalogSchema == null || catalogSchema < 1 ||
        catalogData == null || catalogData < 1 || builtOn.isEmpty() || catalogBuiltOn.isEmpty()
    ) {
        return ManifestResult(none, emptyMap(), "清单不符合结构")
    }
    val sets = json.optJSONArray("sets")
        ?: return ManifestResult(none, emptyMap(), "清单不符合结构")
    val seen = HashSet<Pair<Long, String>>()
    val files = HashMap<Pair<Long, String>, Map<String, File>>()
    val kindCounts = HashMap<String, Int>()
    val base = root.toPath().toAbsolutePath().normalize()
    val regionsByGame = HashMap<Long, MutableSet<String>>()
    // The first pass only records which regions each valid game id lists. It tolerates bad
    // entries, which the second pass rejects.
    for (i in 0 until sets.length()) {
        val set = sets.optJSONObject(i) ?: continue
        val gameId = optExactLong("game_id", set)
        if (gameId != null && gameId >= 1L) {
            val region = set.optString("region", "").trim().lowercase(Locale.ROOT)
            if (region.isNotEmpty()) {
                regionsByGame.getOrPut(gameId) { HashSet() }.add(region)
            }
        }
    }
    var setCount = 0
    for (i in 0 until sets.length()) {
        val set = sets.optJSONObject(i)
            ?: return ManifestResult(none, emptyMap(), "清单不符合结构")
        val gameId = optExactLong("game_id", set)
            ?: return ManifestResult(none, emptyMap(), "清单不符合结构")
        if (gameId < 1L) {
            return ManifestResult(none, emptyMap(), "清单不符合结构")
        }
        val region = set.optString("region", "").trim().lowercase(Locale.ROOT)
        val gameRegions = regionsByGame[gameId] ?: emptySet()
        // A world set is skipped when the same game also ships a specific region.
        if (region == "wor" && gameRegions.any { it != "wor" }) {
            continue
        }
        // The region must be lowercase ASCII letters or digits. Because it was lowercased above,
        // JPN in the manifest is accepted as jpn.
        if (region.isEmpty() || region.any { it !in 'a'..'z' && it !in '0'..'9' }) {
            return ManifestResult(none, emptyMap(), "清单不符合结构")
        }
        val key = Pair(gameId, region)
        // A second set with the same game id and region fails the whole manifest.
        if (!seen.add(key)) {
            return ManifestResult(none, emptyMap(), "清单不符合结构")
        }
        val fileArray = set.optJSONArray("files")
            ?: return ManifestResult(none, emptyMap(), "清单不符合结构")
        val seenKinds = HashSet<String>()
        val entries = ArrayList<Pair<String, String>>()
        for (j in 0 until fileArray.length()) {
            val file = fileArray.optJSONObject(j)
                ?: return ManifestResult(none, emptyMap(), "清单不符合结构")
            val kind = file.optString("kind", "")
            // Kinds outside assetKinds are ignored. A recognized kind may appear only once per
            // set, and its path must be exactly <id>/<region>/<kind>.webp after backslashes become
            // slashes.
            if (MediaPack.assetKinds.contains(kind)) {
                if (!seenKinds.add(kind)) {
                    return ManifestResult(none, emptyMap(), "清单不符合结构")
                }
                val expected = "$gameId/$region/$kind.webp"
                if (file.optString("path", "").replace('\\', '/') != expected) {
                    return ManifestResult(none, emptyMap(), "清单不符合结构")
                }
                entries.add(Pair(kind, expected))
            }
        }
        // A set with no recognized kind adds no files and does not count toward setCount.
        if (entries.isNotEmpty()) {
            setCount++
            val byKind = HashMap<String, File>()
            for ((kind, relative) in entries) {
                val resolved = base.resolve(relative).normalize()
                // The resolved path must stay under root; otherwise the fault is path.
                if (!resolved.startsWith(base)) {
                    return ManifestResult(none, emptyMap(), "path")
                }
                // File existence is checked only when checkFiles is set.
                if (checkFiles && !Files.isRegularFile(resolved)) {
                    return ManifestResult(none, emptyMap(), "file_missing")
                }
                byKind[kind] = resolved.toFile()
                // kindCounts totals each kind across every accepted set.
                kindCounts[kind] = (kindCounts[kind] ?: 0) + 1
            }
            if (byKind.isNotEmpty()) {
                files[key] = byKind
            }
        }
    }
    return ManifestResult(
        LoadedMediaPack(dataVersion, setCount, schema, catalogData, catalogSchema, builtOn, catalogBuiltOn, kindCounts, null),
        files,
        null
    )
}

/**
 * Maps the cursor's current row by column name; the caller must position the cursor first.
 */
fun readCheat(cursor: Cursor): CheatEntry = CheatEntry(
    CursorColumns.text(cursor, "cheat_id"),
    CursorColumns.number(cursor, "rom_file_id"),
    CursorColumns.text(cursor, "group_name"),
    CursorColumns.text(cursor, "description"),
    CursorColumns.text(cursor, "original_text"),
    CursorColumns.number(cursor, "sort_order"),
    CursorColumns.flag(cursor, "enabled"),
    CursorColumns.number(cursor, "modified_at")
)

/**
 * Runs the same first checks as parseMediaManifest with the same messages but reads no sets. Null
 * means the manifest passed.
 */
fun manifestFault(text: String, expectedPackKey: String): String? {
    val json = try {
        JSONObject(stripBom(text))
    } catch (e: Exception) {
        return "清单读不出来"
    }
    val packInfo = json.optJSONObject("pack_info") ?: return "清单不符合结构"
    val schema = optExactInt("schema_version", packInfo) ?: return "清单不符合结构"
    return if (!MediaPack.supportedSchemaVersions.contains(schema)) "结构版本不认" else packPlatformFault(text, expectedPackKey)
}

/** Lowercase hex, two digits a byte, as save folder names spell a sha1. */
fun ByteArray.toHexString(): String = joinToString("") { "%02x".format(it) }

fun cartridgeId(sha1: ByteArray, size: Long?): String {
    // require throws IllegalArgumentException unless the digest is 20 bytes long.
    require(sha1.size == 20)
    val hex = sha1.joinToString("") { "%02x".format(it) }
    // A null size leaves the id ending in a colon, as in cartridge:<40 hex chars>:.
    return "cartridge:" + hex + ":" + (size?.toString() ?: "")
}

/** Walks the central directory and checks every entry against its local header and the size limits. */
fun validateZip(file: File) {
    RandomAccessFile(file, "r").use { raf ->
        val directory = readZipDirectory(raf)
        val entryCount = directory.count
        val centralSize = directory.size
        val centralOffset = directory.start
        // Too many entries or a central directory over 32 MiB raises ZipMetadataException rather
        // than the ZipException that invalidZip throws.
        if (entryCount > 100000L || centralSize > 33554432L) {
            throw ZipMetadataException()
        }
        val centralEnd = centralSize + centralOffset
        raf.seek(centralOffset)
        // entryCount is at most 100000 at this point, so toInt keeps its value.
        repeat(entryCount.toInt()) {
            // The fixed 46-byte central header must fit before the end of the directory.
            if (raf.filePointer > centralEnd - 46) invalidZip()
            val header = readLittleEndian(raf, 46)
            if (header.getInt(0) != 33639248) invalidZip()
            // In the ZIP central header, offsets 28, 30 and 32 hold the name, extra and comment
            // lengths.
            val nameLength = header.getShort(28).toInt() and 0xffff
            val extraLength = header.getShort(30).toInt() and 0xffff
            val commentLength = header.getShort(32).toInt() and 0xffff
            if (nameLength > 1024 || extraLength > 4096 || commentLength > 4096) {
                throw ZipMetadataException()
            }
            // Summed as Long, and the sum must also fit before the end of the directory.
            val variableLength = nameLength + extraLength.toLong() + commentLength
            if (variableLength > centralEnd - raf.filePointer) invalidZip()
            val nextHeader = raf.filePointer + variableLength
            var localOffset = header.getInt(42).toLong() and 0xffffffffL
            // When the 32-bit local offset is all ones, the real offset is stored in the ZIP64
            // extra field.
            if (localOffset == 4294967295L) {
                // The real offset lives in the ZIP64 extra field.
                raf.skipBytes(nameLength)
                val extraEnd = raf.filePointer + extraLength
                var found = false
                // Walks the extra block as fields of a 2-byte id and a 2-byte size, skipping every
                // field whose id is not 1.
                while (raf.filePointer + 4 <= extraEnd) {
                    val field = readLittleEndian(raf, 4)
                    val fieldSize = field.getShort(2).toInt() and 0xffff
                    val fieldEnd = raf.filePointer + fieldSize
                    if (fieldEnd > extraEnd) invalidZip()
                    if ((field.getShort(0).toInt() and 0xffff) != 1) {
                        raf.seek(fieldEnd)
                        continue
                    }
                    // In the ZIP64 field, the uncompressed and compressed sizes come before the
                    // offset only when their 32-bit header fields are all ones, so skip is 0, 8 or
                    // 16. When both sizes are saturated, the offset starts at byte 16 of the
                    // field.
                    val skip = (if ((header.getInt(24).toLong() and 0xffffffffL) == 4294967295L) 8 else 0) +
                        (if ((header.getInt(20).toLong() and 0xffffffffL) == 4294967295L) 8 else 0)
                    if (fieldSize < skip + 8) invalidZip()
                    raf.skipBytes(skip)
                    localOffset = readLittleEndian(raf, 8).getLong(0)
                    found = true
                    break
                }
                if (!found) invalidZip()
            }
            // The 30-byte local header must lie wholly before the central directory.
            if (localOffset < 0L || localOffset > centralOffset - 30) invalidZip()
            raf.seek(localOffset)
            val local = readLittleEndian(raf, 30)
            if (local.getInt(0) != 67324752) invalidZip()
            val localNameLength = local.getShort(26).toInt() and 0xffff
            val localExtraLength = local.getShort(28).toInt() and 0xffff
            if (localNameLength > 1024 || localExtraLength > 4096) {
                throw ZipMetadataException()
            }
            // The local name and extra data must also end before the central directory.
            if (localNameLength.toLong() + localExtraLength > centralOffset - raf.filePointer) invalidZip()
            // Moves on from the central header's end, not the local header, so the walk stays
            // inside the directory.
            raf.seek(nextHeader)
        }
        // The entries must fill the directory exactly, with no bytes left over.
        if (raf.filePointer != centralEnd) invalidZip()
    }
}

/**
 * InstallSuccess becomes ok true with kind and its two numbers, StringError becomes failureJson,
 * and any other outcome throws.
 */
fun resultJson(kind: String, outcome: DownloadResult): String = when (outcome) {
    is InstallSuccess -> JSONObject().put("ok", true).put("kind", kind)
        .put("schema_version", outcome.offset)
        .put("data_version", outcome.length)
        .toString()
    is StringError -> failureJson(outcome.message)
    else -> throw NoWhenBranchMatchedException()
}

/**
 * An empty cached plan means no check has run. Otherwise the cached text is parsed again, which
 * throws JSONException if it is malformed, and download is attached when given.
 */
fun planJson(cachedPlan: String, download: JSONObject?): String {
    if (cachedPlan.isEmpty()) {
        return JSONObject().put("ok", true).put("checked", false).toString()
    }
    val json = JSONObject(cachedPlan)
    if (download != null) {
        json.put("download", download)
    }
    return json.toString()
}

/**
 * Layout: an int that must be 1, then three DataInput UTF strings (operation code, name, and an
 * ItemStatus name where empty means none), then two optional byte fields. valueOf throws on
 * unknown names.
 */
fun decodeSyncPacket(bytes: ByteArray): SyncLanPacket {
    return DataInputStream(ByteArrayInputStream(bytes)).use { input ->
        require(input.readInt() == 1) { "unsupported sync packet" }
        val kind = SyncOperationCode.valueOf(input.readUTF())
        val name = input.readUTF()
        val platform = input.readUTF().takeIf { it.isNotEmpty() }?.let { ItemStatus.valueOf(it) }
        val first = readOptionalBytes(input)
        val second = readOptionalBytes(input)
        val packet = SyncLanPacket(kind, name, first, second, platform)
        // available on a byte array stream counts the unread bytes, so any trailing data fails the
        // decode.
        require(input.available() == 0) { "extra sync packet data" }
        packet
    }
}

/** Reads a length-prefixed byte field where -1 marks a missing value. */
fun readOptionalBytes(input: DataInputStream): ByteArray? {
    val length = input.readInt()
    // Any other negative length or one over 16 MiB throws IllegalArgumentException before the
    // array is allocated.
    require(length == -1 || length in 0..16 * 1024 * 1024)
    return if (length == -1) {
        null
    } else {
        ByteArray(length).also { input.readFully(it) }
    }
}

/**
 * In a hall, series sorts by year and genre or publisher by influence. At the top level, genre
 * uses default and series or publisher use influence. Every other case sorts by name.
 */
fun defaultSortMode(tab: String, inHall: Boolean): String {
    if (inHall && tab == "series") return "year"
    if (inHall && listOf("genre", "publisher").contains(tab)) return "influence"
    if (!inHall && tab == "genre") return "default"
    if (!inHall && listOf("series", "publisher").contains(tab)) return "influence"
    return "name"
}

/** Locates the end-of-central-directory record (and its ZIP64 form) and checks it for consistency. */
fun readZipDirectory(file: RandomAccessFile): Directory {
    val length = file.length()
    if (length < 22L) invalidZip()
    // The record is 22 bytes and its comment can be up to 65535 bytes, so 65557 bytes from the end
    // always hold it.
    val tailSize = minOf(length, 65557L).toInt()
    val tailStart = length - tailSize
    file.seek(tailStart)
    val tail = readLittleEndian(file, tailSize)
    // Scans backwards from the last offset where a 22-byte record fits, and the first candidate
    // accepted wins.
    val eocd = (tailSize - 22 downTo 0).firstOrNull { candidate ->
        if (tail.getInt(candidate) == 101010256) {
            // A candidate is accepted only when its comment length makes it end exactly at the end
            // of the file.
            if (candidate + 22 + (tail.getShort(candidate + 20).toInt() and 0xffff) == tailSize) {
                return@firstOrNull true
            }
            // A record followed by trailing data that still points at a real archive is rejected.
            val centralStart = candidate + tailStart - (tail.getInt(candidate + 12).toLong() and 0xffffffffL)
            val archiveStart = centralStart - (tail.getInt(candidate + 16).toLong() and 0xffffffffL)
            if (centralStart >= 0L && archiveStart >= 0L) {
                file.seek(centralStart)
                if (readLittleEndian(file, 4).getInt(0) == 33639248) {
                    file.seek(archiveStart)
                    if (readLittleEndian(file, 4).getInt(0) == 67324752) invalidZip()
                }
            }
        }
        false
    } ?: invalidZip()
    // A comment over 4096 bytes counts as oversized metadata.
    if ((tail.getShort(eocd + 20).toInt() and 0xffff) > 4096) {
        throw ZipMetadataException()
    }
    // Both disk numbers must be zero and this disk's entry count must equal the total; anything
    // else falls through to invalidZip at the end.
    if ((tail.getShort(eocd + 4).toInt() and 0xffff) == 0 && (tail.getShort(eocd + 6).toInt() and 0xffff) == 0) {
        val diskEntries = tail.getShort(eocd + 8).toInt() and 0xffff
        if (diskEntries == (tail.getShort(eocd + 10).toInt() and 0xffff)) {
            var entryCount = (tail.getShort(eocd + 10).toInt() and 0xffff).toLong()
            var centralSize = tail.getInt(eocd + 12).toLong() and 0xffffffffL
            var centralOffset = tail.getInt(eocd + 16).toLong() and 0xffffffffL
            val eocdPosition = tailStart + eocd
            // A size or offset of all ones means the real values live in the ZIP64 record.
            val needsZip64 = centralSize == 4294967295L || centralOffset == 4294967295L
            if (centralSize != 4294967295L && centralSize > 33554432L) {
                throw ZipMetadataException()
            }
            // The ZIP64 locator, if any, occupies the 20 bytes just before the end record.
            val locatorCandidate = if (eocdPosition >= 20L) {
                file.seek(eocdPosition - 20)
                readLittleEndian(file, 20)
            } else {
                null
            }
            val locator = locatorCandidate?.takeIf { it.getInt(0) == 117853008 }
            if (needsZip64 && locator == null) invalidZip()
            // With no locator signature but exactly 65535 entries, a ZIP64 position in those bytes
            // that points inside the file is rejected.
            if (locator == null && entryCount == 65535L && locatorCandidate != null) {
                val zip64Position = locatorCandidate.getLong(8)
                if (zip64Position >= 0L && zip64Position <= length - 56) invalidZip()
            }
            val centralEnd: Long
            if (locator != null) {
                // The locator must name disk 0 and a total of one disk.
                if (locator.getInt(4) != 0 || locator.getInt(16) != 1) invalidZip()
                val zip64Position = locator.getLong(8)
                // The ZIP64 record reads 56 bytes and must end before the locator, which is why 76
                // bytes are reserved before the end record.
                if (zip64Position < 0L || zip64Position > eocdPosition - 76) invalidZip()
                file.seek(zip64Position)
                val zip64 = readLittleEndian(file, 56)
                val recordSize = zip64.getLong(4)
                if (recordSize > 33554432L) {
                    throw ZipMetadataException()
                }
                // recordSize leaves out its first 12 bytes, so the record must end exactly where
                // the locator starts. With the record at 1000 and the end record at 1076,
                // recordSize must be 44.
                if (zip64.getInt(0) != 101075792 || recordSize < 44L ||
                    recordSize != eocdPosition - 20 - zip64Position - 12 ||
                    zip64.getInt(16) != 0 || zip64.getInt(20) != 0 ||
                    zip64.getLong(24) != zip64.getLong(32)
                ) {
                    invalidZip()
                }
                // A ZIP64 record is present although the end record needs none. If a directory
                // laid just before the end record is found at a different place than the ZIP64
                // offset, it is rejected.
                if (!needsZip64 && entryCount != 65535L) {
                    val legacyStart = eocdPosition - centralSize
                    if (legacyStart >= centralOffset) {
                        val legacyEnd = legacyStart + centralSize
                        var walked = 0L
                        var position = legacyStart
                        // Each step moves by one header's full length; the 100000-header cap
                        // bounds the walk.
                        while (position <= legacyEnd - 46) {
                            walked += 1L
                            if (walked > 100000L) {
                                throw ZipMetadataException()
                            }
                            file.seek(position)
                            val header = readLittleEndian(file, 46)
                            position += (header.getShort(28).toInt() and 0xffff) + 46L +
                                (header.getShort(30).toInt() and 0xffff) + (header.getShort(32).toInt() and 0xffff)
                        }
                        if (legacyStart != zip64.getLong(48)) {
                            file.seek(legacyStart)
                            if (readLittleEndian(file, 4).getInt(0) == 33639248) invalidZip()
                        }
                    }
                }
                // The ZIP64 values replace the 32-bit ones, and the directory must then end where
                // the ZIP64 record starts.
                entryCount = zip64.getLong(32)
                centralSize = zip64.getLong(40)
                centralOffset = zip64.getLong(48)
                centralEnd = zip64Position
            } else {
                centralEnd = eocdPosition
            }
            // The directory must fill exactly from its offset to centralEnd. An offset of 500 with
            // a size of 76 passes only when centralEnd is 576.
            if (entryCount < 0L || centralSize < 0L || centralOffset < 0L ||
                centralOffset > centralEnd || centralSize != centralEnd - centralOffset
            ) {
                invalidZip()
            }
            return Directory(entryCount, centralSize, centralOffset, centralEnd)
        }
    }
    invalidZip()
}

fun createTempFileIn(directory: File): File =
    Files.createFile(directory.toPath().resolve("${UUID.randomUUID()}.tmp")).toFile()

fun failureJson(reason: String): String =
    JSONObject().put("ok", false).put("reason", if (reason.isBlank()) "无法检查更新" else reason).toString()

/**
 * Known names are listed whether or not the files exist. They cover every slot suffix and its
 * .replaced copy, three srm backups, the sync metadata files and, for indexed bases, a hold file
 * named with the SHA-256 of the device. Other files in the folder that belong to the base are
 * added after.
 */
fun listSaveFiles(root: File, base: String, device: String): List<File> {
    val dir = SaveFiles.directory(root, base)
    val holds = if (SaveFiles.isIndexed(base)) {
        // An indexed base must be 40 lowercase hex characters and the device non-blank, or
        // IllegalArgumentException is thrown.
        require(Regex("[0-9a-f]{40}").matches(base) && !device.isBlank())
        listOf(base + ".session-start-" + ManifestCodec.sha256Hex(device.toByteArray(Charsets.UTF_8)) + ".indexed.hold")
    } else {
        emptyList()
    }
    val slotNames = SaveSlot.entries.flatMap { slot ->
        slot.suffixes.flatMap { listOf("$base.$it", "$base.$it.replaced") }
    }
    val backups = (1..3).map { "$base.srm.bak$it" }
    val names = slotNames + backups +
        listOf("sync-history-index.json", "sync-save-metadata.json", base + ".sync-rom.json") + holds
    val known = names.map { File(dir, it) }
    // listFiles gives null for a missing folder, which becomes no stray files.
    val stray = (dir.listFiles() ?: arrayOf()).filter { SaveFiles.belongsTo(it, base) }
    // Deduplicated by absolute path and sorted by name, so plans built from this list have a
    // stable order.
    return (known + stray).distinctBy { it.absolutePath }.sortedBy { it.name }
}

fun firstPath(gameIds: List<Long>, kinds: Array<String>, sets: Map<Pair<Long, String>, Map<String, File>>, region: String): String {
    for (gameId in gameIds) {
        for (kind in kinds) {
            sets[Pair(gameId, region)]?.get(kind)?.let { return it.absolutePath }
        }
    }
    return ""
}

/**
 * All reads share one 800 ms deadline, and soTimeout is set to the time left before each byte. It
 * returns the version with the decoded text, or with null text on timeout, read error, more than
 * 256 bytes, invalid UTF-8 or blank text.
 */
fun Socket.readBodyWithTimeout(version: Int): Outcome {
    val input = inputStream
    val captured = ByteArrayOutputStream()
    val deadline = System.nanoTime() + 800_000_000L
    try {
        // The loop allows a 257th byte so that the check below can detect an overflow.
        while (captured.size() <= 256) {
            val remainingMillis = (deadline - System.nanoTime()) / 1_000_000L
            if (remainingMillis <= 0L) return Outcome(version, false, null, null)
            soTimeout = remainingMillis.coerceAtLeast(1L).toInt()
            val next = input.read()
            if (next < 0) break
            captured.write(next)
        }
    } catch (e: IOException) {
        return Outcome(version, false, null, null)
    }
    if (captured.size() > 256) return Outcome(version, false, null, null)
    return try {
        // REPORT makes malformed bytes throw CharacterCodingException instead of being replaced,
        // so bad UTF-8 yields null text.
        val text = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(captured.toByteArray()))
            .toString()
        val builder = StringBuilder()
        text.codePoints().forEachOrdered { builder.appendCodePoint(it) }
        Outcome(version, false, null, builder.toString().ifBlank { null })
    } catch (e: CharacterCodingException) {
        Outcome(version, false, null, null)
    }
}

fun buildGroup(
    id: String,
    entrance: String,
    title: String,
    titleZh: String,
    titleEn: String,
    summaryZh: String,
    summaryEn: String,
    sortKey: String,
    games: List<CatalogGame>,
    locale: String,
    groupBySubseries: Boolean
): CollectionGroup {
    // Only positive years count, so a group with no known years has 0 for both the first and last
    // year.
    var firstYear = 0
    var lastYear = 0
    for (game in games) {
        val year = game.year
        if (year > 0) {
            if (firstYear == 0 || year < firstYear) {
                firstYear = year
            }
            if (year > lastYear) {
                lastYear = year
            }
        }
    }
    // Starts from the hall default for the entrance, then effectiveSortMode may turn influence
    // into name.
    val sortMode = effectiveSortMode(games, entrance, defaultSortMode(entrance, true))
    val sorted = sortGames(sortMode, locale, games, groupBySubseries && sortMode == "year")
    // The preview holds the first 20 sorted games for publishers and 5 for other entrances. The
    // remaining group fields start at fixed initial values.
    val preview = sorted.take(if (entrance == "publisher") 20 else 5)
    return CollectionGroup(
        id, entrance, titleZh, titleEn, title, summaryZh, summaryEn, sortKey,
        games.size, firstYear, lastYear, preview, "pending", 0, "none", 0
    )
}

fun buildGroups(games: List<CatalogGame>, entrance: String, locale: String): List<CollectionGroup> {
    if (entrance == "genre") {
        // Genre halls follow the GenreCatalog.genres order and include only genres that some
        // identified game has as its primary genre.
        val present = games.filter { !it.unidentified && it.primaryGenre.isNotEmpty() }.map { it.primaryGenre }.toSet()
        return GenreCatalog.genres.filter { present.contains(it) }.map { genre ->
            val members = games.filter { !it.unidentified && it.primaryGenre == genre }
            buildGroup(
                "genre:$genre", "genre", genre, GenreCatalog.labels[genre] ?: genre,
                "", "", "", GenreCatalog.pinyin(genre), members, locale, false
            )
        }
    }
    // Entrances other than genre, series and publisher have no halls.
    if (entrance != "series" && entrance != "publisher") {
        return emptyList()
    }
    // Groups by id in first-seen order. Unidentified games and games with an empty id are skipped.
    val byKey = LinkedHashMap<String, MutableList<CatalogGame>>()
    for (game in games) {
        if (!game.unidentified) {
            val key = if (entrance == "series") game.seriesId else game.publisherId
            if (key.isEmpty()) continue
            byKey.getOrPut(key) { ArrayList() }.add(game)
        }
    }
    // Titles and sort keys come from the first member of each group, and the groups are then
    // ordered by sort key and then by id.
    return byKey.map { (key, members) ->
        val first = members.first()
        if (entrance == "series") {
            buildGroup(
                key, entrance, first.seriesTitle, first.seriesNameZh, first.seriesNameEn,
                first.seriesSummaryZh, first.seriesSummaryEn, first.seriesPinyin, members, locale, true
            )
        } else {
            buildGroup(
                key, entrance, first.publisherTitle, first.publisherNameZh, first.publisherNameEn,
                "", "", first.publisherPinyin, members, locale, false
            )
        }
    }.sortedWith(compareBy({ it.sortKey }, { it.id }))
}

fun inHall(game: CatalogGame, hallId: String): Boolean {
    if (!game.unidentified && hallId.isNotEmpty()) {
        // Genre halls compare the text after genre: with the primary genre, so genre:rpg holds
        // games whose primary genre is rpg.
        if (hallId.startsWith("genre:")) {
            return game.primaryGenre == hallId.removePrefix("genre:")
        }
        if (hallId.startsWith("series:")) {
            // Series and publisher halls compare the whole id, prefix included.
            return game.seriesId == hallId
        }
        if (hallId.startsWith("publisher:")) {
            return game.publisherId == hallId
        }
    }
    // Unidentified games, an empty id and any other prefix are in no hall.
    return false
}

fun packStateJson(state: TransferResult): JSONObject = when (state) {
    // absent has no numbers, unrecognized writes whichever numbers it has, and ready writes both.
    // Any other state throws.
    AbsentState -> JSONObject().put("state", "absent")
    is UnrecognizedState -> JSONObject().put("state", "unrecognized").also { json ->
        state.low?.let { json.put("schema_version", it) }
        state.high?.let { json.put("data_version", it) }
    }
    is ReadyState -> JSONObject().put("state", "ready")
        .put("schema_version", state.major)
        .put("data_version", state.minor)
    else -> throw NoWhenBranchMatchedException()
}

fun optExactInt(key: String, json: JSONObject): Int? {
    val value = optExactLong(key, json) ?: return null
    // Values outside the Int range give null, so 3000000000 is rejected.
    return if (value >= Int.MIN_VALUE && value <= Int.MAX_VALUE) value.toInt() else null
}

/**
 * Returning Nothing lets callers use it after the elvis operator and as a statement that ends a
 * branch.
 */
fun invalidZip(): Nothing = throw ZipException("Invalid ZIP metadata")

// A card's releases are its roms, each released in its region; the preview roms stand in when it
// has none.
private val CatalogGame.releases: List<ShowcaseRom> get() = roms

private val CatalogGame.fallbackReleases: List<ShowcaseRom> get() = previewRoms

/**
 * Each rom has a single region.
 */
private val ShowcaseRom.regions: List<String> get() = listOf(region)

/**
 * The unit files of one save base (each unit's files and their `.replaced` copies) with the
 * SHA-256 of their bytes, as they stand or with targets written over them.
 */
class SaveFileView(private val root: File, private val base: String, private val device: String) {
    // The current state is a preview with no targets.
    fun current(): Snapshot = preview(emptyMap())

    /** A null target deletes its file, so it is not listed. */
    fun preview(targets: Map<String, ByteArray?>): Snapshot {
        val dir = SaveFiles.directory(root, base)
        // Names run in slot order, then suffix order, with each plain name before its .replaced
        // copy.
        val names = SaveSlot.entries.flatMap { it.suffixes }.flatMap { listOf("$base.$it", "$base.$it.replaced") }
        return Snapshot(FileList(names.mapNotNull { name ->
            val bytes = if (targets.containsKey(name)) targets[name] else SaveFiles.readBytesOrNull(File(dir, name))
            bytes?.let { FileEntry(Location(name), ManifestCodec.sha256Hex(it)) }
        }))
    }

    class Snapshot(val files: FileList)

    class FileList(private val items: List<FileEntry>) {
        fun entries(): List<FileEntry> = items
    }

    class FileEntry(val location: Location, val hash: String)

    class Location(val fileName: String)
}

// A restore index under the names restorePlan reads: its entries and their keys.
private val SaveTransaction.items: List<Item> get() = entries

/**
 * Collects the target keys of every entry, so restorePlan can tell which earlier items the new
 * index still has.
 */
private val SaveTransaction.keys: Set<String> get() = entries.map { it.target.key() }.toSet()

