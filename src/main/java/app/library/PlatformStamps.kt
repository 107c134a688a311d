/*
 * Builds a Stamp for the gba platform from the shared platform catalog and the database's state
 * version, and splices that stamp into JSON object text. buildStamp reads the catalog's platforms
 * and presentationProfiles sections to find the matching profile and its placeholder. injectStamp
 * then appends the stamp's fields through Stamp.appendJson. The object also holds change event
 * name lists.
 */
package app.library

import app.platform.PlatformCatalog
import app.platform.PresentationRef

/**
 * 由平台标识（如 "gba"）及其展示配置构造戳，并注入到 JSON 中。
 */
object PlatformStamps {
    /** 变更事件名。 */
    @JvmField val CHANGE_EVENTS: List<String> = listOf(
        "favorite_changed", "library_changed",
        "cartridges_changed",
    )

    /** 仅含 library_changed 的事件列表。 */
    val ALWAYS_REFRESH: List<String> = listOf("library_changed")

    /** 按 gba 平台的展示配置构建戳；找不到配置时抛出 unknown_platform。 */
    fun buildStamp(db: LibraryDatabase?): Stamp {
        val snapshot = db
        // With no database, the data generation is 0.
        val dataGeneration = snapshot?.stateVersion ?: 0L
        val holder = PlatformCatalog.catalogHolder
        val catalog = holder.value
        val key = catalog.findPlatformKey("gba")
        val presentation =
            if (key != null) {
                @Suppress("UNCHECKED_CAST")
                val entry = (catalog.getSection("platforms") as List<Map<String, Any?>>)
                    .first { it["key"] == key }
                @Suppress("UNCHECKED_CAST")
                val pres = entry.getValue("presentation") as Map<String, Any?>
                val presentationKey = pres.getValue("key") as String
                val presentationRevision = (pres.getValue("revision") as Number).toInt()
                @Suppress("UNCHECKED_CAST")
                val profiles = catalog.getSection("presentationProfiles") as List<Map<String, Any?>>
                // A profile must match both key and revision. A missing profile or a non-string
                // placeholder leaves presentation null.
                val profile = profiles.find {
                    it["key"] == presentationKey &&
                        (it["revision"] as Number).toInt() == presentationRevision
                }
                val placeholder = profile?.get("placeholder") as? String
                if (profile != null && placeholder != null) {
                    PresentationRef(key, presentationKey, presentationRevision, placeholder)
                } else null
            } else null
        // Every null result from the lookup ends here as
        // IllegalStateException("unknown_platform").
        val ref = presentation ?: throw IllegalStateException("unknown_platform")
        return Stamp(
            platform = ref.platform,
            presentationKey = ref.key,
            presentationRevision = ref.revision,
            placeholder = ref.placeholder,
            dataGeneration = dataGeneration,
        )
    }

    /**
     * 把戳字段插入 JSON 对象末尾的 `}` 之前。
     * 不以 `}` 结尾、为空对象或已含 data_generation 的输入按原样返回。
     */
    @JvmStatic
    fun injectStamp(json: String, stamp: Stamp): String {
        // Text that does not end in '}' is returned unchanged. So is the empty object, which would
        // otherwise gain a leading comma.
        if (!json.endsWith("}") || json == "{}") return json
        // An existing data_generation field keeps a second call from adding the fields twice.
        if (json.contains("\"data_generation\":")) return json
        // For {"id":1} with generation 5, the result is
        // {"id":1,"platform":…,"presentation":{…},"data_generation":5}.
        val base = json.dropLast(1)
        val builder = StringBuilder()
        stamp.appendJson(builder)
        return base + builder.toString() + "}"
    }
}
