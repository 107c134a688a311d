/*
 * Converts sync data (saves, play sessions, history archives and user records) to versioned JSON
 * bytes and back. It also picks which side's bytes to keep in a LAN sync, installs bundled pack
 * database files, builds status text, maps scrape cursor rows, and gates app updates. Each encode
 * function wraps its payload in header(), and parseSave, parsePlay, parseHistory and parseUsers
 * start with parseHeader(), so the "version" and "kind" fields must agree on both sides.
 * selectedBytes checks both zips against the diff's hashes, takes the revision from selectedValue,
 * and re-encodes the chosen save or user record. installFromPackage, promoteTemporary and
 * restoreBackupIfNeeded share the "<target>.tmp" name, so the next install can finish a swap that
 * was cut short.
 */
package app.library

import app.library.SyncCompatibility as Verdict
import android.content.ContentValues
import android.database.Cursor
import android.util.Log

import app.language.ArchiveScanner
import app.capture.OkStateImage2 as OkStateImage
import app.capture.SaveLayout
import app.capture.SaveProfile
import app.capture.SaveProfileRegistry
import app.bridge.CheatUtils

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.Arrays
import java.util.Base64

import kotlin.text.Charsets
import kotlin.text.Regex

import org.json.JSONArray
import org.json.JSONObject

object SyncCodec {
    /**
     * A cnHint of true selects the English label and false selects the Chinese one. The when has
     * no else branch, so it compiles only while it covers every OpState value, and a new phase
     * needs a label here.
     */
    fun importPhaseText(phase: OpState, cnHint: Boolean): String = when (phase) {
        OpState.CHECKING -> if (cnHint) "Checking video pack" else "正在检查视频包"
        OpState.COPYING -> if (cnHint) "Importing and verifying video pack" else "正在导入并校验视频包"
        OpState.COMMITTING -> if (cnHint) "Replacing video pack" else "正在换入视频包"
    }

    /**
     * Column names are built from the prefix, so prefix "logo" reads "logo_present" and
     * "logo_origin". This is the read side of putMediaPresence.
     */
    fun readMediaPresence(cursor: Cursor, prefix: String) = MediaPresence(
        present = cursor.getBoolean("${prefix}_present"),
        origin = cursor.getNullableString("${prefix}_origin")
    )

    /**
     * Collects the keys of profile-tree profiles that the given state files decode to. Each
     * matching file is decoded under every core budget of every such profile, and a key is kept
     * when the decoded image names that same profile. The LinkedHashSet keeps first-found order
     * and drops repeats.
     */
    fun profileKeysInFiles(files: LinkedHashMap<String, PackedFile>): LinkedHashSet<String> {
        val out = LinkedHashSet<String>()
        files.forEach { (path, packaged) ->
            if (!(path.endsWith("/resume") || "/quick" in path || Regex("/slot[1-4]$").containsMatchIn(path) || "/undo" in path || "/quick.prev" in path)) return@forEach
            profileTreeProfiles().forEach { profile ->
                profile.cores.forEach { core ->
                    val decoded = CheatUtils.decodeState(packaged.bytes, core.budget)
                    // Any decode result that is not an OkStateImage turns into null through the
                    // safe cast, so a bad file adds nothing instead of throwing.
                    if ((decoded as? OkStateImage)?.image?.profileKey == profile.key) out += profile.key
                }
            }
        }
        // Fallback: if no state file decoded, but some file sits under "cores/" or "battery/", the
        // content is credited to the GB profile.
        if (out.isEmpty() && files.keys.any { it.startsWith("cores/") || it.startsWith("battery/") }) {
            out += SaveProfileRegistry.gbProfile.key
        }
        return out
    }

    /**
     * Writes 1 or 0 for presence and an explicit SQL NULL for a missing origin, so an update
     * clears an older origin instead of leaving it in place.
     */
    fun putMediaPresence(values: ContentValues, prefix: String, presence: MediaPresence) {
        values.put("${prefix}_present", if (presence.present) 1 else 0)
        val column = "${prefix}_origin"
        // put returns Unit, which is not null, so the elvis branch runs only when origin is null.
        presence.origin?.let { values.put(column, it) } ?: values.putNull(column)
    }

    /**
     * Has two modes. Without a binding, the file keys must be exactly the unit's legacy suffixes.
     * With a binding, keys are free member names that must avoid those suffixes; they are kept
     * sorted and the unit is flagged as a profile unit. A missing or extra key throws
     * IllegalArgumentException.
     */
    fun parseSyncUnit(obj: JSONObject, binding: SyncSaveBinding?): SyncUnit {
        val unit = SyncUnit2.valueOf(obj.getString("unit"))
        val filesJson = obj.getJSONObject("files"); val keys = filesJson.keys().asSequence().toList()
        // Each value is Base64 text or JSON null. A null value stays as a member with no bytes,
        // which differs from a missing key.
        val paths = keys.associateWith { key -> if (filesJson.isNull(key)) null else Base64.getDecoder().decode(filesJson.getString(key)) }
        if (binding == null) {
            require(keys.toSet() == unit.suffixes.toSet()) { "incomplete sync unit" }
            // Contents follow the order of unit.suffixes, not the order of the keys in the JSON.
            return SyncUnit(unit, unit.suffixes.associateWith { paths[it] })
        }
        val sortedKeys = keys.sorted()
        require(paths.keys == sortedKeys.toSet()) { "incomplete sync unit" }
        // Profile members cannot reuse a legacy suffix name, so the two modes cannot be confused.
        sortedKeys.forEach { key -> require(key !in unit.suffixes) { "profile save cannot use legacy suffixes" } }
        val members = sortedKeys.associateWith { paths[it] }
        require(sortedKeys == sortedKeys.sorted()) { "profile member keys must be sorted" }
        require(members.keys == sortedKeys.toSet()) { "incomplete sync unit" }
        return SyncUnit(unit, members, sortedKeys, true)
    }

    /**
     * Each element is a flat object carrying the group fields plus sequence, hash and an optional
     * written_at. Converting to a Set collapses entries that are equal under SyncHistoryEntry's
     * equals.
     */
    fun parseHistoryEntries(array: JSONArray): Set<SyncHistoryEntry> = List(array.length()) { index ->
        val entry = array.getJSONObject(index)
        // org.json's isNull is true for both a missing key and an explicit null, so either case
        // gives a null writtenAt.
        SyncHistoryEntry(parseHistoryGroup(entry), entry.getLong("sequence"), entry.getString("hash"), entry.takeUnless { it.isNull("written_at") }?.getLong("written_at"))
    }.toSet()

    fun parseHistoryGroup(json: JSONObject) = SyncHistoryGroup(json.getString("sha1"), json.getString("source"), json.getString("purpose"))

    /**
     * Moves temporary onto target. If the target is absent or deletable, it tries a rename and
     * falls back to copy-then-delete when the rename fails. If the target cannot be deleted, it
     * overwrites the target by copying. SQLite-style -journal, -wal and -shm files are removed for
     * both names, so companion files left from the old database are not paired with the new one.
     */
    fun promoteTemporary(target: File, temporary: File) {
        if (!target.exists() || target.delete()) {
            // Old sidecars go before the new file arrives.
            deleteSidecars(target)
            if (!temporary.renameTo(target)) {
                temporary.copyTo(target, overwrite = true)
                temporary.delete()
                deleteSidecars(temporary)
            } else {
                deleteSidecars(temporary)
            }
        } else {
            temporary.copyTo(target, overwrite = true)
            temporary.delete()
            deleteSidecars(temporary)
        }
        // Cleared again after the move, in case the copy path left any behind.
        deleteSidecars(target)
        // The "<name>.release.json" file next to the target is removed on every promotion.
        File(target.parentFile, "${target.name}.release.json").delete()
    }

    /**
     * Builds one log line. With no installed file the installed part reads "还没有" (none yet); with
     * a file whose versions cannot be read it reads "读不出来" (unreadable). Example:
     * "X：换成安装包里的。已装的结构版本 2，数据版本 5；安装包结构版本 3，数据版本 1".
     */
    fun replacementMessage(displayName: String, oldExists: Boolean, old: PackVersions?, packagedVersions: PackVersions?): String {
        val installed = if (!oldExists) {
            "还没有"
        } else {
            old?.let { "结构版本 ${it.schemaVersion}，数据版本 ${it.dataVersion}" } ?: "读不出来"
        }
        val packaged = packagedVersions?.let {
            "结构版本 ${it.schemaVersion}，数据版本 ${it.dataVersion}"
        } ?: "读不出来"
        return "$displayName：换成安装包里的。已装的$installed；安装包$packaged"
    }

    fun videoResultText(result: VideoResult, cnHint: Boolean): String {
        // On success, only operation "remove" gets the removal text; any other successful
        // operation is reported as an import. A null pack prints "null" for its version and size.
        if (result.success) return if (result.operation == "remove") {
            if (cnHint) "Video pack removed" else "已移除视频包"
        } else {
            val rightPack = result.pack
            if (cnHint) "Video pack imported: v${rightPack?.dataVersion}, ${rightPack?.bytes} bytes" else "视频包已换入：版本 ${rightPack?.dataVersion}，${rightPack?.bytes} 字节"
        }
        // Failure text is chosen by reason. Any reason not listed falls to the "already running"
        // text.
        return when (result.reason) {
            ErrorReason.NOT_VIDEO -> if (cnHint) "Not a GBA video pack" else "不是 GBA 视频包"
            ErrorReason.UNSUPPORTED -> if (cnHint) "Unsupported structure; upgrade the app" else "结构不支持，请升级应用"
            ErrorReason.CORRUPT -> if (cnHint) "Video pack is damaged" else "视频包文件损坏"
            ErrorReason.ZIP_LIMIT -> if (cnHint) "Too many ZIP entries or too much ZIP metadata" else "ZIP 条目数或元数据过多"
            ErrorReason.SPACE -> if (cnHint) "Not enough space" else "空间不足"
            ErrorReason.READ -> if (cnHint) "Cannot read file or storage is unavailable" else "读文件失败或存储不在"
            ErrorReason.WRITE -> if (cnHint) "Cannot write video pack" else "视频包写入失败"
            ErrorReason.COMMIT -> if (cnHint) "Cannot commit video pack" else "视频包提交失败"
            ErrorReason.CANCELLED -> if (cnHint) "Import cancelled" else "已取消导入"
            ErrorReason.INTERRUPTED -> if (cnHint) "Previous import was interrupted; import again" else "上次导入未完成，请重新导入"
            else -> if (cnHint) "A video operation is already running" else "视频操作正在进行"
        }
    }

    /**
     * Each key becomes a counter with its long value, so {"a":3,"b":1} gives a→3 and b→1. A
     * non-numeric value throws JSONException.
     */
    fun parseRevision(json: JSONObject) = SyncRevision(json.keys().asSequence().associateWith(json::getLong))
    /**
     * Always version 1; parseHeader rejects any other version or a different kind.
     */
    fun header(kind: String) = JSONObject().put("version", 1).put("kind", kind)
    fun selectedBytes(plan: SyncDiff, diff: SyncLanDifference, remoteZip: ByteArray?, localZip: ByteArray?, cnHint: Boolean): ByteArray? {
        // Lowercase hex SHA-256. A null zip hashes to null, so a side the diff records with no
        // hash must be passed as null.
        fun hash(zip: ByteArray?) = zip?.let { MessageDigest.getInstance("SHA-256").digest(it).joinToString("") { byte -> "%02x".format(byte) } }
        // Both byte arrays must be the exact ones the diff was computed from, or an
        // IllegalArgumentException is thrown before anything is chosen.
        require(hash(remoteZip) == diff.remote?.hash && hash(localZip) == diff.local?.hash)
        // Unavailable items yield no bytes at all.
        if (diff.state == ItemState.UNAVAILABLE) return null
        // Play and history zips are returned whole, with no revision rewrite. A cnHint of true
        // returns the local bytes and false returns the remote bytes.
        if (diff.kind == ItemKind.PLAY || diff.kind == ItemKind.HISTORY) return if (cnHint) localZip else remoteZip
        // SAME follows cnHint, FIRST takes remote, and SECOND takes local. CONFLICT takes remote
        // only when chosenDevice is plan.first's device and must name one of the two plan devices.
        val chooseRemote = when (diff.state) {
            ItemState.SAME -> cnHint
            ItemState.FIRST -> true
            ItemState.SECOND -> false
            ItemState.CONFLICT -> setOf(plan.first.deviceId, plan.second.deviceId).also { require(diff.chosenDevice in it) }.let { diff.chosenDevice == plan.first.deviceId }
            else -> error("invalid selected sync action")
        }
        val sourceZip = if (chooseRemote) remoteZip else localZip
        require(sourceZip != null)
        // The bytes come from the chosen side, but the value (hash and merged revision) comes from
        // selectedValue, so the written revision can differ from the one in either zip.
        val selected = selectedValue(plan, diff, cnHint)
        val replacement = when (diff.kind) {
            ItemKind.SAVE -> {
                val document = parseSave(sourceZip)
                // The session key may be built with or without the binding's core key, so profile
                // saves match either form.
                require(diff.sessionId == LibraryStore.saveKey(document.saveBasename, document.size, document.snapshot.content.unit, document.binding?.coreKey) ||
                    diff.sessionId == LibraryStore.saveKey(document.saveBasename, document.size, document.snapshot.content.unit, null))
                encodeSave(document.copy(snapshot = document.snapshot.copy(value = selected)))
            }
            ItemKind.USER -> {
                val record = parseUsers(sourceZip).single(); val expectedKey = record.key
                // The scope is the UTF-8 JSON array [scope, owner, item] in URL-safe Base64
                // without padding. For example, key (a, b, c) encodes the text ["a","b","c"], and
                // the session id must be "user:" followed by that encoding.
                val scope = Base64.getUrlEncoder().withoutPadding().encodeToString(JSONArray().put(expectedKey.scope).put(expectedKey.owner).put(expectedKey.item).toString().toByteArray(Charsets.UTF_8))
                require("user:$scope" == diff.sessionId)
                // Only the revision is replaced; the payload stays as it was in the chosen zip.
                encodeUsers(listOf(record.copy(revision = selected.revision)))
            }
            else -> error("invalid selected sync kind")
        }
        return replacement
    }
    /**
     * A missing key and a JSON null both give null.
     */
    fun nullableString(key: String, json: JSONObject) = if (json.isNull(key)) null else json.getString(key)
    /**
     * Keeps those of the GB and GBA profiles whose layout is PROFILE_TREE, so the list holds zero
     * to two profiles.
     */
    fun profileTreeProfiles(): ArrayList<SaveProfile> =
        listOf(SaveProfileRegistry.gbProfile, SaveProfileRegistry.gbaProfile).filterTo(ArrayList()) { it.layout == SaveLayout.PROFILE_TREE }

    /**
     * Picks a side with the same rules as selectedBytes, except that SAME with cnHint true takes
     * remote. The !! operators throw NullPointerException when the needed side or its value is
     * missing.
     */
    fun selectedValue(plan: SyncDiff, diff: SyncLanDifference, cnHint: Boolean): SyncValue {
        val remote = diff.remote
        val local = diff.local
        val selected = when (diff.state) {
            ItemState.SAME -> if (cnHint) remote!!.value!! else local!!.value!!
            ItemState.FIRST -> remote!!.value!!
            ItemState.SECOND -> local!!.value!!
            ItemState.CONFLICT -> if (diff.chosenDevice == plan.first.deviceId) remote!!.value!! else { require(diff.chosenDevice == plan.second.deviceId); local!!.value!! }
            else -> error("sync unit has no selected value")
        }
        return when (diff.state) {
            // For SAME, the chosen value keeps its other fields but takes the merge of both sides'
            // revisions.
            ItemState.SAME -> selected.copy(revision = remote!!.value!!.revision.merge(local!!.value!!.revision))
            ItemState.CONFLICT -> {
                // The increment uses plan.second's device whichever side was chosen, and the
                // selected value must equal one of the two sides.
                val remoteValue = remote!!.value!!; val localValue = local!!.value!!; val device = plan.second.deviceId
                require(selected == remoteValue || selected == localValue)
                // CONFLICT 必须大于双方。
                selected.copy(revision = remoteValue.revision.merge(localValue.revision).increment(device))
            }
            else -> selected
        }
    }

    /**
     * A missing, non-file or zero-length path gives null without opening it. Otherwise only a
     * PackMeta result gives versions, with its startIndex and endIndex passed in that order.
     */
    fun readPackVersions(file: File): PackVersions? = if (!file.isFile || file.length() == 0L) {
        null
    } else {
        when (val parsed = PackDatabaseUtils.readPackInfo(file)) {
            is PackMeta -> PackVersions(parsed.startIndex, parsed.endIndex)
            else -> null
        }
    }

    /**
     * Compares content, not identity. Null equals only null.
     */
    fun bytesEqual(left: ByteArray?, right: ByteArray?) = when {
        left == null && right == null -> true
        left == null || right == null -> false
        else -> Arrays.equals(left, right)
    }

    /**
     * A blank page with five slot views, "quick" and "1" to "4", and empty lists and zero counts
     * elsewhere.
     */
    internal fun emptySavePage() = SavePage(false, true, 0, "", false, 0, listOf("quick", "1", "2", "3", "4").mapTo(ArrayList()) { SlotView(it, true, true, 0, "", false) }, emptyList(), false, false, emptyList(), 0, 0, "", false, emptyMap())
    /** RequestTask's "missing" save result. */
    fun missingResult(): SaveAction = missingSaveAction()

    fun missingSaveAction() = SaveAction(false, "missing")

    /**
     * The region is read with a throwing getter, so a row with a null region fails here. The six
     * media pairs share the prefix convention of readMediaPresence.
     */
    fun readScrapeState(cursor: Cursor) = ScrapeStateRow(
        cursor.getLong("game_id"),
        cursor.getStringOrThrow("region"),
        cursor.getNullableLong("queried_at"),
        cursor.getNullableString("result"),
        cursor.getNullableLong("screenscraper_game_id"),
        readMediaPresence(cursor, "label"),
        readMediaPresence(cursor, "box_front"),
        readMediaPresence(cursor, "box_back"),
        readMediaPresence(cursor, "title_screen"),
        readMediaPresence(cursor, "screenshot"),
        readMediaPresence(cursor, "logo")
    )
    /**
     * Returns a binding from the first profile-tree profile that knows coreKey, or null when none
     * does. The profile is read from cores/<coreKey>/resume when that file decodes cleanly.
     */
    fun bindingFor(root: File, coreKey: String): SyncSaveBinding? = profileTreeProfiles().firstNotNullOfOrNull { profile ->
        val core = profile.findCore(coreKey) ?: return@firstNotNullOfOrNull null
        val state = File(root, "cores/$coreKey/resume").takeIf(File::isFile)?.readBytes()
        val decoded = state?.let { CheatUtils.decodeState(it, core.budget) }
        if (decoded is OkStateImage) {
            val image = decoded.image
            // A decoded image for this profile and core wins. Its revision is raised to at least 1
            // (0 becomes 1), and a blank platform or compat key falls back to the profile's or
            // core's value.
            if (image.profileKey == profile.key && image.coreKey == coreKey) return@firstNotNullOfOrNull SyncSaveBinding(image.profileKey, image.profileRevision.coerceAtLeast(1), image.platform.ifBlank { profile.platform }, coreKey, image.stateCompatKey.ifBlank { core.stateCompatKey })
            // 读出的状态不属于这个配置时换下一个配置
            return@firstNotNullOfOrNull null
        }
        // With no resume file, or a decode that is not OK, the profile's defaults are used with
        // revision 1.
        SyncSaveBinding(profile.key, 1, profile.platform, coreKey, core.stateCompatKey)
    }
    fun encode(json: JSONObject): ByteArray = json.toString().toByteArray(Charsets.UTF_8)
    /**
     * Sorts sessions by device then id, and external rows by device, cell, core and sha1 hex. The
     * written order then does not depend on how the snapshot was built.
     */
    fun encodeSortedPlay(snapshot: SyncPlaySnapshot): ByteArray {
        val sessions = snapshot.sessions.sortedWith(compareBy(PlaySessionRow::sourceDevice, PlaySessionRow::sessionId))
        val external = snapshot.external.sortedWith(compareBy(SyncExternalPlay::deviceId, SyncExternalPlay::cell, SyncExternalPlay::core, { it.sha1.toHex() }))
        return encodePlay(SyncPlaySnapshot(sessions, external))
    }
    /**
     * The write side of parseSyncUnit. Members keep the map's order, and null bytes become JSON
     * null.
     */
    fun unitToJson(unit: SyncUnit) = JSONObject().put("unit", unit.unit.name).put("files", JSONObject().also { files ->
        unit.contents.forEach { (key, bytes) -> files.put(key, bytes?.let { Base64.getEncoder().encodeToString(it) } ?: JSONObject.NULL) }
    })
    fun logLibrary(message: String) {
        Log.i("Library", message)
    }
    /**
     * Parses the whole byte array as UTF-8 JSON. It throws when the version is not 1 or the kind
     * differs.
     */
    fun parseHeader(kind: String, bytes: ByteArray) = JSONObject(bytes.toString(Charsets.UTF_8)).also {
        require(it.getInt("version") == 1) { "unsupported sync structure" }
        require(it.getString("kind") == kind) { "wrong sync unit kind" }
    }
    /**
     * Content units are parsed in legacy-suffix mode, and each must be stored under its own
     * digest. A unit filed under any other key throws. The third archive component is always empty
     * here.
     */
    fun parseHistory(bytes: ByteArray): SyncHistoryArchive {
        val root = parseHeader("history", bytes)
        val retired = root.getJSONArray("retired")
        val protected = root.getJSONObject("protected")
        val resolved = root.getJSONArray("resolved")
        val entries = parseHistoryEntries(root.getJSONArray("entries"))
        return SyncHistoryArchive(
            SyncHistory(
                entries,
                List(retired.length()) {
                    val item = retired.getJSONObject(it)
                    // Retired groups map to their "through" sequence. If a group appears twice,
                    // toMap keeps the later value.
                    parseHistoryGroup(item) to item.getLong("through")
                }.toMap(),
                protected.keys().asSequence().associateWith { parseHistoryEntries(protected.getJSONArray(it)) },
                List(resolved.length(), resolved::getString).toSet()
            ),
            root.getJSONObject("contents").let { contents -> contents.keys().asSequence().associateWith { parseSyncUnit(contents.getJSONObject(it), null).also { unit -> require(unit.digest() == it) { "history content hash mismatch" } } } },
            emptyMap()
        )
    }
    fun parsePlay(bytes: ByteArray): SyncPlaySnapshot {
        val root = parseHeader("play", bytes); val sessions = root.getJSONArray("sessions"); val external = root.getJSONArray("external")
        return SyncPlaySnapshot(
            List(sessions.length()) { index ->
                sessions.getJSONObject(index).let {
                    // Rows with content_key are disc sets or multi-part content. They must not
                    // carry sha1 and get empty sha1 bytes and a null size.
                    if (it.has("content_key")) {
                        require(!it.has("sha1")) { "typed play row cannot carry sha1" }
                        val contentKind = it.getString("content_kind")
                        require(contentKind == "disc_set" || contentKind == "multipart")
                        PlaySessionRow(
                            sessionId = it.getString("id"), sha1 = byteArrayOf(), size = null,
                            sourceDevice = it.getString("device"), launchKind = it.getString("kind"),
                            retroarchPackage = nullableString("package", it), core = nullableString("core", it),
                            startedAt = it.getLong("started"), playDurationMs = nullableLong("duration", it),
                            settled = it.getBoolean("settled"), endMethod = nullableString("end", it),
                            contentKind = contentKind, contentKey = it.getString("content_key"), builtinCore = nullableString("builtin_core", it), launchBackend = nullableString("launch_backend", it)
                        )
                    } else {
                        // Cartridge rows need a 40-character lowercase hex sha1, which hexToBytes
                        // checks.
                        PlaySessionRow(it.getString("id"), hexToBytes(it.getString("sha1")), nullableLong("size", it), it.getString("device"), it.getString("kind"), nullableString("package", it), nullableString("core", it), it.getLong("started"), nullableLong("duration", it), it.getBoolean("settled"), nullableString("end", it), builtinCore = nullableString("builtin_core", it), launchBackend = nullableString("launch_backend", it))
                    }
                }
            },
            List(external.length()) {
                external.getJSONObject(it).let { play ->
                    SyncExternalPlay(play.getString("device"), play.getString("cell"), play.getString("core"), hexToBytes(play.getString("sha1")), play.getLong("duration"), nullableLong("last_played", play))
                }
            }
        )
    }
    /**
     * Enforces the rules encodeSave writes. There is exactly one of content_key (a group key) or
     * sha1, and the size must be non-negative. The value may be null only for empty content, its
     * hash must equal the content digest, and a present value needs a non-blank source.
     */
    fun parseSave(bytes: ByteArray): SyncSaveDocument {
        val root = parseHeader("save", bytes)
        val key = if (root.has("content_key")) {
            require(!root.has("sha1")) { "盘组或多卡存档不能再带 SHA-1 字段" }
            root.getString("content_key").also { require(SaveFiles.isGroupKey(it)) { "存档基名不是盘组或多卡" } }
        } else {
            root.getString("sha1").also { SaveFiles.checkSha1Key(it) }
        }
        val size = root.getLong("size").also { require(it >= 0) }
        // A "profile" object switches parseSyncUnit into profile-member mode.
        val binding = (if (root.has("profile")) root.getJSONObject("profile") else null)?.let {
            SyncSaveBinding(it.getString("key"), it.getInt("revision"), it.getString("platform"), it.getString("coreKey"), it.getString("stateCompatKey"))
        }
        val content = parseSyncUnit(root.getJSONObject("content"), binding)
        val value = if (root.isNull("value")) null else root.getJSONObject("value").let { SyncValue(nullableString("hash", it), parseRevision(it.getJSONObject("revision"))) }
        require(value != null || content.isEmpty()) { "unobserved save content" }
        require(value == null || value.contentHash == content.digest()) { "sync content hash mismatch" }
        val source = if (root.isNull("source")) null else root.getString("source")
        require(value == null || !source.isNullOrBlank()) { "sync source missing" }
        // Only a DAMAGED verdict is rejected; other verdicts pass.
        require(binding == null || content.checkCompatibility(binding) != Verdict.DAMAGED) { "damaged profile save content" }
        return SyncSaveDocument(key, size, SyncSaveSnapshot(content, value, source), binding)
    }
    fun parseUsers(bytes: ByteArray): ArrayList<SyncUserRecord> {
        val records = parseHeader("users", bytes).getJSONArray("records")
        // Records keep array order. Two records with the same scope, owner and item throw.
        return (0 until records.length()).mapTo(ArrayList()) {
            val record = records.getJSONObject(it)
            SyncUserRecord(
                SyncUserKey(record.getString("scope"), record.getString("owner"), record.getString("item")),
                if (record.isNull("payload")) null else record.getString("payload"),
                parseRevision(record.getJSONObject("revision"))
            )
        }.also { require(it.map(SyncUserRecord::key).toSet().size == it.size) { "duplicate user sync item" } }
    }
    fun deleteSidecars(file: File) {
        // The results of delete are ignored, so absent sidecars are not an error.
        File("${file.path}-journal").delete(); File("${file.path}-wal").delete(); File("${file.path}-shm").delete()
    }

    // 每个含有文件的核目录给出一份存档绑定。
    fun coreBindings(root: File): List<SyncSaveBinding> {
        val cores = File(root, "cores")
        if (!cores.isDirectory) return emptyList()
        // Directories are sorted by name so the result order is stable. A core directory with no
        // files at any depth, or one bindingFor returns null for, is left out, and a listFiles
        // failure gives an empty list.
        return cores.listFiles()?.filter(File::isDirectory)?.sortedBy(File::getName)
            ?.mapNotNull { if (it.walkTopDown().any(File::isFile)) bindingFor(root, it.name) else null } ?: emptyList()
    }
    /**
     * includeWrittenAt applies to both the main entries and the protected entries. The resolved
     * set is written as a plain array.
     */
    fun encodeHistory(archive: SyncHistoryArchive, includeWrittenAt: Boolean): ByteArray {
        val retired = JSONArray().also { array -> archive.history.retiredThrough.forEach { (group, through) -> array.put(JSONObject().put("sha1", group.sha1).put("source", group.source).put("purpose", group.purpose).put("through", through)) } }
        val protected = JSONObject().also { out -> archive.history.protectedEntries.forEach { (key, entries) -> out.put(key, encodeHistoryEntries(entries, includeWrittenAt)) } }
        val contents = JSONObject().also { out -> archive.contents.forEach { (bindingKey, unit) -> out.put(bindingKey, unitToJson(unit)) } }
        return encode(header("history").put("entries", encodeHistoryEntries(archive.history.entries, includeWrittenAt)).put("retired", retired).put("protected", protected).put("resolved", JSONArray(archive.history.resolved.toList())).put("contents", contents))
    }
    fun encodePlay(snapshot: SyncPlaySnapshot): ByteArray {
        // A row with kind "cartridge" and a 20-byte sha1 is written with sha1 and size. Any other
        // row is written with content_kind and content_key, and a null contentKey throws.
        // launch_backend is left out when it equals the default for the launch kind ("retroarch"
        // for "外部", else "builtin_libretro"), so parsePlay reads it back as null.
        return encode(header("play").put("sessions", JSONArray().also { out -> snapshot.sessions.forEach { session -> out.put(JSONObject().put("id", session.sessionId).put("device", session.sourceDevice).put("kind", session.launchKind).put("package", session.retroarchPackage ?: JSONObject.NULL).put("core", session.core ?: JSONObject.NULL).put("started", session.startedAt).put("duration", session.playDurationMs ?: JSONObject.NULL).put("settled", session.settled).put("end", session.endMethod ?: JSONObject.NULL).also { row -> if (session.contentKind == "cartridge" && session.sha1.size == 20) row.put("sha1", session.sha1.toHex()).put("size", session.size ?: JSONObject.NULL) else row.put("content_kind", session.contentKind).put("content_key", requireNotNull(session.contentKey)) }.also { row -> session.builtinCore?.let { row.put("builtin_core", it) } }.also { row -> val canonicalBackend = if (session.launchKind == "外部") "retroarch" else "builtin_libretro"; session.launchBackend?.takeIf { it != canonicalBackend }?.let { backend -> row.put("launch_backend", backend) } }) } }).put("external", JSONArray().also { out -> snapshot.external.forEach { play -> out.put(JSONObject().put("device", play.deviceId).put("cell", play.cell).put("core", play.core).put("sha1", play.sha1.toHex()).put("duration", play.accumulatedMs).put("last_played", play.lastPlayedAt ?: JSONObject.NULL)) } }))
    }
    /**
     * The read side is parseSave. A negative size throws before anything is built, and a basename
     * that is neither a group key nor a SHA-1 name throws from checkSha1Key.
     */
    fun encodeSave(document: SyncSaveDocument): ByteArray {
        require(document.size >= 0)
        return encode(header("save").put("size", document.size).put("content", unitToJson(document.snapshot.content)).put("value", document.snapshot.value?.let { value -> JSONObject().put("hash", value.contentHash ?: JSONObject.NULL).put("revision", JSONObject(value.revision.counters)) } ?: JSONObject.NULL).put("source", document.snapshot.sourceDevice ?: JSONObject.NULL).also { record ->
            document.binding?.let { record.put("profile", JSONObject().put("key", it.profileKey).put("revision", it.profileRevision).put("platform", it.platform).put("coreKey", it.coreKey).put("stateCompatKey", it.stateCompatKey)) }
            if (SaveFiles.isGroupKey(document.saveBasename)) record.put("content_key", document.saveBasename) else { SaveFiles.checkSha1Key(document.saveBasename); record.put("sha1", document.saveBasename) }
        })
    }
    fun encodeUsers(records: Collection<SyncUserRecord>): ByteArray {
        // A null payload is written as JSON null, and the revision counters become a JSON object.
        return encode(header("users").put("records", JSONArray().also { out -> records.forEach { record -> out.put(JSONObject().put("scope", record.key.scope).put("owner", record.key.owner).put("item", record.key.item).put("payload", record.payload ?: JSONObject.NULL).put("revision", JSONObject(record.revision.counters))) } }))
    }

    /**
     * Writes the flat shape parseHistoryEntries reads. written_at is left out both when disabled
     * and when the entry has none.
     */
    fun encodeHistoryEntries(entries: Set<SyncHistoryEntry>, includeWrittenAt: Boolean): JSONArray {
        val array = JSONArray()
        entries.forEach { entry ->
            val group = entry.group
            val json = JSONObject().put("sha1", group.sha1).put("source", group.source).put("purpose", group.purpose)
                .put("sequence", entry.sequence).put("hash", entry.hash)
            if (includeWrittenAt) entry.writtenAt?.let { json.put("written_at", it) }
            array.put(json)
        }
        return array
    }
    fun hexToBytes(hex: String): ByteArray {
        // Accepts exactly 40 lowercase hex digits, so uppercase or other lengths throw. "0a"
        // followed by 38 more digits gives a first byte of 10 and 20 bytes in all.
        require(Regex("[0-9a-f]{40}").matches(hex))
        return hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }
    /**
     * Installs a bundled pack file. First it finishes any interrupted swap. It skips the copy when
     * the installed file has readable versions and the same SHA-256. Otherwise it copies to
     * "<name>.tmp" and promotes it only when the installed pack is unreadable or the packaged one
     * is newer.
     */
    fun installFromPackage(target: File, label: String, openStream: () -> InputStream) {
        target.parentFile?.mkdirs()
        // Throws IllegalStateException when a left-over temporary cannot be promoted.
        check(restoreBackupIfNeeded(target)) { "$label：无法恢复换入前的包" }
        val installed = readPackVersions(target)
        if (installed != null) {
            val installedHash = hashFile(target)
            val packagedHash = openStream().use { hashStream(it) }
            // The stream is opened once here for hashing and again below for copying, so
            // openStream must give a fresh stream each call.
            if (installedHash == packagedHash) {
                Log.i("Library", "$label：内容相同，跳过复制")
                return
            }
        }
        val temporary = File(target.parentFile, "${target.name}.tmp")
        try {
            // Copies in 256 KiB chunks.
            openStream().use { input -> FileOutputStream(temporary).use { output -> input.copyTo(output, 262144) } }
            val packaged = readPackVersions(temporary)
            val oldExists = target.isFile && target.length() > 0L
            // 已装的读不出来，或安装包里的版本更新时才换入
            if (installed == null || packaged != null && (packaged.schemaVersion > installed.schemaVersion || packaged.dataVersion > installed.dataVersion)) {
                promoteTemporary(target, temporary)
                Log.i("Library", replacementMessage(label, oldExists, installed, packaged))
                return
            }
            temporary.delete()
            deleteSidecars(temporary)
            Log.i("Library", "$label：沿用已装的，结构版本 ${installed?.schemaVersion}，数据版本 ${installed?.dataVersion}")
        } catch (e: Exception) {
            temporary.delete()
            deleteSidecars(temporary)
            throw e
        }
    }
    /**
     * Requires status "可用" (available). An archive entry counts only through the scan callbacks,
     * and a plain file must give at least one byte, so an empty file is unreadable. Any exception
     * gives false.
     */
    fun LibraryItem.isReadable(): Boolean {
        val entryName = entryName
        if (status != "可用") return false
        return try {
            val file = File(path)
            if (entryName.isNotEmpty()) {
                var found = false
                // found ends as whatever the last callback to run set it to.
                ArchiveScanner.scanArchiveMembers(file.toPath(), setOf(entryName), { false }, { _, _ -> found = true }, { _, _ -> found = false })
                found
            } else {
                FileInputStream(file).use { it.read() >= 0 }
            }
        } catch (e: Exception) {
            false
        }
    }
    fun nullableLong(key: String, json: JSONObject) = if (json.isNull(key)) null else json.getLong(key)
    /**
     * Returns early for a missing or failed load, or a manifest with no APK. It then applies the
     * rollout gate, then package and signer checks, and only then compares versions.
     */
    fun checkUpdate(load: LoadResult2, versionCode: Long, sdk: Int, signerDigest: String?, localKeyKnown: Boolean, bucketKey: () -> String): UpdateCheck {
        val ready = when (load) {
            MissingLoad -> return NoUpdate
            is Failed -> return Failed2(load.reason)
            is Ready2 -> load
        }
        val listedApk = ready.manifest.apk?.let(::ListedApk) ?: return NoUpdate
        // With no rollout given, the APK counts as fully released (100).
        val rollout = ready.manifest.apkRollout?.percent ?: 100
        // 按安装号和版本号分桶，未放量到的桶不提示更新。
        if (!localKeyKnown && rollout < 100) {
            // The version code is part of the hashed text, so an install can fall in a different
            // bucket for each release.
            val bucketBytes = MessageDigest.getInstance("SHA-256").digest("pm-rollout|${bucketKey()}|${listedApk.apk.versionCode}".toByteArray(Charsets.UTF_8))
            // The first four digest bytes, read as an unsigned big-endian number, mod 100 give a
            // bucket from 0 to 99. With rollout 25, bucket 30 is told nothing and bucket 12 goes
            // on.
            val bucket = bucketBytes.take(4).fold(0L) { value, byte -> (value shl 8) or (byte.toLong() and 0xffL) } % 100
            if (bucket >= rollout) return NoUpdate
        }
        // A listed APK with any other package name is rejected before its version is looked at.
        if (listedApk.apk.packageName != "com.rallezo.app") return RejectedResult2("package", listedApk.apk)
        // The signer must be 64 hex digits and equal the listed certificate digest, ignoring case.
        if (signerDigest == null || !signerDigest.matches(Regex("[0-9a-fA-F]{64}")) || !listedApk.apk.certificateSha256.equals(signerDigest, true)) return RejectedResult2("signature", listedApk.apk)
        // An APK that is not newer reports CurrentApk even when its minSdk exceeds the device's.
        return when {
            listedApk.apk.versionCode <= versionCode -> CurrentApk(listedApk.apk)
            listedApk.apk.minSdk > sdk -> Incompatible(listedApk.apk)
            else -> Available(listedApk.apk)
        }
    }

    // The names other code calls these members by.
    fun writeSave(document: SyncSaveDocument): ByteArray = encodeSave(document)
    @JvmStatic fun encodeSaveDocument(document: SyncSaveDocument): ByteArray = encodeSave(document)
    fun writePlay(snapshot: SyncPlaySnapshot): ByteArray = encodePlay(snapshot)
    fun serializePlay(snapshot: SyncPlaySnapshot): ByteArray = encodePlay(snapshot)
    fun writeHistory(archive: SyncHistoryArchive, includeWrittenAt: Boolean): ByteArray = encodeHistory(archive, includeWrittenAt)
    fun writeUserEntries(records: Collection<SyncUserRecord>): ByteArray = encodeUsers(records)
    fun parseUserRecords(bytes: ByteArray): ArrayList<SyncUserRecord> = parseUsers(bytes)
    fun parseSaveDocument(bytes: ByteArray): SyncSaveDocument = parseSave(bytes)
    fun decodeSave(bytes: ByteArray): SyncSaveDocument = parseSave(bytes)
    fun parsePlayLog(bytes: ByteArray): SyncPlaySnapshot = parsePlay(bytes)
    fun decodePlay(bytes: ByteArray): SyncPlaySnapshot = parsePlay(bytes)
    fun readScrape(cursor: Cursor): ScrapeStateRow = readScrapeState(cursor)
    fun putPresenceOrigin(values: ContentValues, prefix: String, presence: MediaPresence) = putMediaPresence(values, prefix, presence)
    fun isStorageReadable(location: LibraryItem): Boolean = location.isReadable()
    @JvmStatic fun readCoreProfile(root: File, coreKey: String): SyncSaveBinding? = bindingFor(root, coreKey)
    @JvmStatic fun listCoreProfiles(root: File): List<SyncSaveBinding> = coreBindings(root)
    fun resolveSyncPayload(plan: SyncDiff, diff: SyncLanDifference, remoteZip: ByteArray?, localZip: ByteArray?, cnHint: Boolean): ByteArray? =
        selectedBytes(plan, diff, remoteZip, localZip, cnHint)
    // The dialing side passes the peer's bytes first; selectedBytes takes plan.first's (this side's) first.
    fun encodeMergedSave(plan: SyncDiff, diff: SyncLanDifference, peerZip: ByteArray?, localZip: ByteArray?, cnHint: Boolean): ByteArray? =
        selectedBytes(plan, diff, localZip, peerZip, cnHint)
    fun selectTargetRevision(plan: SyncDiff, diff: SyncLanDifference, cnHint: Boolean): SyncValue = selectedValue(plan, diff, cnHint)
    fun resolveRolloutGate(load: LoadResult2, versionCode: Long, sdk: Int, signerDigest: String?, localKeyKnown: Boolean, bucketKey: () -> String): UpdateCheck =
        checkUpdate(load, versionCode, sdk, signerDigest, localKeyKnown, bucketKey)

    /** Lowercase hex SHA-256 of a stream / a file. */
    private fun hashStream(input: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(262144)
        while (true) {
            // Reads to end of stream without closing it; the callers close it with use.
            val n = input.read(buffer)
            if (n < 0) break
            digest.update(buffer, 0, n)
        }
        // Each byte becomes two lowercase hex digits, the same form selectedBytes compares.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun hashFile(file: File): String = FileInputStream(file).use { hashStream(it) }

    /**
     * Finishes a swap that promoteTemporary left between deleting the target and moving the
     * temporary in. False when the target is missing and the temporary cannot be read.
     */
    private fun restoreBackupIfNeeded(target: File): Boolean {
        val temporary = File(target.parentFile, "${target.name}.tmp")
        // Nothing is pending when the target exists or no temporary file is present.
        if (target.exists() || !temporary.isFile) return true
        // A temporary without readable pack versions is left in place and reported as a failure.
        if (readPackVersions(temporary) == null) return false
        promoteTemporary(target, temporary)
        return target.isFile
    }

    /**
     * Lowercase two-digit form, which matches what hexToBytes accepts.
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    private fun SaveFiles.isGroupKey(key: String): Boolean = isSetOrMultiName(key)

    /**
     * A name that is not a SHA-1 throws IllegalArgumentException with the given message.
     */
    private fun SaveFiles.checkSha1Key(key: String) = require(isSha1Name(key)) { "save basename is not a SHA-1" }
}


/** A file location as the codec's readability check reads it. */
typealias LibraryItem = FileLocationRow
