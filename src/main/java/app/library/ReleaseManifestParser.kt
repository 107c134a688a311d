/*
 * Parses a version-2 release manifest from org.json objects into ReleaseManifest, ReleaseApk,
 * ReleasePack and ReleaseDelta values, and opens the HTTP downloads for the files it lists.
 * parseManifest reads the root, then the optional apk and apk_rollout objects, then each pack
 * through parsePack, which parses the pack's full artifact and its deltas through parseArtifact.
 * Every check goes through fail, so the first bad field stops the parse with a ReasonException
 * reason code. Missing keys or wrong JSON types can also surface as org.json JSONException from
 * get, getJSONObject or getJSONArray. The two top-level helpers check Content-Range and ETag
 * header values for resumed downloads made through openDownload.
 */
package app.library

import java.util.UUID
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/** 严格短格式 Content-Range：`bytes 起-止/总长`，要求止 = 总长 - 1 且起 ≤ 止；返回 (起, 总长)。 */
internal fun parseContentRange(value: String?): Pair<Long, Long>? {
    val match = Regex("""bytes (\d+)-(\d+)/(\d+)""")
        .matchEntire(value?.trim().orEmpty()) ?: return null
    val start = match.groupValues[1].toLongOrNull() ?: return null
    val end = match.groupValues[2].toLongOrNull() ?: return null
    val total = match.groupValues[3].toLongOrNull() ?: return null
    if (end != total - 1 || start > end) return null
    return start to total
}

/** 校验带引号的 ETag：引号内只允许 `!`、0x23..0x7e 与 0x80..0xff，合法时原样（含引号）返回，否则返回空串。 */
internal fun unquoteToken(value: String?): String {
    val token = value?.trim().orEmpty()
    if (token.length < 2 || token.first() != '"' || token.last() != '"') return ""
    val inner = token.substring(1, token.length - 1)
    return if (inner.all { it.code == 0x21 || it.code in 0x23..0x7e || it.code in 0x80..0xff }) token else ""
}

/**
 * One delta artifact for a pack. It applies to an installed copy with exactly this source schema
 * version, data version and SHA-256, and produces the pack's full version.
 */
data class ReleaseDelta(
    val format: String,
    val fromSchemaVersion: Int,
    val fromDataVersion: Int,
    val fromSha256: String,
    val artifact: ReleaseAsset
)

/**
 * 严格解析并校验 release manifest，并负责发起 release 文件的下载请求。
 */
internal object ReleaseManifestParser {
    /**
     * Used only to derive the OkHttp call timeout below.
     */
    private const val WORKER_BUDGET_MS = 30_000L
    val sha256Pattern = Regex("")
    val namePattern = Regex("")
    val tagPattern = Regex("")
    private val formatPattern = Regex("")

    /**
     * Returns Nothing, so it can end an elvis or when branch. The reason codes used here are
     * "malformed", "unsupported_version" and "repository".
     */
    private fun fail(reason: String): Nothing = throw ReasonException(reason)

    /**
     * org.json returns null from names() for an object with no keys, so an empty object always
     * fails here.
     */
    private fun jsonKeySet(value: JSONObject): Set<String> =
        value.names()?.let { names -> (0 until names.length()).mapTo(HashSet()) { names.getString(it) } }
            ?: fail("malformed")

    private fun requireExactKeys(keys: String, value: JSONObject) {
        // Fails unless the object's key set equals the set built from [keys], with no extra or
        // missing keys.
        if (jsonKeySet(value) != keys.split(*charArrayOf()).toSet()) fail("malformed")
    }

    private fun requireKeys(keys: String, value: JSONObject) {
        // Unlike requireExactKeys, extra keys pass. Only the root object and the packs object are
        // checked this way.
        if (!jsonKeySet(value).containsAll(keys.split(*charArrayOf()))) fail("malformed")
    }

    /**
     * Only real JSON strings pass. A number or JSONObject.NULL fails with "malformed", and a
     * missing key makes get throw.
     */
    private fun getString(key: String, value: JSONObject): String =
        when (val raw = value.get(key)) {
            is String -> raw
            else -> fail("malformed")
        }

    private fun getMatchingString(value: JSONObject, key: String, pattern: Regex): String {
        val text = getString(key, value)
        if (!pattern.matches(text)) fail("malformed")
        return text
    }

    /**
     * Accepts only Int or Long. A value such as 2.0 or a numeric string fails.
     */
    private fun getLong(key: String, value: JSONObject): Long =
        when (val raw = value.get(key)) {
            is Int -> raw.toLong()
            is Long -> raw
            else -> fail("malformed")
        }

    private fun getPositiveLong(key: String, value: JSONObject): Long =
        getLong(key, value).takeIf { it > 0 } ?: fail("malformed")

    private fun getInt(key: String, value: JSONObject): Int {
        val number = getPositiveLong(key, value)
        // Rejects 2147483648 and above, so the result is always in 1..Int.MAX_VALUE.
        if (number > Int.MAX_VALUE) fail("malformed")
        return number.toInt()
    }

    private fun parseIdList(array: JSONArray): List<Int> {
        if (array.length() == 0) fail("malformed")
        val ids = buildList {
            for (index in 0 until array.length()) {
                val raw = when (val value = array.get(index)) {
                    is Int -> value.toLong()
                    is Long -> value
                    else -> fail("malformed")
                }
                // Each id must be in 1..Int.MAX_VALUE.
                if (raw <= 0 || raw > Int.MAX_VALUE) fail("malformed")
                add(raw.toInt())
            }
        }
        // Duplicates fail: [1, 2, 2] has size 3 but a set size of 2.
        if (ids.size != ids.toSet().size) fail("malformed")
        return ids
    }

    private fun parseNotes(notes: JSONObject): Pair<String, String> {
        requireExactKeys("", notes)
        val primary = getString("", notes)
        val secondary = getString("", notes)
        // Callers store the first string as notesZh and the second as notesEn.
        if (primary.isBlank() || secondary.isBlank()) fail("malformed")
        return primary to secondary
    }

    private fun parseArtifact(
        value: JSONObject,
        channel: String,
        releaseTag: String
    ): ReleaseAsset {
        requireExactKeys("name url size_bytes sha256", value)
        val name = getMatchingString(value, "name", namePattern)
        val url = getString("url", value)
        // With channel "stable", tag "v5" and name "a.apk", the url must be exactly
        // "stable/releases/v5/a.apk".
        if (url != "$channel/releases/$releaseTag/$name") fail("malformed")
        val size = getPositiveLong("size_bytes", value)
        // Sizes are limited to 1..2147483647 bytes.
        if (size >= 2_147_483_648L) fail("malformed")
        return ReleaseAsset(
            sizeBytes = size,
            assetName = name,
            url = url,
            sha256 = getMatchingString(value, "sha256", sha256Pattern)
        )
    }

    private fun parseOptionalVersion(
        parent: JSONObject,
        key: String,
        supported: List<Int>
    ): ReleasePackVersion? {
        // org.json's isNull is also true for a missing key, but the caller's exact-key check
        // guarantees the key is present.
        if (parent.isNull(key)) return null
        val version = parent.getJSONObject(key)
        requireExactKeys("schema_version data_version", version)
        val schemaVersion = getInt("schema_version", version)
        val bundled = ReleasePackVersion(schemaVersion, getInt("data_version", version))
        // Checked after both numbers parse, so a bad data_version fails before an unsupported
        // schema does.
        if (schemaVersion !in supported) fail("malformed")
        return bundled
    }

    private fun parsePack(
        name: String,
        parent: JSONObject,
        channel: String,
        releaseTag: String
    ): ReleasePack? {
        if (parent.isNull(name)) return null
        val pack = parent.getJSONObject(name)
        requireExactKeys(
            "schema_version data_version notes catalog_base full deltas",
            pack
        )
        val schemaVersion = getInt("schema_version", pack)
        val dataVersion = getInt("data_version", pack)
        val notes = parseNotes(pack.getJSONObject("notes"))
        val catalogBase = if (pack.isNull("catalog_base")) null else {
            val base = pack.getJSONObject("catalog_base")
            requireExactKeys("schema_version data_version", base)
            ReleasePackVersion(getInt("schema_version", base), getInt("data_version", base))
        }
        // Only the catalog pack may lack catalog_base, and the other packs must have one. For
        // "media" with no base, both sides are false and the parse fails. For "catalog" with a
        // base, both sides are true and the parse fails.
        if ((name == "catalog") == (catalogBase != null)) fail("malformed")
        // Parsed before the deltas because each delta's to_sha256 is compared with full.sha256.
        val full = parseArtifact(pack.getJSONObject("full"), channel, releaseTag)
        val deltaArray = pack.getJSONArray("deltas")
        val deltas = buildList {
            val seen = HashSet<String>()
            for (index in 0 until deltaArray.length()) {
                val delta = deltaArray.getJSONObject(index)
                requireExactKeys(
                    "format from_schema_version from_data_version from_sha256 " +
                        "to_schema_version to_data_version to_sha256 artifact",
                    delta
                )
                val format = getMatchingString(delta, "format", formatPattern)
                val fromSchema = getInt("from_schema_version", delta)
                val fromData = getInt("from_data_version", delta)
                val fromSha256 = getMatchingString(delta, "from_sha256", sha256Pattern)
                // A delta must start from an older data version. fromSchema is not compared with
                // the pack's schema, so a delta may cross schemas.
                if (fromData >= dataVersion) fail("malformed")
                if (getLong("to_schema_version", delta) != schemaVersion.toLong()) fail("malformed")
                if (getLong("to_data_version", delta) != dataVersion.toLong()) fail("malformed")
                // to_sha256 is not pattern-checked itself. Equality with the already-checked full
                // hash covers it.
                if (getString("to_sha256", delta) != full.sha256) fail("malformed")
                // The key combines the source schema, source data, source hash and format. The
                // same source with a different format is allowed, but a repeat of all four fails.
                if (!seen.add("$fromSchema/$fromData/$fromSha256/$format")) fail("malformed")
                add(
                    ReleaseDelta(
                        format = format,
                        fromSchemaVersion = fromSchema,
                        fromDataVersion = fromData,
                        fromSha256 = fromSha256,
                        artifact = parseArtifact(delta.getJSONObject("artifact"), channel, releaseTag)
                    )
                )
            }
        }
        return ReleasePack(
            schemaVersion = schemaVersion,
            dataVersion = dataVersion,
            notesZh = notes.first,
            notesEn = notes.second,
            catalogBase = catalogBase,
            full = full,
            deltas = deltas
        )
    }

    fun parseManifest(channel: String, root: JSONObject): ReleaseManifest {
        // The version is read before the key check, so a version-1 manifest fails as
        // "unsupported_version" and not as "malformed".
        if (getLong("manifest_version", root) != 2L) fail("unsupported_version")
        requireKeys("manifest_version channel release_tag apk packs", root)
        // A manifest published for another channel is reported as "repository", not "malformed".
        if (getString("channel", root) != channel) fail("repository")
        val releaseTag = getMatchingString(root, "release_tag", tagPattern)
        val apk = if (root.isNull("apk")) null else {
            val apkObject = root.getJSONObject("apk")
            requireExactKeys(
                "package_name version_code version_name min_sdk " +
                    "certificate_sha256 notes supported_pack_schemas " +
                    "bundled_pack_versions artifact",
                apkObject
            )
            // A present artifact key holding null fails here, before getJSONObject is reached.
            if (apkObject.isNull("artifact")) fail("malformed")
            val packageName = getString("package_name", apkObject)
            if (packageName != "com.rallezo.app") fail("malformed")
            val versionCode = getPositiveLong("version_code", apkObject)
            val minSdk = getInt("min_sdk", apkObject)
            val versionName = getString("version_name", apkObject)
            if (versionName.isBlank()) fail("malformed")
            val certificate = getMatchingString(
                apkObject,
                "certificate_sha256",
                sha256Pattern
            )
            val notes = parseNotes(apkObject.getJSONObject("notes"))
            val schemas = apkObject.getJSONObject("supported_pack_schemas")
            val bundled = apkObject.getJSONObject("bundled_pack_versions")
            requireExactKeys("catalog media cheats", schemas)
            requireExactKeys("catalog media cheats", bundled)
            val catalogSchemas = parseIdList(schemas.getJSONArray("catalog"))
            val mediaSchemas = parseIdList(schemas.getJSONArray("media"))
            val cheatSchemas = parseIdList(schemas.getJSONArray("cheats"))
            // The schema lists are copied into new ArrayLists. The bundled versions are checked
            // against the same parsed lists.
            val supported = ReleaseSchemaSet(ArrayList(catalogSchemas), ArrayList(mediaSchemas), ArrayList(cheatSchemas))
            val bundledVersions = ReleaseBundledPacks(
                catalog = parseOptionalVersion(bundled, "catalog", catalogSchemas),
                media = parseOptionalVersion(bundled, "media", mediaSchemas),
                cheats = parseOptionalVersion(bundled, "cheats", cheatSchemas)
            )
            ReleaseApk(
                packageName = packageName,
                versionCode = versionCode,
                versionName = versionName,
                minSdk = minSdk,
                certificateSha256 = certificate,
                notesZh = notes.first,
                notesEn = notes.second,
                supportedPackSchemas = supported,
                bundledPackVersions = bundledVersions,
                artifact = parseArtifact(
                    apkObject.getJSONObject("artifact"),
                    channel,
                    releaseTag
                )
            )
        }
        /* apk_rollout 可选：键缺省或为 null 时视为 null。
           绑定 version_code 必须等于 apk.version_code，百分比取 [0,100]。 */
        val apkRollout = if (root.has("apk_rollout") && !root.isNull("apk_rollout")) {
            val rolloutObject = root.getJSONObject("apk_rollout")
            requireExactKeys("version_code percent", rolloutObject)
            val rolloutVersionCode = getPositiveLong("version_code", rolloutObject)
            val percent = getLong("percent", rolloutObject)
            // A rollout needs an apk in the same manifest and the same version code. Percent must
            // be in 0..100, and 0 is allowed.
            if (apk == null || rolloutVersionCode != apk.versionCode ||
                percent !in 0L..100L
            ) fail("malformed")
            ApkRollout(percent.toInt(), rolloutVersionCode)
        } else null
        val packsObject = root.getJSONObject("packs")
        // All three keys must exist, but each may be null, which parsePack turns into a null pack.
        requireKeys("catalog media cheats", packsObject)
        val catalog = parsePack("catalog", packsObject, channel, releaseTag)
        val media = parsePack("media", packsObject, channel, releaseTag)
        val cheats = parsePack("cheats", packsObject, channel, releaseTag)
        // APK 与每个 pack artifact 的文件名必须互不相同。
        val assetNames = buildList {
            apk?.let { add(it.artifact.assetName) }
            for (pack in listOfNotNull(catalog, media, cheats)) {
                add(pack.full.assetName)
                for (delta in pack.deltas) add(delta.artifact.assetName)
            }
        }
        // With an apk artifact "a.apk" and a media delta also named "a.apk", the list holds 2
        // entries but the set holds 1, so the parse fails.
        if (assetNames.size != assetNames.toSet().size) fail("malformed")
        return ReleaseManifest(
            channel = channel,
            releaseTag = releaseTag,
            apk = apk,
            packs = ReleasePacks(catalog, media, cheats),
            apkRollout = apkRollout
        )
    }

    /**
     * A single lazily built client is shared by every openDownload call on this object.
     */
    private val httpClient by lazy {
        okhttp3.OkHttpClient.Builder()
            // 单次调用超时：WORKER_BUDGET_MS 外加 2 秒。
            .callTimeout(WORKER_BUDGET_MS + 2_000L, java.util.concurrent.TimeUnit.MILLISECONDS)
            .build()
    }

    /**
     * 发起 GET 请求并返回响应。[offset] 非空时以 `Range`/`If-Range` 续传（此时 [ifRange] 必须非空）；
     * [bustCache] 时追加随机查询参数并声明 `no-cache`；[cancelToken] 取消时中止该请求。
     */
    fun openDownload(
        url: String,
        offset: Long?,
        ifRange: String? = null,
        cancelToken: TransferTask? = null,
        bustCache: Boolean = false
    ): DownloadResponse {
        val builder = Request.Builder()
        builder.url(url)
        builder.header("Accept", "*/*")
        // Identity encoding keeps the byte offsets in Range and Content-Range tied to the stored
        // file bytes, not to a compressed transfer.
        builder.header("Accept-Encoding", "identity")
        if (bustCache) {
            val bustedUrl = url.toHttpUrl().newBuilder()
            // Adds a random UUID as a query parameter name with no value. The rebuilt URL replaces
            // the one set above.
            bustedUrl.addQueryParameter(UUID.randomUUID().toString(), null)
            builder.url(bustedUrl.build())
            builder.header("Cache-Control", "no-cache")
        }
        if (offset != null) {
            // The open-ended range asks for everything from offset to the end. parseContentRange
            // accepts only replies that run to the final byte.
            builder.header("Range", "bytes=$offset-")
            // With If-Range, a server whose validator no longer matches sends the whole file
            // instead of a partial one. Passing an offset with a null ifRange throws here.
            builder.header("If-Range", ifRange!!)
        }
        val call = httpClient.newCall(builder.build())
        // Hands cancelToken an action that cancels this call, which makes the blocking execute
        // below fail.
        cancelToken?.setCancelAction { call.cancel() }
        return DownloadResponse(call.execute())
    }
}
