/*
 * Collects top-level helpers for video packs, save sync and session notes: parsing a JSON
 * video-pack manifest, checking binary session headers with CRC32, merging sync retention
 * histories into a list of removable copies, and computing SHA-256 digests. The sync path starts
 * at mergePlanEntries, which calls resolveUnit once in each direction for every changed retention
 * key and merges the resulting histories; conflicts are keyed by computeDigest. Parsers reject
 * input through the private fail(), which throws via FileNames.throwCorrupt(). The PackUtils2
 * companion forwards to these functions as @JvmStatic members.
 */
package app.library

import android.app.Activity
import android.net.Uri
import android.os.Build
import android.util.Log
import app.capture.Loss
import app.library.SyncHistoryChoice as SyncConflictChoice
import app.library.SyncUnit2
import app.library.SyncUnit2 as SyncUnit
import com.rallezo.app.R
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.CRC32
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Only the text after the last dot is compared, lowercased with Locale.ROOT so the result does not
 * depend on the device locale; for example "Clip.ZIP" yields "zip".
 */
fun isZipExtension(fileName: String): Boolean =
    fileName.substringAfterLast('.', "").lowercase(Locale.ROOT) in setOf("zip", "")

/**
 * The elapsed System.nanoTime difference is added in a finally block, so time spent before an
 * exception in block is still counted.
 */
fun measureTime(stats: SyncStats, block: () -> Unit) {
    val start = System.nanoTime()
    try {
        block()
    } finally {
        stats.writeMs += (System.nanoTime() - start)
    }
}

/**
 * use closes the stream even when hashing throws.
 */
fun sha256OfFile(file: File): String = file.inputStream().use { sha256Of(it) }

/**
 * Reads in 1 MiB chunks until the end of the stream. The result is lowercase hex with two
 * characters per byte, 64 characters in all.
 */
fun sha256Of(input: InputStream): String {
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(1024 * 1024)
    while (true) {
        val count = input.read(buffer)
        // read returns a negative count only at the end of the stream; a zero count just loops
        // again.
        if (count < 0) break
        digest.update(buffer, 0, count)
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}

/**
 * Reads three system properties through getprop, adds Build.MODEL, and returns an empty string
 * when any value is in a known model set, otherwise null.
 */
fun detectDeviceModel(): String? {
    val modelProperties = listOf(
        "ro.fota.device",
        "ro.product.system_ext.name",
        "ro.product.name"
    )
    val styledTargets = setOf("", "KONKR Pocket Advance", "Pocket Advance")
    val altModelTargets = setOf("", "Pocket_MicroII", "AYANEO_Pocket_MicroII")
    val blockTargets = setOf("Bitwave_DMG", "AYANEO_Pocket_Block", "Pocket_Block")
    val blockAltTargets = setOf("Bitwave DMG", "Bitwave_DMG", "AYANEO Pocket Block", "Pocket Block", "Pocket_Block")

    // Collect all property values in one pass
    val values = buildMap<String, String> {
        for (prop in modelProperties) {
            // Any failure to start getprop or read its output is stored as an empty value, so one
            // failing property does not stop the scan.
            val value = try {
                val process = ProcessBuilder("/system/bin/getprop", prop).start()
                try {
                    process.inputStream.bufferedReader().use { it.readText().trim() }
                } finally {
                    // destroy runs in finally, so the child process is released even when reading
                    // fails.
                    process.destroy()
                }
            } catch (e: Exception) {
                ""
            }
            put(prop, value)
        }
        // Build.MODEL is stored under a property-style key so the matching loop treats it like the
        // getprop values.
        put("ro.product.model", Build.MODEL ?: "")
    }

    if (values["ro.fota.device"]?.trim() == "KONKR Pocket Advance") return ""

    // Match the remaining properties against the known model names
    for (prop in listOf("ro.product.system_ext.name", "ro.product.name", "ro.product.model")) {
        // Only ro.product.name is checked against blockTargets; the other two properties use
        // blockAltTargets.
        val blockSet = if (prop == "ro.product.name") blockTargets else blockAltTargets
        // ro.product.model gets its own list of names in place of altModelTargets.
        val microSet = if (prop == "ro.product.model") {
            setOf("", "AYANEO Pocket Micro II", "Pocket Micro II", "AYANEO Pocket MICRO 2")
        } else {
            altModelTargets
        }
        val value = values[prop]?.trim()
        if (value in styledTargets || value in blockSet || value in microSet) return ""
    }
    // null means no property matched any set.
    return null
}

/**
 * Expects a 40-byte little-endian header: 4-byte prefix, 16-bit version that must be 1, 16 unused
 * bits, 64-bit stateSize, 64-bit captureTick, 32-bit tickRate, 32-bit metadataLength, 32-bit
 * payload CRC, then a CRC32 at offset 36 over bytes 0..35. A body of tickRate + metadataLength
 * bytes follows; any mismatch returns null.
 */
fun parseHeader(packet: ByteArray): SessionNoteData? {
    if (packet.size < 40) return null
    val crc = CRC32().apply { update(packet, 0, 36) }
    // Masked to an unsigned value so it compares with CRC32.value, which lies in 0..2^32-1.
    val headerCrc = ByteBuffer.wrap(packet, 36, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xffffffffL
    if (crc.value != headerCrc) return null
    val buffer = ByteBuffer.wrap(packet, 0, 40).order(ByteOrder.LITTLE_ENDIAN)
    val prefix = ByteArray(4)
    buffer.get(prefix)
    if (!prefix.contentEquals("".toByteArray(StandardCharsets.US_ASCII))) return null
    if (buffer.short.toInt() and 0xffff != 1) return null
    // Skips the two bytes after the version.
    buffer.short
    val stateSize = buffer.long
    val captureTick = buffer.long
    val tickRate = buffer.int
    val metadataLength = buffer.int
    val payloadCrc = buffer.int.toLong() and 0xffffffffL
    // Bounds the two lengths before they are used to size reads: tickRate at most 4096 and
    // metadataLength at most 1 MiB.
    if (tickRate < 0 || metadataLength < 0 || captureTick < 0 || tickRate > 4096 || metadataLength > 1048576) return null
    // The body must fill the packet exactly; for example tickRate 10 and metadataLength 20 require
    // a 70-byte packet.
    if (40 + tickRate + metadataLength != packet.size) return null
    val state = packet.copyOfRange(40, packet.size)
    // An empty body leaves the CRC at 0, which then has to match payloadCrc.
    val stateCrc = CRC32().apply { if (state.isNotEmpty()) update(state, 0, state.size) }
    if (stateCrc.value != payloadCrc) return null
    // The first tickRate body bytes are decoded as the metadata string; an empty result rejects
    // the packet, so tickRate 0 always fails.
    val metadata = String(state, 0, tickRate, Charsets.UTF_8)
    if (metadata.isEmpty()) return null
    // The remaining metadataLength bytes go to parseRecords, whose null also rejects the packet.
    val records = parseRecords(String(state, tickRate, metadataLength, Charsets.UTF_8)) ?: return null
    return SessionNoteData(metadata, captureTick, stateSize, records)
}

/**
 * The entry's "path" must equal the expected path exactly; a non-string value never compares equal
 * and also fails. bytes must be positive and sha256 must match SHA256_PATTERN.
 */
fun parseFileEntry(path: String, obj: JSONObject): VideoFile {
    if (obj.get("path") != path) fail()
    val sha = getStringField("sha256", obj)
    if (!VideoManifest.SHA256_PATTERN.matches(sha)) fail()
    return VideoFile(path, getPositiveLong("bytes", obj), sha)
}

/**
 * Lists the winner's retained copies whose hashes nothing protects any longer, for every retention
 * key present on both sides and marked changed.
 */
fun mergePlanEntries(plan: SyncDiff, device: String): List<Loss> {
    val first = plan.first
    // Nothing is listed unless both sides support retention.
    if (!first.retentionSupported) return emptyList()
    val second = plan.second
    if (!second.retentionSupported) return emptyList()
    // The side whose deviceId equals device wins; any other device id makes the second side the
    // winner.
    val localDevice = first.deviceId; val winner = if (device == localDevice) first else second
    val loser = if (device == localDevice) second else first
    val changedKeys = SyncPlanner.collectChangedIds(plan)
    val losses = mutableListOf<Loss>()
    for ((retentionKey, winnerRetention) in winner.retentions) {
        // Keys held only by the winner are skipped.
        val loserRetention = loser.retentions[retentionKey] ?: continue
        // The part before the first ':', or the whole key when there is none.
        val basename = retentionKey.substringBefore(':')
        // Only keys listed as "history:<key>" in the changed ids are processed.
        val validGroup = "history:$retentionKey" in changedKeys
        if (!validGroup) continue
        val rewrittenHistory = winnerRetention.history.mergeWith(loserRetention.history)
        // First pass with the winner selected; its resolved current copies drive the legacy checks
        // below.
        val (updatedHistory, resolvedChoices) = rewrittenHistory.let {
            resolveUnit(
                retentionKey, it, plan, basename, changedKeys, winner, loser
            )
        }
        // Second pass with the roles swapped over the same merged history; only its history is
        // kept and merged in, its snapshot map is dropped.
        val rewrittenHistoryFinal = updatedHistory.mergeWith(
            resolveUnit(
                retentionKey, rewrittenHistory, plan, basename, changedKeys, loser, winner
            ).first
        )

        val conflictProtected = mutableListOf<String>()
        val replacedRetention = winnerRetention.current
        // getValue throws when a legacy slot has no entry in the winner's current copies or in
        // resolvedChoices.
        for ((slot, rewritten) in winnerRetention.legacy) {
            // The legacy copy is used only when the winner's current copy and the resolved copy
            // have the same hash; otherwise the current copy is checked in its place.
            val canRewriteLegacy = replacedRetention.getValue(slot).contentHash == resolvedChoices.getValue(slot).contentHash
            val copy = if (canRewriteLegacy) rewritten else replacedRetention.getValue(slot)
            // Slot purposes follow one rule; for example a unit named SLOT2 would give
            // "slot2-replaced".
            val purpose = when (slot) {
                SyncUnit.PROGRESS -> "progress-replaced"
                SyncUnit.QUICK -> "quick-replaced"
                else -> slot.name.replace("SLOT", "slot").lowercase(Locale.ROOT) + "-replaced"
            }
            // Entries from the winner's history before merging that hold this copy under the same
            // purpose.
            val active = winnerRetention.history.activeEntries().filter {
                it.group.purpose == purpose && it.contentHash == copy.contentHash
            }
            // The copy is already covered when history holds it and nothing newer was retired for it
            val coveredByHistory = canRewriteLegacy && active.isNotEmpty() &&
                active.none { it.sequence > (rewrittenHistoryFinal.retiredThrough[it.group] ?: 0L) } &&
                rewrittenHistoryFinal.activeEntries().none { it.group.purpose == purpose && it.contentHash == copy.contentHash }
            // A copy's hash is protected when history does not already cover it and no history
            // group for this basename, device and purpose is known.
            val legacyHash = copy.contentHash
            if (legacyHash != null && !coveredByHistory &&
                !rewrittenHistoryFinal.isKnown(SyncHistoryGroup(basename, device, purpose))
            ) {
                conflictProtected += legacyHash
            }
        }

        // Protected hashes are the union of active history entries, resolved current copies, the
        // winner's backups and the legacy hashes collected above.
        val protected = rewrittenHistoryFinal.activeEntries().map { it.contentHash }.toSet() +
            resolvedChoices.values.mapNotNull { it.contentHash } +
            winnerRetention.backups +
            conflictProtected
        // The text after a copy's last ':' (its whole name when there is none) is taken as its
        // hash; unprotected copies become losses.
        losses += winnerRetention.copies.filterNot { it.name.substringAfterLast(':', it.name) in protected }
    }
    // Duplicates by first name segment and last segment keep the first occurrence; the result is
    // sorted by name.
    return losses.distinctBy { it.name.substringBefore(':') to it.name.substringAfterLast(':', it.name) }.sortedBy { it.name }
}

/**
 * Applies this key's changed SAVE diffs in sessionId order to the selected side, recording
 * replaced copies and conflict sides in history. Returns the updated history and the resulting
 * current snapshot per unit.
 */
fun resolveUnit(
    key: String,
    winnerHistory: SyncHistory,
    plan: SyncDiff,
    basename: String,
    changedKeys: Set<String>,
    selected: SyncLanManifest,
    excluded: SyncLanManifest
): Pair<SyncHistory, MutableMap<SyncUnit, SyncRetentionCopy>> {
    // getValue throws when either side lacks the key; mergePlanEntries calls this only for keys
    // present on both sides.
    val selectedRetention = selected.retentions.getValue(key)
    val excludedRetention = excluded.retentions.getValue(key)
    // Working copies, so the selected manifest's maps are not changed.
    val currentState = selectedRetention.current.toMutableMap()
    val choices = selectedRetention.choices.toMutableMap()
    var updatedHistory = winnerHistory
    for (diff in plan.units.filter { it.kind == EntryKind.SAVE && it.sessionId.startsWith("save:$key:") && it.sessionId in changedKeys }.sortedBy { it.sessionId }) {
        // The last sessionId segment must name a unit exactly; valueOf throws otherwise.
        val unit = SyncUnit.valueOf(diff.sessionId.substringAfterLast(':'))
        val selectedSnapshot = currentState.getValue(unit)
        val source = when (diff.action) {
            ItemState.FIRST -> plan.first.deviceId
            ItemState.SECOND -> plan.second.deviceId
            // A conflict with no selected device skips the whole diff.
            ItemState.CONFLICT -> diff.selectedDevice ?: continue
            else -> selected.deviceId
        }
        // When the selected side is the source, both snapshots are the same object and the
        // replacement step below does nothing.
        val excludedSnapshot = if (source == selected.deviceId) selectedSnapshot else excludedRetention.current.getValue(unit)
        if (diff.action == ItemState.CONFLICT) {
            // A conflict needs values on both sides; a missing one throws NullPointerException.
            val digest = computeDigest(unit, diff.first!!.value!!, diff.second!!.value!!)
            // Both sides are recorded only the first time a digest appears and while it is
            // unresolved.
            if (digest !in updatedHistory.protectedEntries && digest !in updatedHistory.resolved) {
                // Protect the current copies of both sides under the conflict digest
                val sourceSet = listOf(
                    plan.first.retentions.getValue(key).current.getValue(unit),
                    plan.second.retentions.getValue(key).current.getValue(unit)
                )
                val sourceEntries = linkedSetOf<SyncHistoryEntry>()
                for (member in sourceSet) {
                    // Deleted copies have no hash and are not protected.
                    if (member.contentHash == null) continue
                    // A copy with a hash must name its source device, or checkNotNull throws
                    // IllegalStateException.
                    val memberSource = checkNotNull(member.source)
                    val sourcePurpose = when (unit) {
                        SyncUnit.PROGRESS -> "progress-replaced"
                        SyncUnit.QUICK -> "quick-replaced"
                        else -> unit.name.replace("SLOT", "slot").lowercase(Locale.ROOT) + "-replaced"
                    }
                    val group = SyncHistoryGroup(basename, memberSource, sourcePurpose)
                    val version = updatedHistory.nextVersionFor(group)
                    sourceEntries += SyncHistoryEntry(group, version, member.contentHash, member.writtenAt)
                    // Rewritten on each pass with the growing set, so the digest ends up mapped to
                    // the entries of both sides.
                    updatedHistory = updatedHistory.copy(
                        protectedEntries = updatedHistory.protectedEntries + (digest to sourceEntries.toSet())
                    )
                }
            }
            val choice = SyncConflictChoice(
                unit, SyncCodec.selectTargetRevision(plan, diff, selected.deviceId == plan.first.deviceId)
            )
            choices[digest] = choice
        }
        // Only a real content change is recorded; equal hashes leave history and state untouched.
        if (selectedSnapshot.contentHash != excludedSnapshot.contentHash) {
            val purpose = when (unit) {
                SyncUnit.PROGRESS -> "progress-replaced"
                SyncUnit.QUICK -> "quick-replaced"
                else -> unit.name.replace("SLOT", "slot").lowercase(Locale.ROOT) + "-replaced"
            }
            // Keep the replaced legacy copy in history unless it is already recorded.
            val legacy = selectedRetention.legacy[unit]
            if (legacy?.contentHash != null && !updatedHistory.isKnown(SyncHistoryGroup(basename, selected.deviceId, purpose)) && legacy.contentHash !in updatedHistory.activeEntries().filter { it.group.purpose == purpose }.map { it.contentHash }) updatedHistory = updatedHistory.mergeWith(SyncHistory(setOf(SyncHistoryEntry(SyncHistoryGroup(basename, selected.deviceId, purpose), updatedHistory.nextVersionFor(SyncHistoryGroup(basename, selected.deviceId, purpose)), legacy.contentHash, legacy.writtenAt))))
            if (selectedSnapshot.contentHash != null) {
                // The replaced copy is filed under the device that wrote it, or the selected
                // device when no source is recorded.
                val group = SyncHistoryGroup(basename, selectedSnapshot.source ?: selected.deviceId, purpose)
                updatedHistory = updatedHistory.mergeWith(
                    SyncHistory(setOf(SyncHistoryEntry(group, updatedHistory.nextVersionFor(group), selectedSnapshot.contentHash, selectedSnapshot.writtenAt)))
                )
            }
            // The slot now takes the source side's copy, so later diffs for the same unit compare
            // against it.
            currentState[unit] = excludedSnapshot
        }
        val target = SyncCodec.selectTargetRevision(plan, diff, selected.deviceId == plan.first.deviceId)
        // Choices for this unit whose value equals the target, or whose revision the target's
        // revision isBehind, count as settled.
        val obsolete = choices.filterValues { it.unit == unit && (target == it.value || target.revision.isBehind(it.value.revision)) }.keys
        for (digest in obsolete) {
            updatedHistory = updatedHistory.resolveConflict(digest)
            choices.remove(digest)
        }
    }
    return updatedHistory to currentState
}

/**
 * PROGRESS gives "progress", QUICK gives "slot:quick", and any other unit gives "slot:" plus its
 * name without the SLOT prefix, for example SLOT2 would give "slot:2".
 */
fun unitKey(unit: SyncUnit2) = if (unit == SyncUnit2.PROGRESS) "progress" else "slot:${if (unit == SyncUnit2.QUICK) "quick" else unit.name.removePrefix("SLOT")}"

/**
 * Rejects empty input and anything over 8 MiB before decoding.
 */
fun parsePack(raw: ByteArray): VideoManifest {
    if (raw.isEmpty() || raw.size > 8 * 1024 * 1024) fail()
    return try {
        // A strict decoder, so malformed UTF-8 throws and the catch below turns it into fail().
        val text = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(raw)).toString()
        val tokener = JSONTokener(text)
        val objectValue = tokener.nextValue() as? JSONObject ?: fail()
        if (tokener.nextClean() != '\u0000') fail()
        val info = objectValue.getJSONObject("pack_info")
        if (info.get("kind") != "video" || info.get("platform") != "") {
            throw StatusException(ErrorReason.NOT_VIDEO, null)
        }
        // Both schema versions must equal 1 exactly; any other version is reported as UNSUPPORTED
        // rather than corrupt.
        if (getLongField("schema_version", info) != 1L || getLongField("catalog_schema_version", info) != 1L) {
            throw StatusException(ErrorReason.UNSUPPORTED, null)
        }
        val data = getPositiveLong("data_version", info)
        val catalog = getPositiveLong("catalog_data_version", info)
        // built_on must be a string; its value is not kept.
        getStringField("built_on", info)
        val notice = parseFileEntry("", objectValue.getJSONObject("notice"))
        val seen = HashSet<Long>()
        val array = objectValue.getJSONArray("games")
        val games = (0..<array.length()).map { gameIndex ->
            val game = array.getJSONObject(gameIndex)
            val romId = getPositiveLong("game_id", game)
            // A repeated game_id makes seen.add return false and rejects the pack.
            if (!romId.let(seen::add)) fail()
            val defaultKey = getStringField("default_clip", game)
            val clipArray = game.getJSONArray("clips")
            val keys = HashSet<String>(); val regions = HashSet<String>()
            // Every game needs at least one clip.
            if (clipArray.length() == 0) fail()
            val clips = (0..<clipArray.length()).map { index ->
                val clip = clipArray.getJSONObject(index)
                val key = getStringField("key", clip)
                if (!VideoManifest.NAME_PATTERN.matches(key) || !keys.add(key)) fail()
                // region must be present; null is allowed for any number of clips, but a string
                // must be in REGIONS and occur once per game.
                val region = if (!clip.has("region")) fail() else if (clip.isNull("region")) null
                else getStringField("region", clip).also { if (it !in VideoManifest.REGIONS || !regions.add(it)) fail() }
                // Checks field types only; source_game_id must be one or more ASCII digits.
                if (clip.get("has_audio") !is Boolean || clip.get("source") != "screenscraper" ||
                    clip.get("source_game_id") !is String ||
                    !clip.getString("source_game_id").matches(Regex("[0-9]+")) || clip.get("provenance") !is String) fail()
                val duration = getPositiveLong("duration_ms", clip)
                val firstNonBlack = if (clip.has("first_non_black_ms")) getLongField("first_non_black_ms", clip) else 0L
                // Must lie in [0, duration); for example duration_ms 5000 allows 0 through 4999.
                if (firstNonBlack < 0L || firstNonBlack >= duration) fail()
                // The clip's file entry must carry the path "<game_id>/<key>", for example
                // "12/intro".
                VideoClip(key, region, parseFileEntry("$romId/$key" + "", clip), duration, clip.getBoolean("has_audio"), firstNonBlack)
            }
            if (defaultKey !in clips.map(VideoClip::key)) fail()
            VideoGame(romId, defaultKey, clips)
        }
        // totalSize() is called only for its checks; its result is discarded and any exception it
        // throws becomes fail().
        VideoManifest(data, catalog, notice, games, raw).also { manifest -> manifest.totalSize() }
    } catch (e: StatusException) { throw e } catch (e: Exception) { fail() }
}

/**
 * Does nothing unless the sync_webdav_enabled resource is true, then asks the app's own sync-saved
 * provider to run "recheck".
 */
fun requestSyncRecheck(activity: Activity) {
    if (!activity.resources.getBoolean(R.bool.sync_webdav_enabled)) return
    try {
        activity.contentResolver.call(Uri.parse("content://${activity.packageName}.sync-saved"), "recheck", null, null)
    } catch (e: Exception) {
        Log.w("", "saved recheck pending")
    }
}

/**
 * Accepts only the escapes \\, \n and \t; any other escape or a trailing backslash returns null.
 * For example the characters a, \, n, b become a, newline, b.
 */
fun unescape(value: String): String? {
    val output = StringBuilder()
    var index = 0
    while (index < value.length) {
        if (value[index] != '\\') { output.append(value[index]); index++; continue }
        index++
        if (index >= value.length) return null
        output.append(
            when (value[index]) { '\\' -> '\\'; 'n' -> '\n'; 't' -> '\t'; else -> return null }
        )
        index++
    }
    return output.toString()
}

/**
 * obj.get throws JSONException for a missing key; a present non-string value goes to fail().
 */
fun getStringField(key: String, obj: JSONObject): String {
    val value = obj.get(key)
    return if (value is String) value else fail()
}

/**
 * Only JSON integers are accepted, so 5.0 or "5" fail.
 */
fun getLongField(key: String, obj: JSONObject): Long = when (val value = obj.get(key)) {
    is Int -> value.toLong(); is Long -> value; else -> fail()
}

/**
 * Zero and negative values fail.
 */
fun getPositiveLong(key: String, obj: JSONObject): Long = getLongField(key, obj).also { if (it <= 0L) fail() }

/**
 * Two hex digits per byte, with any odd last character ignored; for example "0aff" gives 10 and
 * -1. A non-hex pair throws NumberFormatException.
 */
fun hexToBytes(hex: String): ByteArray = ByteArray(hex.length / 2) { index ->
    hex.substring(index * 2, index * 2 + 2).toInt(16).toByte()
}

/**
 * Parses a line-based change list into settings, cheats and custom changes; any unknown line kind
 * or malformed field returns null for the whole text.
 */
fun parseRecords(text: String): SessionChangeList? {
    val settings = ArrayList<SettingLine>()
    val customs = mutableListOf<CustomChangeLine>()
    val cheats = ArrayList<CheatLine>()
    for (line in text.split(*charArrayOf())) {
        // Drops a trailing carriage return so CRLF line endings parse the same.
        val clean = line.trimEnd('\r')
        if (clean.isEmpty()) continue
        val fields = clean.split(*charArrayOf())
        when (fields[0]) {
            "" -> { if (fields.size != 3 || fields[1].isEmpty() || fields[2].isEmpty()) return null; settings.add(SettingLine(fields[1], fields[2])) }
            "" -> { if (fields.size != 3 || fields[1].isEmpty() || fields[2] !in setOf("0", "1")) return null; cheats.add(CheatLine(fields[1], fields[2] == "1")) }
            "" -> {
                // A custom line needs exactly seven fields, with an action of A, E or D as the
                // second field.
                val custom = fields.takeIf { it.size == 7 && it[1].singleOrNull() in listOf('A', 'E', 'D') }?.let {
                    // The key must parse as a CustomCheat whose cheatId has no '/' or '\r'; the
                    // enabled flag must be "0" or "1".
                    val romKey = PackUtils.parseRomKey(it[2]) as? CustomCheat ?: return@let null
                    if ('/' in romKey.cheatId || '\r' in romKey.cheatId || it[3] !in setOf("0", "1")) return@let null
                    val name = unescape(it[4]) ?: return@let null; val content = unescape(it[5]) ?: return@let null
                    val notes = unescape(it[6]) ?: return@let null
                    CustomChangeLine(it[1][0], it[2], it[3] == "1", name, content, notes)
                } ?: return null
                customs.add(custom)
            }
            else -> return null
        }
    }
    // Later changes for the same rom key replace earlier ones
    return SessionChangeList(settings, cheats, customs.associateBy { it.key }.values.toList())
}

/**
 * Backslashes are turned into '/' before the last path segment is taken, so Windows-style paths
 * work too.
 */
fun stripArchiveExtension(fileName: String): String {
    val name = fileName.replace('\\', '/').substringAfterLast('/')
    val dot = name.lastIndexOf('.')
    // An extension is stripped only when it is in the list; a leading dot (dot at 0) or no dot
    // keeps the name whole, for example "dir\\game.ZIP" gives "game".
    return if (dot <= 0 || name.substring(dot + 1).lowercase(Locale.ROOT) !in setOf("", "bin", "", "zip")) name else name.substring(0, dot)
}

/**
 * Both snapshots must be for the same unit (require throws IllegalArgumentException) and both must
 * have values.
 */
fun pairDigest(local: SyncSaveSnapshot, remote: SyncSaveSnapshot): String {
    require(local.content.unit == remote.content.unit)
    return computeDigest(local.content.unit, local.value!!, remote.value!!)
}

fun computeDigest(unit: SyncUnit, local: SyncValue, remote: SyncValue): String {
    fun describe(value: SyncValue) = buildString {
        // Each device id is written with its length first, so ids that contain ':' cannot run into
        // the next field.
        append(unit.name); append(':'); append(value.contentHash ?: "deleted")
        for ((device, counter) in value.revision.counters.toSortedMap()) append(':').append(device.length).append(':').append(device).append(':').append(counter)
    }
    // Sorting the two descriptions makes the digest independent of argument order, so local and
    // remote may be swapped.
    val representation = listOf(describe(local), describe(remote)).sorted().joinToString("\n")
    return MessageDigest.getInstance("SHA-256").digest(representation.toByteArray())
        .joinToString("") { "%02x".format(it) }
}

/**
 * PackUtils2 stands under one name for two things: the base of the failure case that extends it
 * (MessageFailure) and, through its companion, the functions of PackUtils2.kt under the names
 * their callers use.
 */
abstract class PackUtils2 {
    companion object {
        @JvmStatic
        fun stripArchiveExtension(fileName: String): String = app.library.stripArchiveExtension(fileName)

        @JvmStatic
        fun isZipExtension(fileName: String): Boolean = app.library.isZipExtension(fileName)

        @JvmStatic
        fun measureTime(stats: SyncStats, block: () -> Unit) = app.library.measureTime(stats, block)

        @JvmStatic
        fun parseHeader(packet: ByteArray): SessionNoteData? = app.library.parseHeader(packet)

        @JvmStatic
        fun parseRecords(text: String): SessionChangeList? = app.library.parseRecords(text)

        @JvmStatic
        fun pairDigest(local: SyncSaveSnapshot, remote: SyncSaveSnapshot): String = app.library.pairDigest(local, remote)

        @JvmStatic
        fun mergePlanEntries(plan: SyncDiff, device: String): List<Loss> = app.library.mergePlanEntries(plan, device)

        @JvmStatic
        fun unitKey(unit: SyncUnit2) = app.library.unitKey(unit)
    }
}

/** A video pack whose files do not match its manifest. */
private fun fail(): Nothing = FileNames.throwCorrupt()

/** A manifest's retention entries, which the manifest parser reads as [SyncRetentionSummary]s. */
@Suppress("UNCHECKED_CAST")
private val SyncLanManifest.retentions: Map<String, SyncRetentionSummary>
    get() = retention as Map<String, SyncRetentionSummary>
