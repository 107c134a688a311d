/*
 * Collects stateless helpers, plus a few lazily filled typeface caches and a volatile bridge
 * plugin slot. One group validates a JSON launch description and sorts it into a LaunchGate;
 * another keeps undo and quick-snapshot files recoverable by staging hold files and syncing the
 * directory between steps. The largest group turns pasted cheat text into blocks: text is
 * normalised, split and merged into tokens, then a ParseState carries seeds, keys and pending
 * multi-line codes from token to token until RomPatchCodec builds the result. The rest covers
 * cheat list grouping, catalog alias lookups, host and HTTP status-line parsing, layout files and
 * a JSON exit report.
 */
package app.lorbetix

import android.graphics.Typeface
import android.graphics.fonts.Font
import android.graphics.fonts.FontFamily
import android.graphics.fonts.FontStyle
import android.os.Bundle
import android.os.Parcelable
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import androidx.lifecycle.SavedStateHandle
import app.bridge.CheatUtils
import app.bridge.AppHelpers.asLong
import app.bridge.AppHelpers.computeViewport
import app.bridge.AppHelpers.quoteJson
import app.cheats.CheatGroupNode
import app.cheats.CheatLeaf
import app.cheats.CheatModel
import app.cheats.CheatVersionNode
import app.cheats.GamepadKey
import app.cheats.GamepadLayout
import app.cheats.RewindHud
import app.capture.HistoryRetention
import app.language.AliasHit
import app.language.ArchiveSupport
import app.language.GameCatalog
import app.language.MatchMethod
import app.language.NameHit
import app.language.RomEvidence
import app.language.TitleNormalizer
import app.language.VersionHit
import app.language.VersionResult
import app.library.GameExit
import app.library.SettleResult
import app.parse.ClauseParse
import app.parse.Decoded
import app.parse.Instruction
import app.parse.ParseState
import app.parse.RomPatchCodec
import app.parse.SuperWrite
import app.platform.PlatformCatalog
import app.util.appendJsonField
import com.rallezo.bridge.BridgePlugin
import com.rallezo.emu.EmuActivity
import okhttp3.Protocol
import okhttp3.internal.parseHexDigit
import okhttp3.internal.http.StatusLine
import okio.Buffer
import java.io.File
import java.io.IOException
import java.net.IDN
import java.net.InetAddress
import java.net.ProtocolException
import java.nio.file.Files
import java.util.Locale

/** Emulator helpers; callers use them as EmuHelpers.x from Kotlin and Java. */
object EmuHelpers {

/**
 * Volatile so a write from one thread is seen by readers on other threads without locking;
 * JvmField exposes it to Java as a plain static field instead of a getter and setter.
 */
@Volatile
@JvmField
var bridgePlugin: BridgePlugin? = null

var fallbackFont: Typeface? = null

/**
 * Filled on the first call to getMenuFont and reused afterwards; nothing in this object clears it.
 */
var menuFont: Typeface? = null

var uiFont: Typeface? = null

var titleFont: Typeface? = null

/**
 * Parses a version 1 description under strict rules: one JSON object with exactly nine keys, each
 * of a fixed type, and nothing after it but whitespace. Every failure is an
 * IllegalArgumentException whose message is one of two short codes, description_fields for shape
 * and type problems and description_version for the version, so callers can match on the message.
 */
fun parseDescription(text: String): LaunchDescription {
    val parser = JsonParser(text)
    val root = parser.readValue()
    parser.skipWhitespace()
    // Reading stops after the first value, so an object followed by a stray brace leaves position
    // short of the length and is rejected here.
    if (parser.position != text.length) throw IllegalArgumentException("description_fields")
    val map = root as? Map<*, *> ?: throw IllegalArgumentException("description_fields")
    val keys = setOf("version", "platform", "coreKey", "contentIdentity", "saveProfile", "systemFiles", "orderedDiscs", "loadProfile", "slots")
    // Set equality ignores key order but fails on any missing or extra key, so adding a field to
    // the format means adding it to this set as well.
    require(map.keys == keys) { "description_fields" }
    // The cast accepts only an Int; a version that the parser returns as another number type also
    // fails with description_version.
    val version = map["version"] as? Int ?: throw IllegalArgumentException("description_version")
    require(version == 1) { "description_version" }
    val platform = getString("platform", map)
    val coreKey = getString("coreKey", map)
    val contentIdentity = getString("contentIdentity", map)
    val saveProfile = getString("saveProfile", map)
    val systemFiles = getStringList("systemFiles", map)
    val orderedDiscs = getStringList("orderedDiscs", map)
    val loadProfile = getString("loadProfile", map)
    // slots must be an array; entries must be objects; role/slot/present/required must exist with the required types
    val slots = (map["slots"] as? List<*> ?: throw IllegalArgumentException("description_fields")).map { entry ->
        val item = entry as? Map<*, *> ?: throw IllegalArgumentException("description_fields")
        // Keys other than these four are not checked inside a slot object, so extra keys in a slot
        // are ignored.
        RoleSlotSpec(
            role = item["role"] as? String ?: throw IllegalArgumentException("description_fields"),
            slot = item["slot"] as? String ?: throw IllegalArgumentException("description_fields"),
            required = item["required"] as? Boolean ?: throw IllegalArgumentException("description_fields"),
            present = item["present"] as? Boolean ?: throw IllegalArgumentException("description_fields"),
        )
    }
    // systemFiles and orderedDiscs already arrive as fresh ArrayLists from getStringList; slots is
    // copied here so every list in the result is an ArrayList.
    return LaunchDescription(version, platform, coreKey, contentIdentity, saveProfile, systemFiles, orderedDiscs, loadProfile, ArrayList(slots))
}

/**
 * Finishes an undo commit that a crash interrupted. A commit marker means the new undo data was
 * fully written: its content must match the hash of the pending file, or of the current undo file
 * once pending is gone, before pending is moved over undo and the marker deleted. Without a
 * marker, a pending file is an unfinished commit and its bytes are kept as the resume file
 * instead. Writes, moves and syncs go through the injected callbacks.
 */
@Throws(IOException::class)
fun recoverCommitFiles(dir: File, base: String, writeAtomic: (File, ByteArray) -> Unit, moveFile: (File, File) -> Unit, sync: (File) -> Unit, useHold: Boolean) {
    // useHold is passed as the bare flag, so true gives names such as undo.pending.hold and false
    // prefixes the base, so base slot1 gives slot1.undo.pending.hold.
    val pending = File(dir, fileNameFor(base, "undo.pending.hold", useHold))
    val commit = File(dir, fileNameFor(base, "undo.commit.hold", useHold))
    if (commit.isFile) {
        val undo = File(dir, fileNameFor(base, "undo", useHold))
        val head: String
        // At most 1024 bytes are read, so an oversized marker cannot exhaust memory; it simply
        // fails the hash comparison.
        commit.inputStream().use { head = CheatUtils.readBytesLimited(it, 1024).toString(Charsets.UTF_8) }
        // The check comes before anything moves, so a mismatched marker leaves the files as they
        // were and reports IOException rather than promoting data the marker does not vouch for.
        if (!Regex("").matches(head) || CheatUtils.readSaveState(if (pending.isFile) pending else undo).hash != head) {
            throw IOException("")
        }
        // Undo is replaced and the directory synced before the marker is deleted; a crash between
        // the two leaves the marker, and the next run repeats the move or, with pending gone,
        // re-checks the hash against undo.
        if (pending.isFile) moveFile(pending, undo)
        sync(dir)
        Files.delete(commit.toPath())
        sync(dir)
    } else {
        // Neither a marker nor a pending file exists, so nothing was interrupted.
        if (!pending.isFile) return
        val resume = File(dir, fileNameFor(base, "resume", useHold))
        val resumeBytes = pending.inputStream().use { CheatUtils.readBytesLimited(it, 8531028) }
        // The resume copy is written atomically before pending is deleted, so a crash in between
        // leaves pending in place and this branch runs again on the next call.
        writeAtomic(resume, resumeBytes)
        Files.delete(pending.toPath())
        sync(dir)
    }
}

// Hold files either carry the bare suffix or are prefixed with the base name.
fun fileNameFor(base: String, suffix: String, bare: Boolean): String =
    if (!bare) base + "." + suffix else suffix

/**
 * The when is exhaustive over ResumeState, so adding a constant fails compilation until it gets a
 * name here.
 */
fun skipReasonName(skip: ResumeState): String =
    when (skip) {
        ResumeState.USED -> "used"
        ResumeState.NONE -> "none"
        ResumeState.FRESH -> "fresh"
        ResumeState.FINGERPRINT -> "fingerprint"
        ResumeState.UNREADABLE -> "unreadable"
    }

/**
 * Math.round on a Float rounds halves toward positive infinity, so 2.5f gives 3 and -2.5f gives
 * -2, and infinities clamp to Int.MAX_VALUE or Int.MIN_VALUE. NaN would otherwise round to 0
 * without notice, so it is rejected first.
 */
fun roundFloat(value: Float): Int {
    if (value.isNaN()) {
        throw IllegalArgumentException("Cannot round NaN value.")
    }
    return Math.round(value)
}

/**
 * Quick saves use a journaled swap, and every other slot kind goes straight to
 * JournalStore.writeKind. For a quick save, any interrupted swap is recovered first, and
 * requireConfirmation runs before this method writes anything, so a throw there leaves the
 * snapshots untouched. The new bytes and the displaced snapshot are then staged as hold files
 * before a journal is written.
 */
fun writeSnapshot(directory: JournalStore, kind: SaveSlot, bytes: ByteArray, retention: HistoryRetention?) {
    if (kind == SaveSlot.QUICK) {
        directory.recoverQuick()
        directory.loadQuick().requireConfirmation(retention)
        val quick = directory.fileFor("quick")
        val previousPath = directory.fileFor("quick.prev")
        // The live quick file is preferred as the snapshot to keep. quick.prev is used only when
        // quick is missing, and when neither exists nothing is kept.
        val previous = (if (quick.isFile) quick else previousPath).takeIf { it.isFile }
        val prevBytes = previous?.let { JournalStore.readFileLimited(it, 8531028) }
        // The old modification time is carried over to the staged copy, so the kept snapshot still
        // shows when it was taken; the new one gets none.
        val prevTs: Long? = previous?.lastModified()
        directory.writeAtomic(directory.fileFor("emu-quick.0.snapshot.hold"), bytes, lastModified = null)
        if (prevBytes != null) {
            directory.writeAtomic(directory.fileFor("emu-quick.1.snapshot.hold"), prevBytes, prevTs)
        }
        // Both hold files are made durable before the journal exists, so a journal on disk never
        // refers to a hold file that a crash could have lost.
        directory.syncDirectory(directory.directory)
        val journal = directory.fileFor("emu-quick.journal.hold")
        // The journal line records whether a previous snapshot was staged: 1 when it was, 0 when
        // the quick slot was empty.
        val journalBytes = ("" + (if (prevBytes != null) 1 else 0) + "\n").toByteArray(Charsets.UTF_8)
        directory.writeAtomic(journal, journalBytes, lastModified = null)
        directory.syncDirectory(directory.directory)
        // The same recovery used at the top runs again, now with a durable journal present.
        directory.recoverQuick()
    } else {
        JournalStore.writeKind(directory, kind, bytes)
    }
}

/**
 * Lists scale tokens for a screen of w by h and drops any token whose viewport rectangle equals
 * one from an earlier token, so no two menu entries look identical. The first token in
 * SCALE_TOKENS order wins a tie. With a zero or negative size, no viewport is computed and every
 * token is returned.
 */
fun variantNames(w: Int, h: Int): List<String> = if (w > 0 && h > 0) {
    val seen = HashSet<android.graphics.Rect>()
    // HashSet.add returns false for a Rect already seen, so the filter keeps only the first token
    // for each distinct rectangle.
    val result = SettingOptions.SCALE_TOKENS.filter { seen.add(computeViewport(it, w, h)) }
    // When "" and "integer" produce the same viewport, the kept row is shown as "integer".
    if (computeViewport("", w, h) == computeViewport("integer", w, h)) {
        result.map { if (it == "") "integer" else it }
    } else result
} else SettingOptions.SCALE_TOKENS

// Entries with a numeric key prefix group by that prefix; otherwise by their borrowed titles.
fun groupKey(entry: CheatEntry): String = if (entry.borrowedZh.length == 0 && entry.borrowedEn.length == 0) {
    ""
} else {
    // A key such as 3.12 yields group 3. The part before the first dot must be non-empty and all
    // digits, so a12.1 or .5 fall through to the borrowed titles.
    val key = entry.key
    val dot = key.indexOf('.')
    if (dot > 0 && key.substring(0, dot).all(Char::isDigit)) {
        key.substring(0, dot)
    } else entry.borrowedZh + "" + entry.borrowedEn
}

/**
 * Any element that is not a String fails the whole field with description_fields; element order is
 * kept.
 */
fun getStringList(key: String, map: Map<*, *>): ArrayList<String> {
    val iterable = map[key] as? List<*> ?: throw IllegalArgumentException("description_fields")
    val destination = ArrayList<String>(
        iterable.count()
    )
    for (item in iterable) {
        destination.add(item as? String ?: throw IllegalArgumentException("description_fields"))
    }
    return destination
}

/**
 * A missing key and a value of the wrong type fail the same way, because the lookup gives null and
 * the safe cast also gives null.
 */
fun getString(key: String, map: Map<*, *>): String = map[key] as? String ?: throw IllegalArgumentException("description_fields")

/**
 * Opens the directory itself read-only and fsyncs it, which makes creates, renames and deletes
 * inside it durable, not just file contents. An ErrnoException from open, fsync or close becomes
 * an IOException naming the directory. When fsync fails, a close failure is attached as
 * suppressed, so the fsync error is the one reported.
 */
fun fsyncDirectory(directory: File) {
    try {
        val descriptor = Os.open(directory.absolutePath, OsConstants.O_RDONLY, 0)
        try {
            Os.fsync(descriptor)
        } catch (error: Throwable) {
            try {
                Os.close(descriptor)
            } catch (closeError: Throwable) {
                error.addSuppressed(closeError)
            }
            throw error
        }
        // The close on the success path is inside the outer try, so its ErrnoException is wrapped
        // the same way.
        Os.close(descriptor)
    } catch (error: ErrnoException) {
        throw IOException("存档目录同步失败: $directory", error)
    }
}

/**
 * Languages are read in rowid order, the order the rows were inserted, and an id without rows
 * gives an empty list rather than an error.
 */
fun buildRecord(hit: VersionHit, catalog: GameCatalog, matchMethod: MatchMethod, padByte: Int?): VersionResult {
    val versionId = hit.versionId
    val languages = catalog.database.query("SELECT language FROM version_language WHERE version_id = ? ORDER BY rowid", listOf(versionId)).map { it[0] as String }
    return VersionResult(versionId, hit.gameId, matchMethod, padByte, ArrayList(languages))
}

/**
 * Turns a parsed write at a raw offset into one-byte assign instructions. The offset is first
 * shifted to a bus address, and each value byte goes to the next address. Bytes whose address
 * falls outside every listed range are dropped, so a write that runs past the end of a range is
 * cut short rather than rejected.
 */
fun mapCheatAddresses(write: SuperWrite): List<Instruction> {
    val start = write.offset
    // For example, offset 0x1234 maps to 0x02001234, 0x40010 maps to 0x03000010, and 0x08000000
    // stays as is; a negative offset or one above 0x0FFFFFFF yields no instructions.
    val mapped = when (start) {
        in 0L..0x3FFFFL -> start + 0x2000000L
        in 0x40000L..0x47FFFL -> start + 0x2FC0000L
        in 0x48000L..0x0FFFFFFFL -> start
        else -> null
    }
    val inRanges = listOf(
        0x02000000L..0x0203FFFFL,
        0x03000000L..0x03007FFFL,
        0x04000000L..0x040003FFL,
        0x05000000L..0x050003FFL,
        0x06000000L..0x06017FFFL,
        0x07000000L..0x070003FFL,
        0x08000000L..0x0DFFFFFFL,
        0x0E000000L..0x0E00FFFFL,
    )
    return if (mapped != null) {
        val result = ArrayList<Instruction>()
        for ((index, value) in write.values.withIndex()) {
            val address = mapped + index
            // The range check is per byte, not per write, since consecutive bytes can cross from
            // one range into the gap after it.
            val disposition = if (inRanges.any { address in it }) "inside" else "outside"
            when (disposition) {
                "inside" -> result.add(Instruction("assign", 1, address, value.toLong(), 1, 0, 0, 0))
                "outside" -> Unit
            }
        }
        result
    } else {
        emptyList()
    }
}

/**
 * Converts one hex data field to bytes, low byte first, or returns null when the field is not all
 * hex or has an unsupported length. Lengths 1 or 2 give one byte; 4 gives two, so 1234 gives 0x34
 * then 0x12; 8 gives four, so 12345678 gives 0x78, 0x56, 0x34, 0x12. Lengths 3, 5, 6, 7 and above
 * 8 return null.
 */
private fun parseFieldBytes(field: String): List<Int>? {
    if (field.isEmpty() || !field.all(::isHexDigit)) return null
    return when (field.length) {
        1, 2 -> listOf(field.toInt(16))
        4 -> {
            val value = field.toInt(16)
            listOf(value and 0xFF, (value shr 8) and 0xFF)
        }
        8 -> {
            // Parsed as a Long because eight hex digits can exceed Int.MAX_VALUE, where toInt(16)
            // would throw.
            val value = field.toLong(16)
            (0 until 4).map { index -> ((value shr (index * 8)) and 0xFF).toInt() }
        }
        else -> null
    }
}

/**
 * Parses address-and-bytes code lines into SuperWrite entries and collects every rejected line
 * instead of stopping. For example, 02000000:1234 becomes one write at 0x2000000 with bytes 0x34
 * and 0x12, and 02000000,12,3456 gives bytes 0x12, 0x56, 0x34. One bad data field rejects the
 * whole line; rejected lines are kept trimmed and cut to 80 characters.
 */
fun parseCodeLines(text: String): ClauseParse {
    val writes = ArrayList<SuperWrite>()
    val problems = ArrayList<String>()
    // Splitting on both CR and LF turns each CRLF into a line plus an empty line, which the
    // isEmpty check then skips.
    for (raw in normalizeSeparators(text).split('\n', '\r')) {
        // Trimming commas after whitespace lets a line start or end with a stray separator, as in
        // a pasted comma-separated list.
        val line = raw.trim().trim(',')
        if (line.isEmpty()) continue
        val fields = splitCodes(line)
        var parsed = false
        // The first field is a hex address of at most 8 digits; the rest are data bytes.
        if (fields.size >= 2 && fields[0].all(::isHexDigit) && fields[0].length <= 8) {
            val values = ArrayList<Int>()
            var ok = true
            for (field in fields.drop(1)) {
                val bytes = parseFieldBytes(field)
                if (bytes == null) {
                    ok = false
                    break
                }
                values.addAll(bytes)
            }
            // A line with only an address, or one whose data fields failed, produces no write and
            // counts as a problem.
            if (ok && values.isNotEmpty()) {
                writes.add(SuperWrite(fields[0].toLong(16), values))
                parsed = true
            }
        }
        if (!parsed) {
            problems.add(line.take(80))
        }
    }
    return ClauseParse(writes, problems)
}

/**
 * Builds a SavedStateHandle the way androidx does when restoring. Without restored state, the
 * defaults bundle, if any, is copied key by key. With restored state, the defaults are ignored and
 * the handle is rebuilt from the parallel keys and values lists. Both lists must exist and have
 * equal sizes, or an IllegalStateException is thrown; a key that is not a String throws
 * ClassCastException.
 */
fun createHandle(restoredState: Bundle?, defaultState: Bundle?): SavedStateHandle {
    if (restoredState == null) {
        return if (defaultState == null) SavedStateHandle() else SavedStateHandle(defaultState.keySet().associateWith(defaultState::get))
    }

    val keys: ArrayList<*>? = restoredState.getParcelableArrayList<Parcelable>("keys")
    val values: ArrayList<*>? = restoredState.getParcelableArrayList<Parcelable>("values")
    if (keys == null || values == null || keys.size != values.size) {
        error("Invalid bundle passed as restored state")
    }

    return keys.indices.associate { index -> keys[index] as String to values[index] }.let(::SavedStateHandle)
}

/**
 * Builds the cheat tree for display. When every kept entry shares one group key, the model has a
 * single title and a flat list of named groups. Otherwise it has one version node per key, in the
 * order the keys first appear, each with its own title and groups. Each title comes from the first
 * entry of its set: with chinese true that is borrowedZh, falling back to borrowedEn, and the
 * reverse otherwise.
 */
internal fun groupEntries(entries: List<CheatEntry>, chinese: Boolean): CheatModel {
    val base = entries.filterNot { it.key.startsWith("") }
    // With nothing left after filtering, the model has no title, no groups and no versions.
    if (base.isEmpty()) return CheatModel(null, emptyList(), null)
    val order = base.map(::groupKey).distinct()
    return if (order.size < 2) {
        val first = base.first()
        val fixedEn = first.borrowedZh
        val fixedZh = first.borrowedEn
        val t = (if (chinese) fixedEn else fixedZh).ifBlank { if (chinese) fixedZh else fixedEn }.ifBlank { null }
        CheatModel(t, groupByName(base, chinese), null)
    } else {
        val versions = order.map { k ->
            val g = base.filter { groupKey(it) == k }
            val first = g.first()
            val fixedEn0 = first.borrowedZh
            val fixedZh0 = first.borrowedEn
            val resolved = (if (chinese) fixedEn0 else fixedZh0).ifBlank { if (chinese) fixedZh0 else fixedEn0 }
            val title = resolved.ifBlank { null }
            CheatVersionNode(resolved, title, ArrayList(groupByName(g, chinese)))
        }
        CheatModel(null, emptyList(), ArrayList(versions))
    }
}

/**
 * Parses the IPv6 text between pos and limit into 16 bytes and returns null on any malformed input
 * instead of throwing. For ::1, the scan stores the compression mark at byte 2 and group 1 in
 * bytes 2 and 3; the final fix-up moves those two bytes to 14 and 15 and zeroes bytes 2 to 13.
 */
private fun decodeIpv6(
    text:  String,
    pos:   Int,
    limit: Int,
): InetAddress? {
    val address = ByteArray(16)
    var b = 0
    var compress = -1
    var groupOffset = -1

    // Scan the text and build up the binary address representation.
    var i = pos
    while (i < limit) {
        if (b == address.size) return null // Too many groups.

        // Handle a ':' to either separate 2 groups or mark the position of :: to be filled later.
        if (i + 2 <= limit && text.startsWith("::", i)) {
            // The :: symbol has already been found so fail if another :: is seen.
            if (compress != -1) return null
            i += 2
            b += 2
            // compress records the byte index where the missing zero groups will be inserted.
            compress = b
            if (i == limit) break
        } else if (b != 0) {
            // Inner groups are separated either by a single :
            if (text.startsWith(":", i)) {
                i++
            } else if (text.startsWith(".", i)) {
                // The last group started an embedded IPv4 address; it fills the last two groups.
                val addressOffset = b - 2
                // The group just read as hex was really the first IPv4 octet, so writing restarts
                // at its bytes and reparses from groupOffset as decimal.
                var ipv4B = addressOffset
                var ipv4Pos = groupOffset
                while (ipv4Pos < limit) {
                    if (ipv4B == address.size) return null
                    if (ipv4B != addressOffset) {
                        if (text[ipv4Pos] != '.') return null
                        ipv4Pos++
                    }
                    var value = 0
                    val partStart = ipv4Pos
                    while (ipv4Pos < limit) {
                        val c = text[ipv4Pos]
                        if (c < '0' || c > '9') break
                        if (value == 0 && partStart != ipv4Pos) return null // Reject leading zeros.
                        value = value * 10 + c.code - '0'.code
                        if (value > 255) return null
                        ipv4Pos++
                    }
                    if (ipv4Pos - partStart == 0) return null
                    address[ipv4B++] = value.toByte()
                }
                // Exactly four octets are required, filling bytes b-2 to b+1.
                if (ipv4B != addressOffset + 4) return null
                // b already counted the first two bytes when the octet was read as a hex group, so
                // only two more are added.
                b += 2
                break
            } else {
                return null // Wrong separator character.
            }
        }

        // Start to read the next group. Read up to 4 hex digits and convert to a number.
        var groupValue = 0
        // groupOffset is kept so the IPv4 branch can rewind to the start of this group.
        groupOffset = i
        while (i < limit) {
            val c = text[i]
            val hexDigit = c.parseHexDigit()
            if (hexDigit == -1) break
            groupValue = (groupValue shl 4) + hexDigit
            i++
        }
        val groupLength = i - groupOffset
        if (groupLength == 0 || groupLength > 4) return null // Group is the wrong size.

        // We've successfully read a group. Assign its value to our byte array.
        address[b++] = (groupValue ushr 8 and 0xff).toByte()
        address[b++] = (groupValue and 0xff).toByte()
    }

    // All the text has been consumed. Check that the right number of groups was consumed.
    if (b != address.size) {
        if (compress == -1) return null // Address didn't have compression or enough groups.

        // Move the groups after the compression mark to the end and zero the gap.
        val count = b - compress
        System.arraycopy(address, compress, address, address.size - count, count)
        address.fill(
            element = 0,
            fromIndex = compress,
            toIndex = address.size - b + compress,
        )
    }

    return InetAddress.getByAddress(address)
}

/**
 * Splits one code line into whitespace-free fields and drops empty ones. When a colon appears and
 * no comma comes before it, the line becomes exactly two fields, the address and everything after
 * the colon, so 0200 0000 : 12 34 gives 02000000 and 1234. Otherwise the line is split at commas,
 * so 02000000,12, ,34 gives 02000000, 12 and 34.
 */
fun splitCodes(text: String): ArrayList<String> {
    val normalized = normalizeSeparators(text)
    // "address:data" without commas before the colon splits into exactly two fields.
    val fields = when {
        ':' in normalized && ',' !in normalized.substringBefore(':') -> listOf(
            normalized.substringBefore(':').stripWhitespace(),
            normalized.substringAfter(':', normalized).stripWhitespace()
        )

        ':' in normalized -> normalized.split(',').map { it.stripWhitespace() }
        else -> normalized.split(',').map { it.stripWhitespace() }
    }
    return fields.filter { it.length > 0 }.toCollection(ArrayList())
}

/**
 * Removes whitespace anywhere in the string, not only at the ends, so 12 34 becomes 1234.
 */
fun String.stripWhitespace(): String = buildString { this@stripWhitespace.forEach { c -> if (!c.isWhitespace()) append(c) } }

/**
 * Decodes a pasted list of encoded cheat codes into blocks. Separators are normalised, bare hex
 * tokens are merged into pairs, and each token takes one of three paths picked by its shape:
 * address:value, twelve-digit codes, or sixteen-digit codes whose format and cipher are detected
 * while no mode is set. Seeds, keys, pending multi-line codes and an open conditional live in the
 * ParseState across tokens. flagA is set when there are no tokens or any token is rejected, flagB
 * when a continuation is still open at the end.
 */
fun parseCheatCode(code: String): Decoded {
    val state = ParseState()
    val blocks = state.blocks
    // Plus signs and line breaks count as spaces, so 12345678+1234 is handled the same as two
    // tokens on separate lines.
    val normalized = code.replace("+", " ").replace("\n", " ").replace("\r", " ")
    val tokens = normalized.split(' ').filter(String::isNotEmpty)
    val merged = ArrayList<String>()
    var index = 0
    while (index < tokens.size) {
        val token = tokens[index]
        if (':' in token) {
            merged.add(token)
            index += 1
        } else if (token.length == 12 && RomPatchCodec.parseHex(12, token) != null) {
            merged.add(token.take(8) + " " + token.substring(8))
            index += 1
        } else if (token.length == 16 && RomPatchCodec.parseHex(16, token) != null) {
            merged.add(token.take(8) + " " + token.substring(8))
            index += 1
        } else if (token.length == 8 && RomPatchCodec.parseHex(8, token) != null && index + 1 < tokens.size) {
            val next = tokens[index + 1]
            // An eight-digit token joins the next token only when that one is four or eight hex
            // digits; otherwise it stays alone and later fails the two-part check.
            val isPair = (next.length == 4 && RomPatchCodec.parseHex(4, next) != null) || (next.length == 8 && RomPatchCodec.parseHex(8, next) != null)
            if (isPair) {
                merged.add("$token $next")
                index += 2
            } else {
                merged.add(token)
                index += 1
            }
        } else {
            merged.add(token)
            index += 1
        }
    }

    if (merged.isEmpty()) {
        state.flagA = true
    }
    for (token in merged) {
        val handled = run parse@{
            if (':' in token) {
                val colon = token.indexOf(':')
                if (colon < 0) return@parse false
                // The payload must be two, four or eight hex digits and is read high byte first,
                // so 02000000:1234 gives value 0x1234 with byteCount 2.
                val writeAddr = RomPatchCodec.parseHex(8, token.substring(0, colon)) ?: return@parse false
                var payload = token.substring(colon + 1)
                if (payload.isEmpty() || payload.length !in setOf(2, 4, 8) || payload.length % 2 != 0) {
                    return@parse false
                }
                var value = 0L
                var byteCount = 0
                while (byteCount < 4 && payload.isNotEmpty()) {
                    val byteValue = RomPatchCodec.parseHex(2, payload.take(2)) ?: break
                    value = (value shl 8) or byteValue
                    byteCount += 1
                    payload = payload.drop(2)
                }
                if (byteCount == 0 || byteCount == 3 || payload.isNotEmpty()) {
                    return@parse false
                }
                // Addresses from 0x08000000 up to but not including 0x0E000000 become rom_patch
                // blocks; every other address becomes an assign.
                if (writeAddr >= 0x08000000L && writeAddr < 0x0E000000L) {
                    state.addBlock("rom_patch", byteCount, writeAddr, value)
                } else {
                    state.addBlock("assign", byteCount, writeAddr, value, 1)
                }
                return@parse true
            }

            val parts = token.split(' ').filter(String::isNotEmpty)
            if (parts.size != 2) return@parse false
            val first = RomPatchCodec.parseHex(8, parts[0]) ?: return@parse false

            if (parts[1].length == 4) {
                // 12-digit codes, optionally scrambled by a previous seed code.
                val second = RomPatchCodec.parseHex(4, parts[1]) ?: return@parse false
                var command = first and 0xFFFFFFFFL
                var control = second and 0xFFFFL
                val keys = state.extraState
                // elapsed becomes non-zero only through a type 9 seed line, so unseeded lists skip
                // this and lines are read as written. The unscramble runs in fixed steps: undo the
                // bit swaps through counters from the last bit down, XOR with keys 0 and 1, run
                // two passes mixing each byte with a neighbour and the two low bytes of elapsed,
                // then XOR with keys 2 and 3.
                if (state.elapsed != 0L) {
                    val bytes = RomPatchCodec.splitBytes(command, control)
                    // counters holds 48 entries, one per bit of the 32-bit command and 16-bit
                    // control together; each step swaps bit number bit with bit counters[bit],
                    // both located by byte index n/8 and shift n%8.
                    for (bit in state.counters.size - 1 downTo 0) {
                        val sourceIndex = bit ushr 3
                        val target = state.counters[bit]
                        val targetIndex = target ushr 3
                        val sourceShift = bit and 7
                        val targetShift = target and 7
                        val sourceByte = bytes[sourceIndex]
                        val sourceBit = (sourceByte ushr sourceShift) and 1
                        val targetBit = (bytes[targetIndex] ushr targetShift) and 1
                        val sourceMask = 1 shl sourceShift
                        var updatedSource = sourceByte and sourceMask.inv()
                        if (targetBit != 0) updatedSource = updatedSource or sourceMask
                        bytes[sourceIndex] = updatedSource and 0xFF
                        val targetMask = 1 shl targetShift
                        var updatedTarget = bytes[targetIndex] and targetMask.inv()
                        if (sourceBit != 0) updatedTarget = updatedTarget or targetMask
                        bytes[targetIndex] = updatedTarget and 0xFF
                    }
                    val permuted = RomPatchCodec.joinBytes(bytes)
                    val byteState = RomPatchCodec.splitBytes(
                        (permuted.first xor keys[0]) and 0xFFFFFFFFL,
                        (permuted.second xor keys[1]) and 0xFFFFL,
                    )
                    val elapsed = state.elapsed
                    // The first pass mixes each byte with the one after it and the second with the
                    // one before it; each depends on its run order, so reversing either changes
                    // the result.
                    for (byteIndex in 0 until 5) {
                        byteState[byteIndex] = ((elapsed ushr 8).toInt() xor byteState[byteIndex] xor byteState[byteIndex + 1]) and 0xFF
                    }
                    byteState[5] = (byteState[5] xor (elapsed ushr 8).toInt()) and 0xFF
                    for (byteIndex in 5 downTo 1) {
                        byteState[byteIndex] = (byteState[byteIndex] xor elapsed.toInt() xor byteState[byteIndex - 1]) and 0xFF
                    }
                    byteState[0] = (elapsed.toInt() xor byteState[0]) and 0xFF

                    val masked = RomPatchCodec.joinBytes(byteState)
                    command = (masked.first xor keys[2]) and 0xFFFFFFFFL
                    control = (masked.second xor keys[3]) and 0xFFFFL
                }

                val lastValue = state.lastValue
                // A type 4 line leaves its block index here, and the next twelve-digit line is
                // taken as its parameters rather than a code: the count from command bits 0-15,
                // the address step from bits 16-31 and the value step from control.
                if (lastValue != null) {
                    val block = blocks[lastValue]
                    block.count = (command and 0xFFFFL).toInt()
                    block.valueStep = control.toInt()
                    block.addressStep = (command ushr 16).toInt()
                    state.lastValue = null
                    return@parse true
                }

                // The top four bits of command choose the code type and the low 28 bits are the
                // address; for example, command 0x32001234 is type 3, a one-byte assign at
                // 0x2001234.
                val codeType = (command ushr 28).toInt()
                val address = command and 0x0FFFFFFFL
                return@parse when (codeType) {
                    0 -> true
                    1 -> {
                        if (state.lastMark == null) {
                            // Only the first hook in a list is accepted. Its address keeps the low
                            // 25 bits and sets 0x08000000, so command 0x10001234 hooks 0x08001234.
                            val hookAddress = (command and 0x01FFFFFFL) or 0x08000000L
                            state.lastMark = hookAddress
                            state.addBlock("hook", start = hookAddress)
                            true
                        } else {
                            false
                        }
                    }
                    5 -> false
                    9 -> {
                        // A type 9 line derives every later unscramble input. The control's low
                        // byte seeds 80 random swaps that shuffle counters. A fixed seed advanced
                        // by command bits 24-27 gives keys 2 and 3. A seed built from the
                        // control's high byte, advanced that many times, gives keys 0 and 1. The
                        // whole command becomes elapsed.
                        val seed = state.flags
                        seed[0] = (control and 0xFFL) xor 0x1111L
                        state.counters = IntArray(48) { it }
                        repeat(80) {
                            val left = RomPatchCodec.recoverValue(seed)
                            val right = RomPatchCodec.recoverValue(seed)
                            val counters = state.counters
                            val holder = counters[left]
                            counters[left] = counters[right]
                            counters[right] = holder
                        }
                        seed[0] = 1325060547L
                        repeat(((command ushr 24) and 0xFL).toInt()) {
                            seed[0] = RomPatchCodec.nextRandom(seed)
                        }
                        keys[2] = RomPatchCodec.nextRandom(seed)
                        keys[3] = RomPatchCodec.nextRandom(seed)
                        val rounds = control ushr 8
                        seed[0] = 0xF254L xor rounds
                        repeat(rounds.toInt()) {
                            seed[0] = RomPatchCodec.nextRandom(seed)
                        }
                        keys[0] = RomPatchCodec.nextRandom(seed)
                        keys[1] = RomPatchCodec.nextRandom(seed)
                        state.elapsed = command and 0xFFFFFFFFL
                        true
                    }
                    13 -> {
                        // Only address 32 is accepted for type 13; it becomes a two-byte if_nand
                        // against the fixed address 0x04000130 with control as the value.
                        if (address == 32L) {
                            state.addBlock("if_nand", 2, 0x04000130L, control, 1)
                            true
                        } else {
                            false
                        }
                    }
                    else -> {
                        val operation: Pair<String, Int>? = when (codeType) {
                            2 -> Pair("", 2)
                            3 -> Pair("assign", 1)
                            4 -> Pair("assign", 2)
                            6 -> Pair("and", 2)
                            7 -> Pair("", 2)
                            8 -> Pair("assign", 2)
                            10 -> Pair("", 2)
                            11 -> Pair("", 2)
                            12 -> Pair("", 2)
                            14 -> Pair("add", 2)
                            15 -> Pair("if_and", 2)
                            else -> null
                        }
                        if (operation != null) {
                            state.addBlock(operation.first, operation.second, address, control, 1)
                            // Type 4 leaves the new block pending, so the next line fills its
                            // count and steps.
                            if (codeType == 4) {
                                state.lastValue = blocks.lastIndex
                            }
                            true
                        } else {
                            false
                        }
                    }
                }
            }

            // 16-digit codes: the first one decides which format and cipher the list uses.
            val second = RomPatchCodec.parseHex(8, parts[1]) ?: return@parse false
            var command = first
            var control = second
            // Detection runs only while mode is 0. The pair is tried four ways: decrypted with the
            // first key and scored as plain, decrypted with the second key and scored as encoded,
            // raw and scored as plain, and raw and scored as encoded, giving modes 1, 3, 2 and 4.
            // The comparisons are strict, so a tie keeps the candidate tried earlier.
            if (state.mode == 0) {
                val firstGuess = RomPatchCodec.xteaDecrypt(command, control, RomPatchCodec.firstKey)
                var best = RomPatchCodec.plainCodeScore(firstGuess.first, firstGuess.second).coerceAtLeast(Int.MIN_VALUE)
                val secondGuess = RomPatchCodec.xteaDecrypt(command, control, RomPatchCodec.secondKey)
                val encodedScore = RomPatchCodec.encodedLength(secondGuess.first, secondGuess.second)
                var detected: Int
                if (encodedScore > best) {
                    best = encodedScore
                    detected = 3
                } else {
                    detected = 1
                }
                val plainScore = RomPatchCodec.plainCodeScore(command, control)
                if (plainScore > best) {
                    best = plainScore
                    detected = 2
                }
                if (RomPatchCodec.encodedLength(command, control) > best) {
                    detected = 4
                }
                state.switchMode(detected)
            }

            // Modes 1 and 2 share one code layout; mode 1 decrypts each pair with stackState
            // first, while mode 2 reads it raw.
            if (state.mode < 3) {
                if (state.mode != 1 && state.mode != 2) {
                    state.switchMode(1)
                }
                if (state.mode == 1) {
                    val decrypted = RomPatchCodec.xteaDecrypt(command, control, state.stackState)
                    command = decrypted.first
                    control = decrypted.second
                }
                val address4 = command and 0xFFFFFFFFL
                val value4 = control and 0xFFFFFFFFL
                val lastValue = state.lastValue
                // After a type 3 line, the following lines are address lists. Each supplies up to
                // two addresses that receive the type 3 value as four-byte writes, and depth
                // counts how many are still owed. For example, command 0x30000003 leaves depth 2,
                // which one more line uses up.
                if (lastValue != null) {
                    val target = blocks[lastValue]
                    if (state.depth > 0) {
                        state.addBlock("assign", 4, address4, target.value, 1)
                        state.depth -= 1
                    }
                    if (state.depth > 0) {
                        state.addBlock("assign", 4, value4, target.value, 1)
                        state.depth -= 1
                    }
                    if (state.depth == 0) state.lastValue = null
                    return@parse true
                }
                return@parse when ((address4 ushr 28).toInt()) {
                    0 -> {
                        state.addBlock("assign", 1, command and 0x0FFFFFFFL, value4, 1)
                        true
                    }
                    1 -> {
                        state.addBlock("assign", 2, command and 0x0FFFFFFFL, value4, 1)
                        true
                    }
                    2 -> {
                        state.addBlock("assign", 4, command and 0x0FFFFFFFL, value4, 1)
                        true
                    }
                    3 -> {
                        // The type 3 line itself already contributes one write, so depth is the
                        // count minus one.
                        state.depth = (command and 0xFFFFL).toInt() - 1
                        state.addBlock("assign", 4, value4, value4, 1)
                        state.lastValue = blocks.lastIndex
                        true
                    }
                    6 -> {
                        // The low 24 bits count halfwords, so 0x60000100 patches 0x08000200.
                        state.addBlock("rom_patch", 2, ((command and 0x00FFFFFFL) shl 1) or 0x08000000L, value4)
                        true
                    }
                    8 -> {
                        // Bits 20-23 pick the width, 1 for one byte and 2 for two, and are masked
                        // out of the address; each such write is preceded by an if_button block.
                        when (command and 0x00F00000L) {
                            0x00100000L -> {
                                state.addBlock("if_button", level = 1)
                                state.addBlock("assign", 1, command and 0x0F0FFFFFL, value4, 1)
                                true
                            }
                            0x00200000L -> {
                                state.addBlock("if_button", level = 1)
                                state.addBlock("assign", 2, command and 0x0F0FFFFFL, value4, 1)
                                true
                            }
                            else -> false
                        }
                    }
                    13 -> {
                        // This marker line adds no block. Its value reseeds stackState, which
                        // changes how every later pair in mode 1 is decrypted.
                        if (address4 == 0xDEADC0DEL) {
                            RomPatchCodec.mixBytes(state.stackState, value4, RomPatchCodec.firstSeedTable, RomPatchCodec.secondSeedTable)
                        } else {
                            state.addBlock("", 2, command and 0x0FFFFFFFL, value4, 1)
                        }
                        true
                    }
                    14 -> {
                        // Here the address comes from the second word, the value from the low 16
                        // bits of the first word, and the count from bits 16-23 of the first word.
                        state.addBlock("", 2, control and 0x0FFFFFFFL, command and 0xFFFFL, ((address4 ushr 16) and 0xFFL).toInt())
                        true
                    }
                    15 -> {
                        // As with type 1 twelve-digit codes, a second hook is rejected.
                        if (state.lastMark != null) {
                            false
                        } else {
                            val hookAddress = (command and 0x01FFFFFFL) or 0x08000000L
                            state.lastMark = hookAddress
                            state.addBlock("hook", start = hookAddress)
                            true
                        }
                    }
                    else -> false
                }
            }

            // Modes 3 and 4 share the other layout; mode 3 decrypts with stackState, while mode 4
            // reads raw.
            if (state.mode != 3 && state.mode != 4) {
                state.switchMode(3)
            }
            if (state.mode == 3) {
                val decrypted = RomPatchCodec.xteaDecrypt(command, control, state.stackState)
                command = decrypted.first
                control = decrypted.second
            }
            val address4 = command and 0xFFFFFFFFL
            val value4 = control and 0xFFFFFFFFL
            // inBlock is set by a rom_patch opener further down; the next line's first word
            // becomes that patch's value, and nothing else from the line is used.
            if (state.inBlock) {
                val block = blocks.lastOrNull()
                return@parse if (block != null && block.opcode == "rom_patch") {
                    block.value = address4
                    state.inBlock = false
                    true
                } else {
                    false
                }
            }
            val lastValue = state.lastValue
            if (lastValue != null) {
                val target = blocks[lastValue]
                // The value is masked to the pending block's width. When the block was opened
                // after an if_button guard, the line ends there. Otherwise the second word
                // supplies the address step from its top byte, the count from the next byte and
                // the value step from its low 16 bits times the width, so 0x02030004 on a two-byte
                // block gives address step 2, count 3 and value step 8.
                target.value = address4 and RomPatchCodec.lengthMask(target.width)
                if (lastValue > 0 && blocks[lastValue - 1].opcode == "if_button") {
                    state.lastValue = null
                    return@parse true
                }
                target.addressStep = (value4 ushr 24).toInt()
                target.count = ((value4 ushr 16) and 0xFFL).toInt()
                target.valueStep = ((control and 0xFFFFL) * target.width).toInt()
                state.lastValue = null
                return@parse true
            }
            // A line with this value is accepted and adds nothing.
            if (value4 == 0x001DC0DEL) {
                return@parse true
            }
            if (address4 == 0L) {
                // With a zero first word, the control's top byte selects a special code. 0x10,
                // 0x12 and 0x14 open a button-guarded assign of width 1, 2 or 4 that waits for its
                // value line. 0x18 to 0x1E open a rom_patch. 0x40 closes the open conditional and
                // 0x60 sizes it. 0x80, 0x82 and 0x84 open an unguarded assign. Any other top byte
                // is accepted with no block.
                val kind = control and 0xFF000000L
                return@parse when (kind) {
                    0x08000000L -> false
                    0x10000000L, 0x12000000L, 0x14000000L -> {
                        val width = if (kind == 0x10000000L) 1 else if (kind == 0x12000000L) 2 else 4
                        state.addBlock("if_button", level = 1)
                        state.addBlock("assign", width, RomPatchCodec.extractOffset(value4), level = 1)
                        state.lastValue = blocks.lastIndex
                        true
                    }
                    0x18000000L, 0x1A000000L, 0x1C000000L, 0x1E000000L -> {
                        state.addBlock("rom_patch", 2, ((control and 0x00FFFFFFL) shl 1) or 0x08000000L)
                        state.inBlock = true
                        true
                    }
                    0x40000000L -> {
                        if (state.pendingBlock == null) {
                            false
                        } else {
                            state.closeBlock()
                            true
                        }
                    }
                    0x60000000L -> {
                        val pending = state.pendingBlock
                        if (pending == null) {
                            false
                        } else {
                            // The open conditional's count becomes the number of blocks added
                            // after it so far.
                            blocks[pending].count = blocks.size - pending - 1
                            true
                        }
                    }
                    else -> {
                        if (kind == 0x80000000L || kind == 0x82000000L || kind == 0x84000000L) {
                            val width = if (kind == 0x80000000L) 1 else if (kind == 0x82000000L) 2 else 4
                            state.addBlock("assign", width, RomPatchCodec.extractOffset(value4))
                            state.lastValue = blocks.lastIndex
                        }
                        true
                    }
                }
            }
            if (address4 == 0xDEADC0DEL) {
                // Works like the marker in the other layout but mixes in the third and fourth
                // tables.
                RomPatchCodec.mixBytes(state.stackState, value4, RomPatchCodec.thirdSeedTable, RomPatchCodec.fourthSeedTable)
                return@parse true
            }
            val top = address4 ushr 24
            if (top == 0xC4L) {
                if (state.lastMark != null) return@parse false
                // Bit 0 is cleared here, unlike the other hook forms, so this hook address is
                // always even.
                val hookAddress = (command and 0x01FFFFFEL) or 0x08000000L
                state.lastMark = hookAddress
                state.addBlock("hook", start = hookAddress)
                return@parse true
            }
            // Non-zero bits 27-29 mark a conditional. Bits 30-31 set its reach: 0 covers one
            // following block, 0x40 covers two, 0x80 opens a block that a later 0x40 special code
            // closes (closing any block already open), and 0xC0 is rejected. The width comes from
            // bits 25-26 as 1, 2, 4 or 8, and 8 turns the block into never with width 0.
            val condition = command and 0x38000000L
            if (condition != 0L) {
                val kind = command and 0xC0000000L
                if (kind == 0xC0000000L) return@parse false
                val width = 1 shl ((command and 0x06000000L) ushr 25).toInt()
                val block = state.addBlock("", start = RomPatchCodec.extractOffset(address4))
                when (kind) {
                    0L -> block.count = 1
                    0x40000000L -> block.count = 2
                    0x80000000L -> {
                        block.count = 0
                        if (state.pendingBlock != null) state.closeBlock()
                        state.pendingBlock = blocks.lastIndex
                    }
                }
                block.opcode =
                    when (condition) {
                        0x00000000L -> "if_land"
                        0x08000000L -> ""
                        0x10000000L -> ""
                        0x18000000L -> ""
                        0x20000000L -> ""
                        0x28000000L -> ""
                        0x30000000L -> ""
                        else -> "if_and"
                    }
                if (width > 4) {
                    block.width = 0
                    block.opcode = "never"
                    block.value = 0L
                } else {
                    block.width = width
                    block.value = value4 and RomPatchCodec.lengthMask(width)
                }
                if (condition == 0L) {
                    block.value = 0L
                }
                return@parse true
            }

            // Plain writes take their width from bits 25-26, and width 8 is rejected. With bits
            // 30-31 clear, one- and two-byte writes repeat, with the bytes above the value giving
            // the extra count: a one-byte write with value 0x00000305 writes 0x05 four times with
            // step 1.
            var width = 1 shl ((command and 0x06000000L) ushr 25).toInt()
            if (width != 1 && width != 2 && width != 4) return@parse false
            val kind = command and 0xC0000000L
            var target = RomPatchCodec.extractOffset(address4)
            val step: Int
            val op: String
            val count: Int
            if (kind != 0L) {
                if (kind == 0x40000000L) {
                    op = "assign_indirect"
                    // For assign_indirect, the step is the width times the bytes above the value,
                    // and zero for four-byte writes.
                    step = if (width < 4) (width * (value4 ushr width * 8)).toInt() else 0
                } else if (kind != 0x80000000L) {
                    // This kind targets 0x04000000 plus the low 24 bits, with the width taken from
                    // bit 24 of the first word.
                    width = ((top and 1L) + 1L).toInt()
                    target = 0x04000000L or (command and 0x00FFFFFFL)
                    step = 0
                    op = "assign"
                } else {
                    op = "add"
                    step = 0
                }
                count = 1
            } else if (width < 4) {
                step = width
                op = "assign"
                count = ((value4 ushr width * 8) + 1L).toInt()
            } else {
                step = width
                op = "assign"
                count = 1
            }
            if ((command and 0x01000000L) != 0L && (command and 0xFE000000L) != 0xC6000000L) {
                return@parse false
            }
            state.addBlock(op, width, target, value4 and RomPatchCodec.lengthMask(width), count, step)
            true
        }
        if (!handled) {
            state.flagA = true
        }
    }
    // Any continuation still open when the list ends, whether a value line, a patch value, owed
    // addresses or an unclosed conditional, sets flagB.
    if (state.lastValue != null || state.inBlock || state.depth != 0 || state.pendingBlock != null) {
        state.flagB = true
    }
    return RomPatchCodec.buildPatch(blocks, state.flagA, state.flagB)
}

/**
 * Unpacks a flat array of at least 12 ints into a RewindHud; a null or shorter array gives
 * RewindHud.DEFAULT, and extra elements are ignored. Elements 3 to 5 are stored as thousandths, so
 * 1500 becomes 1.5f, and elements 6 and 7 are true when non-zero.
 */
fun fromIntArray(values: IntArray?): RewindHud =
    if (values != null && values.size >= 12) {
        RewindHud(
            values[0],
            values[1],
            values[2],
            values[3] / 1000f,
            values[4] / 1000f,
            values[5] / 1000f,
            values[6] != 0,
            values[7] != 0,
            values[8],
            values[9],
            values[10],
            values[11],
        )
    } else RewindHud.DEFAULT

/**
 * distinct keeps first occurrences, and findAliases returns rows ordered by game_id, so the ids
 * come back in ascending order.
 */
fun findGameIds(catalog: GameCatalog, text: String): List<Long> = findAliases(catalog, text).map(AliasHit::gameId).distinct()

/**
 * Strips an archive extension, normalises the name and returns only exact-match aliases. A name
 * that normalises to nothing returns an empty list without querying the database.
 */
fun findAliases(catalog: GameCatalog, text: String): List<AliasHit> {
    val stripped = ArchiveSupport.stripArchiveExtension(text)
    val key = TitleNormalizer.normalize(stripped)
    if (key.isEmpty()) return emptyList()
    val hits = catalog.database.query(
        "SELECT game_id, exact_match, preferred FROM alias\nWHERE normalized_key = ? ORDER BY game_id",
        listOf(key),
    ).map {
        AliasHit(asLong(it[0]), asLong(it[1]) != 0L, asLong(it[2]) != 0L)
    }
    // Non-exact rows are dropped after the query, so the preferred flag only matters among exact
    // matches.
    return hits.filter { it.exactMatch }
}

/**
 * Chooses the gamepad layout file for a device. Each of the three known devices matches either a
 * display name or a short id. The first falls back to its blue layout for an unknown colour, while
 * the other two fall back to a device-wide file or the plain layout file. Any other device gets
 * the generic layout.
 */
fun layoutFileName(model: String, variant: String): String = when {
    model == "Pocket Block" || model == "pocket_block" ->
        "layout_pocket_block_" +
            (if (variant in listOf("blue", "gray", "white")) variant else "blue") + ".txt"
    model == "AYANEO Pocket MICRO 2" || model == "micro2" -> when (variant) {
        "white", "" -> "layout_micro2_$variant.txt"
        else -> "layout_micro2.txt"
    }
    model == "GT78-VN" || model == "pocket_advance" -> when (variant) {
        "clear_black", "navy", "pink", "coral" ->
            "layout_pocket_advance_$variant.txt"
        else -> "layout.txt"
    }
    else -> "layout_generic.txt"
}

/**
 * Decides whether a description can launch and, if not, why. The version is checked first. Only a
 * description with no system files, no discs and no slots reaches the per-platform choice: gb is
 * reported as internal, gba passes only for the one accepted core key and otherwise gets
 * core_not_candidate, ps1, ps2 and sfc are not_in_scope, and anything else is unknown_platform. A
 * description with any of those lists is not_in_scope whatever its platform.
 */
fun classifyDescription(description: LaunchDescription): LaunchGate {
    val platform = description.platform
    if (description.version != 1) {
        return LaunchGate("", platform, description, "description_version")
    }
    val coreKey = description.coreKey
    if (description.systemFiles.isEmpty() && description.orderedDiscs.isEmpty() && description.slots.isEmpty()) {
        return when (platform) {
            "gb" -> LaunchGate(coreKey, "", description, "internal_platform")
            "gba" ->
                if (coreKey == "") LaunchGate(coreKey, "", description, "")
                else LaunchGate(coreKey, "", description, "core_not_candidate")
            "ps1", "ps2", "sfc" -> LaunchGate(coreKey, platform, description, "not_in_scope")
            else -> LaunchGate(coreKey, platform, description, "unknown_platform")
        }
    }
    return LaunchGate(coreKey, platform, description, "not_in_scope")
}

/**
 * Reads the holder on every call, so callers see whatever catalog the holder has at that moment.
 */
fun getSettings(): PlatformCatalog =
    PlatformCatalog.catalogHolder.value

/**
 * Groups entries by their group title in the preferred language, falling back to the other
 * language when it is blank, and keeps the first-seen order of groups and entries. Each leaf shows
 * the preferred name with the same fallback and keeps nameOrig as its original name. Its last flag
 * says whether that original differs from what is shown: true when the Chinese name is displayed
 * and nameOrig is non-blank and different.
 */
fun groupByName(list: List<CheatEntry>, chinese: Boolean): List<CheatGroupNode> =
    list.groupBy { entry ->
        val fixedZh = entry.groupZh
        val fixedEn = entry.groupEn
        val preferred = if (chinese) fixedZh else fixedEn
        val fallback = if (chinese) fixedEn else fixedZh
        preferred.ifBlank { fallback }
    }.map { (title, entries) ->
        CheatGroupNode(title, ArrayList(entries.map { entry ->
            val fixedZh = entry.nameZh
            val fixedEn = entry.nameOrig
            val preferred = if (chinese) fixedZh else fixedEn
            val fallback = if (chinese) fixedEn else fixedZh
            val display = preferred.ifBlank { fallback }
            CheatLeaf(entry.key, display, entry.enabled, fixedEn, fixedEn.isNotBlank() && fixedEn != display)
        }))
    }

/**
 * Accepts ASCII digits and letters only, so full-width digits are not hex even though Char.isDigit
 * accepts them.
 */
fun isHexDigit(char: Char): Boolean =
    char in '0'..'9' || char in 'A'..'F' || char in 'a'..'f'

fun boolToString(value: Boolean): String =
    when (value) { true -> "true"; false -> "false" }

/**
 * Parses an HTTP status line such as HTTP/1.1 200 OK into protocol, code and reason. The code must
 * be exactly three characters that parse as an Int, and anything after it must start with a space.
 * For example, HTTP/1.1 404 gives an empty reason, while HTTP/1.1 404Not is rejected. Every
 * failure throws ProtocolException carrying the whole line.
 */
@Throws(ProtocolException::class)
fun parse(statusLine: String): StatusLine {
    val version: Protocol
    val codeStart: Int
    when {
        statusLine.startsWith("HTTP/1.") -> {
            // Character 8 must be the space after the version, so HTTP/1.1 with nothing after it
            // is rejected.
            if (statusLine.length < 9 || statusLine[8] != ' ') {
                throw ProtocolException("Unexpected status line: $statusLine")
            }
            // Only minor versions 0 and 1 are accepted, so HTTP/1.2 is rejected.
            val httpMinorVersion = statusLine[7] - '0'
            codeStart = 9
            version = when (httpMinorVersion) {
                0 -> Protocol.HTTP_1_0
                1 -> Protocol.HTTP_1_1
                else -> throw ProtocolException("Unexpected status line: $statusLine")
            }
        }

        statusLine.startsWith("") -> {
            version = Protocol.HTTP_1_0
            codeStart = 4
        }

        else -> throw ProtocolException("Unexpected status line: $statusLine")
    }

    if (statusLine.length < codeStart + 3) {
        throw ProtocolException("Unexpected status line: $statusLine")
    }

    val code = try {
        statusLine.substring(codeStart, codeStart + 3).toInt()
    } catch (_: NumberFormatException) {
        throw ProtocolException("Unexpected status line: $statusLine")
    }

    val message = if (statusLine.length > codeStart + 3) {
        if (statusLine[codeStart + 3] != ' ') {
            throw ProtocolException("Unexpected status line: $statusLine")
        }
        statusLine.substring(codeStart + 4) // remove the leading whitespace
    } else {
        "" // no reason phrase
    }

    return StatusLine(version, code, message)
}

/**
 * Builds a JSON array of strings, [] for an empty list, with each item escaped by quoteJson.
 */
fun joinQuoted(list: List<String>): String =
    buildString {
        append('[')
        for ((index, item) in list.withIndex()) {
            if (index > 0) append(',')
            append(quoteJson(item))
        }
        append(']')
    }

/**
 * Loads the heavy menu font on first use and reuses it afterwards. loadFont returns
 * Typeface.DEFAULT on failure, and that result is cached too, so a failed load is not retried.
 */
fun getMenuFont(activity: EmuActivity): Typeface {
    var value = menuFont
    if (value == null) {
        value = loadFont(activity, "menu-fonts/NotoSansSC-900.ttf", 900)
        menuFont = value
    }
    return value
}

/**
 * Wraps one asset font of the given weight in a family with the system sans-serif fallback, so
 * glyphs missing from the asset still render. Any exception, such as a missing asset, yields
 * Typeface.DEFAULT instead of propagating.
 */
fun loadFont(activity: EmuActivity, path: String, weight: Int): Typeface = try {
    val font = Font.Builder(activity.assets, path).setWeight(weight).build()
    Typeface.CustomFallbackBuilder(FontFamily.Builder(font).build())
        .setStyle(FontStyle(weight, FontStyle.FONT_SLANT_UPRIGHT))
        .setSystemFallback("sans-serif")
        .build()
} catch (_: Exception) {
    Typeface.DEFAULT
}

/**
 * For example, 0200 0000: 12 is a code line, while hello, world is not, because its first field is
 * not hex.
 */
fun isCodeLine(line: String): Boolean {
    val normalized = normalizeSeparators(line)
    // A code line has a comma or colon separator and a hex first field of at most 8 digits.
    if (',' !in normalized && ':' !in normalized) {
        return false
    }

    val dest = splitCodes(normalized).firstOrNull().orEmpty().stripWhitespace()
    return dest.isNotEmpty() && dest.all(::isHexDigit) && dest.length <= 8
}

/**
 * For example, 1234 5678 qualifies with exactly eight digits, while 1234567 and 1234-5678 do not.
 */
fun isHexLine(line: String): Boolean {
    val trimmed = line.trim()
    // Only hex digits and whitespace, with at least 8 hex digits.
    return trimmed.isNotEmpty() && trimmed.all { isHexDigit(it) || it.isWhitespace() } && trimmed.count { isHexDigit(it) } >= 8
}

/**
 * Canonicalises a host for comparison. Text with a colon is parsed as IPv6, bracketed or not, and
 * written back in its shortest form, or null if it does not parse. Other text goes through IDN to
 * ASCII and lower case, and becomes null when it is empty, contains control or non-ASCII
 * characters, or contains a listed character.
 */
fun String.toCanonicalHost(): String? {
    if (contains(":")) {
        val inetAddress = if (startsWith("[") && endsWith("]")) {
            decodeIpv6(this, 1, length - 1)
        } else {
            decodeIpv6(this, 0, length)
        } ?: return null

        val address = inetAddress.address

        // A sixteen-byte result is formatted here. For example, [0:0:0:0:0:0:0:1] becomes ::1, and
        // 2001:0:0:1:0:0:1:1 becomes 2001::1:0:0:1:1, because the first of two equal zero runs is
        // the one compressed.
        if (address.size == 16) {
            // Go through the address looking for the longest run of 0s. Each group is 2-bytes.
            // A run must be longer than 1 group (we don't compress a single group).
            var longestRuns = 0
            var longestRunOffset = -1
            var runOffset = 0
            while (runOffset < address.size) {
                var runLength = 0
                // The j += 2 is there because we are reading 2 bytes at a time.
                var j = runOffset
                while (j < 16) {
                    // Break out of this loop as soon as we find a non 0 group.
                    if (address[j] != 0.toByte() || address[j + 1] != 0.toByte()) break
                    runLength += 2
                    j += 2
                }
                // Keep track of the offset of the longest run.
                if (runLength > longestRuns && runLength >= 4) {
                    longestRuns = runLength
                    longestRunOffset = runOffset
                }
                // Set to the index after the run of 0s, this is 2 bytes past the last 0.
                runOffset = runOffset + runLength + 2
            }

            var i = 0
            val result = Buffer()
            while (i < address.size) {
                // If we are on the index to compress, then append a ':' and jump to its end.
                if (i == longestRunOffset) {
                    result.writeByte(':'.code)
                    // A run of 0s at the end of the address needs one more ':'.
                    i += longestRuns
                    if (i == 16) result.writeByte(':'.code)
                    continue
                }

                // Append the separator ':'.
                if (i > 0) result.writeByte(':'.code)

                // Write two bytes of the IP address.
                val group = ((address[i].toInt() and 0xff) shl 8) or (address[i + 1].toInt() and 0xff)
                result.writeHexadecimalUnsignedLong(group.toLong())

                i += 2
            }
            return result.readUtf8()
        } else if (address.size == 4) {
            return inetAddress.hostAddress
        } else {
            throw AssertionError(
                "Invalid IPv6 address: '$this'")
        }
    } else {
        try {
            // IDN.toASCII converts non-ASCII labels to ACE form and throws
            // IllegalArgumentException for labels it cannot convert, which ends as null here.
            val result = IDN.toASCII(this)
            val lc = result.lowercase(Locale.US)
            if (lc.isEmpty()) return null
            if (lc.any { it <= '\u001f' || it >= '\u007f' || "".indexOf(it) != -1 }) {
                return null
            }
            return lc
        } catch (_: IllegalArgumentException) {
            return null
        }
    }
}

/**
 * Resolves each seen archive entry name to a game. One matching game gives a certain hit. Several
 * give an uncertain hit only when exactly one of them is marked preferred, and the others are
 * listed as alternatives. No match, or a tie with no single preferred game, adds nothing. Each hit
 * carries the index of its name in seenNames so callers can map it back.
 */
fun buildTargets(evidence: RomEvidence, catalog: GameCatalog): ArrayList<NameHit> {
    val result = mutableListOf<NameHit>()
    for ((i, seen) in evidence.seenNames.withIndex()) {
        val aliases = findAliases(catalog, seen.entryName)
        val gameIds = aliases.map { it.gameId }.distinct()
        when {
            gameIds.size == 1 ->
                result.add(NameHit(i, seen.seenAtMillis, gameIds[0], true, emptyList<Long>()))
            gameIds.size > 1 -> {
                val preferred = aliases
                    .filter { it.preferred }.map { it.gameId }.distinct()
                if (preferred.size == 1) {
                    result.add(
                        NameHit(
                            i,
                            seen.seenAtMillis,
                            preferred[0],
                            false,
                            gameIds.filter { it != preferred[0] },
                        ))
                }
            }
        }
    }
    return ArrayList(result)
}

/**
 * Maps full-width equals, comma, semicolon and colon to ASCII, so text typed with a CJK input
 * method splits the same way.
 */
fun normalizeSeparators(text: String): String =
        text.replace('\uFF1D', '=').replace('\uFF0C', ',').replace('\uFF1B', ';').replace('\uFF1A', ':')

/**
 * Reads a layout file. image= and label= lines set those two values, with later lines overriding
 * earlier ones, and a non-integer label leaves the previous value. Other lines describe keys: at
 * least eight fields, an integer code, a name and six integers. Extra fields are ignored, and a
 * line with a non-integer among those six is skipped silently, as are blank lines and lines
 * starting with #.
 */
fun parseLayout(text: String): GamepadLayout {
    var image = "gamepad.png"
    var label = 16
    val keys = mutableListOf<GamepadKey>()
    for (raw in text.split('\n')) {
        val line = raw.trim()
        if (line.isEmpty() || line.startsWith("#")) continue
        if (line.startsWith("image=")) { image = line.substringAfter('=').trim(); continue }
        if (line.startsWith("label=")) {
            line.substringAfter('=').trim().toIntOrNull()?.let { label = it }; continue
        }
        val f = line.split(Regex(""))
        if (f.size >= 8) {
            val code = f[0].toIntOrNull() ?: continue
            val n = f.drop(2).take(6).map { it.toIntOrNull() }
            if (n.any { it == null }) continue
            keys.add(GamepadKey(
                code, f[1], n[0]!!, n[1]!!, n[2]!!, n[3]!!, n[4]!!, n[5]!!))
        }
    }
    return GamepadLayout(image, label, keys)
}

/**
 * Reads the tab-separated cheat table. Leading blank lines are skipped, and text that is all blank
 * gives an empty list. The first other line must be the header, or the result is null. Each later
 * non-blank line must have nine columns: key, enabled, two group titles, two names, two borrowed
 * titles and codes. Any malformed line makes the whole result null, not a partial list.
 */
fun parseTable(text: String): List<CheatEntry>? {
    val lines = text.split('\n')
    var i = 0
    while (i < lines.size && lines[i].trimEnd('\r').isEmpty()) i++
    if (i >= lines.size) return emptyList()
    if (lines[i].trimEnd('\r') != "") return null
    i++
    val entries = mutableListOf<CheatEntry>()
    while (i < lines.size) {
        val line = lines[i].trimEnd('\r')
        i++
        if (line.isEmpty()) continue
        // With limit 9, a tenth tab stays inside the codes column instead of adding a column,
        // while fewer than nine columns fail.
        val cols = line.split('\t', limit = 9)
        if (cols.size != 9) return null
        val unescaped = ArrayList<String>(9)
        for (column in cols) {
            val builder = StringBuilder()
            var index = 0
            var result: String? = null
            while (true) {
                if (index >= column.length) {
                    result = builder.toString()
                    break
                }
                // Only a backslash, n or t may follow a backslash. Any other character, or a
                // backslash at the end of a column, leaves result null and fails the whole table.
                if (column[index] != '\\') {
                    builder.append(column[index]); index += 1; continue
                }
                // Only \\, \n and \t are valid escapes.
                when (column.getOrNull(index + 1)) {
                    '\\' -> builder.append('\\')
                    'n' -> builder.append('\n')
                    't' -> builder.append('\t')
                    else -> break
                }
                index += 2
            }
            unescaped.add(result ?: return null)
        }
        // enabled must be exactly 1 or 0, and the key must be non-empty; codes are split on spaces
        // with empty pieces dropped.
        val enabled = when (unescaped[1]) { "1" -> true; "0" -> false; else -> return null }
        if (unescaped[0].isEmpty()) return null
        entries.add(CheatEntry(
            key = unescaped[0], enabled = enabled,
            groupZh = unescaped[2], groupEn = unescaped[3],
            nameZh = unescaped[4], nameOrig = unescaped[5],
            borrowedZh = unescaped[6], borrowedEn = unescaped[7],
            codes = unescaped[8].split(' ').filter { it.isNotEmpty() },
        ))
    }
    return entries
}

/**
 * CRLF, CR and the plus sign all count as line breaks, so A+B followed by C on the next line gives
 * A, B and C; lines are trimmed and blank ones dropped.
 */
fun splitLines(text: String): ArrayList<String> =
    text.replace("\r\n", "\n").replace('\r', '\n').replace('+', '\n')
        .split('\n').map(String::trim).filter { it.isNotEmpty() }.toCollection(ArrayList())

/**
 * Builds the JSON exit report for a finished session from the settlement result. A missing result
 * gives ok false with empty fields. Known end methods map to outcomes, three of them to crash. A
 * deferred settlement keeps its detail and is never ok. Otherwise the detail is kept only for a
 * load failure, and ok is true whenever an end method is present, even one that maps to no
 * outcome.
 */
@JvmStatic
fun buildReport(text: String, fresh: Boolean, result: SettleResult): String {
    val exitOutcome: GameExit = run {
        if (!result.found) return@run GameExit("", "", "", ok = false)
        val method = result.endMethod ?: ""
        val outcome = when (method) {
            "用户退出" -> "user_exit"
            "内核崩溃" -> "crash"
            "补记" -> "crash"
            "加载失败" -> "load_failed"
            "无数据的取消" -> "crash"
            else -> ""
        }
        // This check comes before the outcome branch, so a deferred settlement is reported as not
        // ok whatever its end method.
        val deferredExitDetail = result.exitDetail
        if (deferredExitDetail == "settlement_deferred") {
            GameExit(
                outcome = outcome,
                endMethod = method,
                exitDetail = deferredExitDetail,
                ok = false,
            )
        } else {
            // Only a load failure keeps its exit detail.
            val loadFailureDetail =
                if (outcome == "load_failed" && deferredExitDetail != null) deferredExitDetail else ""
            GameExit(outcome, method, loadFailureDetail, ok = method.isNotEmpty())
        }
    }
    // Fields are written in a fixed order, and each string goes through quoteJson or
    // appendJsonField for escaping.
    return buildString {
        append("")
        append(boolToString(exitOutcome.ok))
        append("")
        append(quoteJson(text))
        append(",\"fresh\":")
        append(boolToString(fresh))
        append(",\"outcome\":")
        appendJsonField(exitOutcome.outcome, ",\"end_method\":", this)
        appendJsonField(exitOutcome.endMethod, ",\"exit_detail\":", this)
        append(quoteJson(exitOutcome.exitDetail))
        append('}')
    }
}
}
