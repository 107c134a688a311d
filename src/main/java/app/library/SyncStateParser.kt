/*
 * Either fingerprints a byte payload or validates and decodes it as a LAN sync manifest, depending
 * on mode. Mode 0 returns a hex SHA-256 string, and every other mode returns a SyncLanManifest, so
 * callers must cast the Any? result. Decoding walks units, then problems, then orphan ROM names,
 * then retention previews, checking each field with require. Any bad field aborts the whole parse
 * with an exception rather than returning partial data.
 */
package app.library

import app.capture.Loss
import org.json.JSONObject
import java.security.MessageDigest

/**
 * Mode 0 yields the lowercase hex SHA-256 of [data]; any other mode parses
 * [data] as a LAN sync manifest.
 */
class SyncStateParser(val data: ByteArray, val mode: Int) : () -> Any? {
    /**
     * Failures surface as IllegalArgumentException from require or valueOf, or as JSONException
     * from missing or mistyped fields.
     */
    override fun invoke(): Any? = when (mode) {
        // Each byte becomes two lowercase hex digits, so byte -1 gives "ff" and byte 10 gives
        // "0a". The 32 digest bytes therefore give 64 characters.
        0 -> MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
        else -> {
            // Input is capped at 16,777,216 bytes (16 MiB) before any text decoding.
            require(data.size <= 16_777_216)
            val json = JSONObject(String(data, Charsets.UTF_8))
            // Only protocol 1 is accepted.
            require(json.getInt("protocol") == 1)
            val device = json.getString("device")
            require(device.isNotBlank())
            val unitsJson = json.getJSONArray("units")
            // Keeps units in manifest order. The later problem checks depend on this map already
            // being filled.
            val units = mutableMapOf<String, SyncLanStamp>()
            for (index in 0 until unitsJson.length()) {
                val item = unitsJson.getJSONObject(index)
                val unitId = item.getString("id")
                // Unit ids must be non-blank and unique.
                require(unitId.isNotBlank() && unitId !in units) { "duplicate sync unit" }
                val stampJson = item.getJSONObject("stamp")
                val tag = stampJson.getString("tag")
                // The tag must be exactly 64 lowercase hex characters, the same shape mode 0
                // produces.
                require(tag.matches(Regex("[0-9a-f]{64}")))
                // A missing or null "value" yields a stamp with no value.
                val value = if (stampJson.isNull("value")) null else {
                    val valueJson = stampJson.getJSONObject("value")
                    val revisionJson = valueJson.getJSONObject("revision")
                    // The revision maps every key of the "revision" object to its long counter.
                    SyncValue(
                        contentHash = if (valueJson.isNull("content")) null else valueJson.getString("content"),
                        revision = SyncRevision(revisionJson.keys().asSequence().associateWith { revisionJson.getLong(it) })
                    )
                }
                // The kind must spell an ItemKind constant exactly.
                units[unitId] = SyncLanStamp(
                    kind = ItemKind.valueOf(stampJson.getString("kind")),
                    tag = tag,
                    value = value
                )
            }
            val problems = mutableMapOf<String, String>()
            val problemsJson = json.getJSONArray("problems")
            for (index in 0 until problemsJson.length()) {
                val item = problemsJson.getJSONObject(index)
                val path = item.getString("id")
                val reason = item.getString("reason")
                // Problem ids must be non-blank, unique, and not also listed as a unit.
                require(path.isNotBlank() && path !in problems && path !in units)
                // Only the reasons "blocked" and "unavailable" are allowed.
                require(reason in listOf("blocked", "unavailable"))
                problems[path] = reason
            }
            val orphanRoms = json.optJSONArray("orphanRoms")
            val orphans = (0 until (orphanRoms?.length() ?: 0)).map {
                // The !! is only reached when the array exists, because a missing array gives an
                // empty range.
                val name = orphanRoms!!.getString(it)
                require(name.startsWith("history:"))
                // For "history:G:12" the game is "G" and "12" must parse as a non-negative long.
                // Text that is not a number throws NumberFormatException.
                val game = name.removePrefix("history:").substringBefore(':')
                require(SaveFiles.isSha1Name(game) || SaveFiles.isSetOrMultiName(game))
                require(name.substringAfterLast(':').toLong() >= 0)
                name
            }.toSet()
            // A missing "retention" object later becomes an empty map. Each key has the form
            // basename:number.
            val retention = json.optJSONObject("retention")?.let { package1 ->
                package1.keys().asSequence().associateWith { package1Key ->
                    require(SaveFiles.isSha1Name(package1Key.substringBefore(':')) ||
                        SaveFiles.isSetOrMultiName(package1Key.substringBefore(':')))
                    // The count check uses the text after the last colon, so for "G:5" the count
                    // is 5.
                    require(package1Key.substringAfterLast(':').toLong() >= 0)
                    val value = package1.getJSONObject(package1Key)
                    val history = value.getJSONObject("history")
                    // Previews must carry no payload, only metadata, so "contents" must be empty.
                    require(history.getJSONObject("contents").length() == 0) {
                        "retention preview contains payload"
                    }
                    val copiesJson = value.getJSONArray("copies")
                    val choicesJson = value.getJSONObject("choices")
                    // The history is reserialized and passed through SyncCodec.parseHistory, so
                    // the codec's own rules apply to it.
                    val parsed = SyncRetentionSummary(
                        history = SyncCodec.parseHistory(history.toString().toByteArray(Charsets.UTF_8)).history,
                        current = SyncUtils.readStateMap("current", value),
                        legacy = SyncUtils.readStateMap("legacy", value),
                        backups = (0 until value.getJSONArray("backups").length())
                            .map(value.getJSONArray("backups")::getString).toSet(),
                        copies = (0 until copiesJson.length()).mapTo(ArrayList()) {
                            val item = copiesJson.getJSONObject(it)
                            Loss(
                                name = item.getString("name"),
                                writtenAt = if (item.isNull("time")) null else item.getLong("time"),
                                source = if (item.isNull("source")) null else item.getString("source")
                            )
                        },
                        choices = choicesJson.keys().asSequence().associateWith { key ->
                            val item = choicesJson.getJSONObject(key)
                            // Choice revisions are read the same way as stamp revisions.
                            val revision = item.getJSONObject("revision")
                            SyncHistoryChoice(
                                unit = SyncUnit2.valueOf(item.getString("unit")),
                                value = SyncValue(
                                    contentHash = if (item.isNull("hash")) null
                                        else item.getString("hash"),
                                    revision = SyncRevision(
                                        revision.keys().asSequence()
                                            .associateWith { revision.getLong(it) }
                                    )
                                )
                            )
                        }
                    )
                    // Every active history entry must belong to the save named by the key's
                    // prefix.
                    require(parsed.history.activeEntries().all {
                        it.group.saveBasename == package1Key.substringBefore(':')
                    })
                    // Current and legacy must each have exactly one entry for every SyncUnit2
                    // constant.
                    require(parsed.current.keys == SyncUnit2.entries.toSet() &&
                        parsed.legacy.keys == SyncUnit2.entries.toSet())
                    parsed
                }
            }
            // Capability flags default to false when absent, while "problems" stays required.
            SyncLanManifest(
                deviceId = device,
                items = units,
                problems = problems,
                orphanSaves = json.optBoolean("orphanSaves", false),
                orphanRoms = orphans,
                historyTimes = json.optBoolean("historyTimes", false),
                reviewHeartbeat = json.optBoolean("reviewHeartbeat", false),
                retentionSupported = json.optBoolean("retentionSupported", false),
                retention = retention ?: emptyMap(),
                typedContent = json.optBoolean("typedContent", false),
                profileSaves = json.optBoolean("profileSaves", false)
            )
        }
    }
}
