package app.platform

import app.bridge.CatalogDefaults

/**
 * Static catalog of platforms, cores and the profiles they reference.
 */
class PlatformCatalog {
    /**
     * The whole catalog is one untyped map, so every reader casts what it reads. A missing key
     * fails at `getValue`, and a wrong type fails at the cast. Sections are linked only by
     * matching key strings. For example, the gba platform's saveProfile key "gba-v1" must equal an
     * entry key in "saveProfiles". Its capabilities entry maps core "mgba-gba" to
     * "mgba-gba-verified", which must exist in "capabilities". Renaming a key on one side breaks
     * the other side silently. An empty "defaultCore" paired with "pendingSelection" true marks a
     * platform where no core is chosen yet. gb has two candidate cores and no default, and sfc and
     * ps1 have no candidates at all. The "inputProfiles" and "systemFiles" sections come from
     * `CatalogDefaults`, so their keys, such as "gba-bios", must line up with entries built there.
     */
    val data: Map<String, Any?> = mapOf(
        Pair("schema", 1),
        Pair("platforms", listOf(
            mapOf(
                Pair("key", "gba"),
                Pair("aliases", listOf<String>()),
                Pair("nameKeys", mapOf(Pair("zh", "platform.gba"), Pair("en", "platform.gba"))),
                Pair("availability", "public"),
                Pair("presentation", mapOf(Pair("key", "gba"), Pair("revision", 1))),
                Pair("content", mapOf(Pair("kind", "cartridge"), Pair("extensions", listOf<String>("gba")), Pair("containers", listOf<String>("zip", "7z")), Pair("identify", "gba"), Pair("loadProfile", "cartridge"))),
                Pair("catalogSources", listOf<String>("gba")),
                Pair("launch", mapOf(Pair("kind", "builtin_libretro"), Pair("candidateCores", listOf<String>("mgba-gba")), Pair("defaultCore", "mgba-gba"), Pair("pendingSelection", false))),
                Pair("systemFiles", listOf<String>("gba-bios")),
                Pair("inputProfile", mapOf(Pair("key", "gba"), Pair("revision", 1))),
                Pair("saveProfile", mapOf(Pair("key", "gba-v1"), Pair("revision", 1))),
                Pair("settings", mapOf(Pair("key", "gba-defaults"), Pair("revision", 1))),
                Pair("capabilities", mapOf(Pair("mgba-gba", "mgba-gba-verified"))),
                Pair("packs", mapOf(Pair("catalog", "catalog"), Pair("cheats", "cheats"), Pair("media", "media")))
            ),
            mapOf(
                Pair("key", "gb"),
                Pair("aliases", listOf<String>("gbc", "dmg", "cgb")),
                Pair("nameKeys", mapOf(Pair("zh", "platform.gb"), Pair("en", "platform.gb"))),
                Pair("availability", "internal"),
                Pair("presentation", mapOf(Pair("key", "gb"), Pair("revision", 1))),
                Pair("content", mapOf(Pair("kind", "cartridge"), Pair("extensions", listOf<String>("gb", "gbc")), Pair("containers", listOf<String>("zip", "7z")), Pair("identify", "gb"), Pair("loadProfile", "cartridge"))),
                Pair("catalogSources", listOf<String>("gb")),
                Pair("launch", mapOf(Pair("kind", "builtin_libretro"), Pair("candidateCores", listOf<String>("mgba-gb", "sameboy-gb")), Pair("defaultCore", ""), Pair("pendingSelection", true))),
                Pair("systemFiles", listOf<String>("gb-bios")),
                Pair("inputProfile", mapOf(Pair("key", "gb"), Pair("revision", 1))),
                Pair("saveProfile", mapOf(Pair("key", "gb-v1"), Pair("revision", 1))),
                Pair("settings", mapOf(Pair("key", "gb-defaults"), Pair("revision", 1))),
                Pair("capabilities", mapOf(Pair("mgba-gb", "mgba-gb-verified"), Pair("sameboy-gb", "sameboy-gb-verified"))),
                Pair("packs", mapOf(Pair("catalog", "catalog"), Pair("cheats", "cheats"), Pair("media", "media-gb")))
            ),
            mapOf(
                Pair("key", "sfc"),
                Pair("aliases", listOf<String>("snes")),
                Pair("nameKeys", mapOf(Pair("zh", "platform.sfc"), Pair("en", "platform.sfc"))),
                Pair("availability", "coming_soon"),
                Pair("presentation", mapOf(Pair("key", "sfc"), Pair("revision", 1))),
                Pair("content", mapOf(Pair("kind", "cartridge"), Pair("extensions", listOf<String>("sfc", "smc")), Pair("containers", listOf<String>("zip", "7z")), Pair("identify", "sfc"), Pair("loadProfile", "cartridge"))),
                Pair("catalogSources", listOf<String>("sfc")),
                Pair("launch", mapOf(Pair("kind", "builtin_libretro"), Pair("candidateCores", listOf<String>()), Pair("defaultCore", ""), Pair("pendingSelection", true))),
                Pair("systemFiles", listOf<String>()),
                Pair("inputProfile", mapOf(Pair("key", "sfc"), Pair("revision", 1))),
                Pair("saveProfile", mapOf(Pair("key", "sfc-v1"), Pair("revision", 1))),
                Pair("settings", mapOf(Pair("key", "sfc-defaults"), Pair("revision", 1))),
                Pair("capabilities", mapOf<String, String>()),
                Pair("packs", mapOf(Pair("catalog", "catalog"), Pair("cheats", "cheats"), Pair("media", "media-sfc")))
            ),
            mapOf(
                Pair("key", "ps1"),
                Pair("aliases", listOf<String>()),
                Pair("nameKeys", mapOf(Pair("zh", "platform.ps1"), Pair("en", "platform.ps1"))),
                Pair("availability", "coming_soon"),
                Pair("presentation", mapOf(Pair("key", "ps1"), Pair("revision", 1))),
                Pair("content", mapOf(Pair("kind", "disc_set"), Pair("extensions", listOf<String>("cue", "m3u")), Pair("containers", listOf<String>()), Pair("identify", "ps1"), Pair("loadProfile", "disc_set"))),
                Pair("catalogSources", listOf<String>("ps1")),
                Pair("launch", mapOf(Pair("kind", "builtin_libretro"), Pair("candidateCores", listOf<String>()), Pair("defaultCore", ""), Pair("pendingSelection", true))),
                Pair("systemFiles", listOf<String>("ps1-bios")),
                Pair("inputProfile", mapOf(Pair("key", "ps1"), Pair("revision", 1))),
                Pair("saveProfile", mapOf(Pair("key", "ps1-v1"), Pair("revision", 1))),
                Pair("settings", mapOf(Pair("key", "ps1-defaults"), Pair("revision", 1))),
                Pair("capabilities", mapOf<String, String>()),
                Pair("packs", mapOf(Pair("catalog", "catalog"), Pair("cheats", "cheats"), Pair("media", "media-ps1")))
            )
        )),
        Pair("cores", listOf(
            mapOf(
                Pair("key", "mgba-gba"),
                Pair("platforms", listOf<String>("gba")),
                Pair("library", "libmgba_libretro.so"),
                Pair("abis", listOf<String>("arm64-v8a")),
                Pair("source", "android/emulator/build.gradle: mgba source + patches"),
                Pair("statePolicy", "mgba"),
                Pair("graphics", "software"),
                Pair("environmentCallbacks", listOf<String>()),
                Pair("declaredCapabilities", listOf<String>("save_state", "battery", "rewind", "run_ahead", "cheats")),
                Pair("buildAudiences", listOf<String>("public", "internal")),
                Pair("fixture", false)
            ),
            mapOf(
                Pair("key", "mgba-gb"),
                Pair("platforms", listOf<String>("gb")),
                Pair("library", "libmgba_gb_libretro.so"),
                Pair("abis", listOf<String>("arm64-v8a")),
                Pair("source", "PF-00 #386: mGBA 0.10.5 M_CORE_GB, artifact libmgba_gb_libretro.so"),
                Pair("statePolicy", "mgba-keep-savedata"),
                Pair("graphics", "software"),
                Pair("environmentCallbacks", listOf<String>("SET_PIXEL_FORMAT", "GET_VARIABLE", "SET_VARIABLES")),
                Pair("declaredCapabilities", listOf<String>("save_state", "battery", "cheats")),
                Pair("buildAudiences", listOf<String>("internal")),
                Pair("fixture", false)
            ),
            mapOf(
                Pair("key", "sameboy-gb"),
                Pair("platforms", listOf<String>("gb")),
                Pair("library", "libsameboy_libretro.so"),
                Pair("abis", listOf<String>("arm64-v8a")),
                Pair("source", "PF-00 #386: SameBoy 26a56bd6, Expat, GB_DISABLE_CHEATS"),
                Pair("statePolicy", "sram-restore"),
                Pair("graphics", "software"),
                Pair("environmentCallbacks", listOf<String>("SET_PIXEL_FORMAT", "GET_VARIABLE", "SET_VARIABLES")),
                Pair("declaredCapabilities", listOf<String>("save_state", "battery")),
                Pair("buildAudiences", listOf<String>("internal")),
                Pair("fixture", false)
            )
        )),
        Pair("presentationProfiles", listOf(
            mapOf(
                Pair("key", "gba"),
                Pair("revision", 1),
                Pair("exhibit", mapOf(Pair("kind", "cartridge"), Pair("model", "res://models/gba_cartridge.glb"), Pair("bounds", listOf<Number>(1.53900003, 0.89774999, 0.24624002)), Pair("pivot", listOf<Number>(0, 0.024440005, 0)))),
                Pair("label", mapOf(Pair("surface", "Label"), Pair("rect", listOf<Any>()), Pair("aspect", 1.9545454545454546))),
                Pair("boxes", listOf(
                    mapOf(Pair("key", "square"), Pair("height", 127), Pair("depth", 22), Pair("fallbackAspect", 1.01), Pair("regions", listOf<String>("us", "eu"))),
                    mapOf(Pair("key", "wide"), Pair("height", 85), Pair("depth", 20), Pair("fallbackAspect", 1.61), Pair("regions", listOf<String>("jp"))),
                    mapOf(Pair("key", "tall"), Pair("height", 115), Pair("depth", 20), Pair("fallbackAspect", 0.77), Pair("regions", listOf<String>()))
                )),
                Pair("spineTemplate", "gba"),
                Pair("backTemplate", "gba"),
                Pair("marks", mapOf(Pair("zh", "GAME BOY ADVANCE"), Pair("en", "GAME BOY ADVANCE"))),
                Pair("placeholder", "gba"),
                Pair("boardProfiles", mapOf<String, Any>())
            ),
            mapOf(
                Pair("key", "gb"),
                Pair("revision", 1),
                Pair("exhibit", mapOf(Pair("kind", "cartridge"), Pair("model", "res://platform/models/gb-dmg-cartridge.glb"), Pair("bounds", listOf<Number>(0.057, 0.008, 0.065)), Pair("pivot", listOf<Number>(0.0, 0.0, 0.0)))),
                Pair("label", mapOf(Pair("surface", "Label"), Pair("rect", listOf<Any>()), Pair("aspect", 1.4))),
                Pair("boxes", listOf(
                    mapOf(Pair("key", "square"), Pair("height", 110), Pair("depth", 18), Pair("fallbackAspect", 0.92), Pair("regions", listOf<String>("us", "eu"))),
                    mapOf(Pair("key", "wide"), Pair("height", 78), Pair("depth", 16), Pair("fallbackAspect", 1.48), Pair("regions", listOf<String>("jp"))),
                    mapOf(Pair("key", "tall"), Pair("height", 100), Pair("depth", 16), Pair("fallbackAspect", 0.7), Pair("regions", listOf<String>()))
                )),
                Pair("spineTemplate", "gb"),
                Pair("backTemplate", "gb"),
                Pair("marks", mapOf(Pair("zh", "GAME BOY"), Pair("en", "GAME BOY"))),
                Pair("placeholder", "gb"),
                Pair("boardProfiles", mapOf<String, Any>())
            ),
            mapOf(
                Pair("key", "sfc"),
                Pair("revision", 1),
                Pair("exhibit", mapOf(Pair("kind", "cartridge"), Pair("model", ""), Pair("bounds", listOf<Number>()), Pair("pivot", listOf<Number>()))),
                Pair("label", mapOf(Pair("surface", ""), Pair("rect", listOf<Any>()), Pair("aspect", 0))),
                Pair("boxes", listOf<Any>()),
                Pair("spineTemplate", "sfc"),
                Pair("backTemplate", "sfc"),
                Pair("marks", mapOf(Pair("zh", "SFC"), Pair("en", "SFC"))),
                Pair("placeholder", "sfc"),
                Pair("boardProfiles", mapOf<String, Any>())
            ),
            mapOf(
                Pair("key", "ps1"),
                Pair("revision", 1),
                Pair("exhibit", mapOf(Pair("kind", "disc"), Pair("model", ""), Pair("bounds", listOf<Number>()), Pair("pivot", listOf<Number>()))),
                Pair("label", mapOf(Pair("surface", ""), Pair("rect", listOf<Any>()), Pair("aspect", 0))),
                Pair("boxes", listOf<Any>()),
                Pair("spineTemplate", "ps1"),
                Pair("backTemplate", "ps1"),
                Pair("marks", mapOf(Pair("zh", "PS1"), Pair("en", "PS1"))),
                Pair("placeholder", "ps1"),
                Pair("boardProfiles", mapOf<String, Any>())
            )
        )),
        Pair("inputProfiles", CatalogDefaults.inputProfiles()),
        Pair("saveProfiles", listOf(
            mapOf(Pair("key", "gba-v1"), Pair("revision", 1), Pair("status", "existing"), Pair("statePolicy", "mgba")),
            mapOf(Pair("key", "gb-v1"), Pair("revision", 1), Pair("status", "existing"), Pair("statePolicy", "pmst2-gb-v1")),
            mapOf(Pair("key", "sfc-v1"), Pair("revision", 1), Pair("status", "pending"), Pair("statePolicy", "pending")),
            mapOf(Pair("key", "ps1-v1"), Pair("revision", 1), Pair("status", "pending"), Pair("statePolicy", "pending"))
        )),
        Pair("settings", listOf(
            mapOf(Pair("key", "gba-defaults"), Pair("revision", 1), Pair("status", "existing")),
            mapOf(Pair("key", "gb-defaults"), Pair("revision", 1), Pair("status", "pending")),
            mapOf(Pair("key", "sfc-defaults"), Pair("revision", 1), Pair("status", "pending")),
            mapOf(Pair("key", "ps1-defaults"), Pair("revision", 1), Pair("status", "pending"))
        )),
        Pair("capabilities", listOf(
            mapOf(Pair("key", "mgba-gba-verified"), Pair("verified", listOf<String>("save_state", "battery", "rewind", "run_ahead", "cheats")), Pair("evidence", "existing GBA contracts; PF-20 revalidates integration")),
            mapOf(Pair("key", "mgba-gb-verified"), Pair("verified", listOf<String>("save_state", "battery", "cheats")), Pair("evidence", "PF-00 #386 host evidence; SRAM group gb-sram-8k, RTC isolated")),
            mapOf(Pair("key", "sameboy-gb-verified"), Pair("verified", listOf<String>("save_state", "battery")), Pair("evidence", "PF-00 #386 host evidence; cheats unavailable, RTC isolated, XRGB8888"))
        )),
        Pair("loadProfiles", listOf(
            mapOf(Pair("key", "cartridge"), Pair("kind", "cartridge"), Pair("slots", listOf<Any>())),
            mapOf(Pair("key", "disc_set"), Pair("kind", "disc_set"), Pair("slots", listOf<Any>())),
            mapOf(Pair("key", "multipart"), Pair("kind", "multipart"), Pair("slots", listOf<Any>()))
        )),
        Pair("identifiers", listOf(
            mapOf(Pair("key", "gba"), Pair("status", "existing")),
            mapOf(Pair("key", "gb"), Pair("status", "pending")),
            mapOf(Pair("key", "sfc"), Pair("status", "pending")),
            mapOf(Pair("key", "ps1"), Pair("status", "pending"))
        )),
        Pair("catalogSources", listOf(
            mapOf(Pair("key", "gba"), Pair("subsystems", listOf<String>("gba"))),
            mapOf(Pair("key", "gb"), Pair("subsystems", listOf<String>("dmg", "cgb"))),
            mapOf(Pair("key", "sfc"), Pair("subsystems", listOf<String>("sfc"))),
            mapOf(Pair("key", "ps1"), Pair("subsystems", listOf<String>("ps1")))
        )),
        Pair("systemFiles", CatalogDefaults.systemFiles())
    )

    companion object {
        // Kotlin's default `lazy` is synchronized. The catalog is built once, on the first read of
        // `value`, and every later caller on any thread shares that one instance.
        val catalogHolder: Lazy<PlatformCatalog> = lazy { PlatformCatalog() }

        // Exactly one side of the result is set. Either the wrapped platform comes back with a
        // null reason, or null comes back with one of "unknown_platform", "coming_soon" or
        // "internal_platform". Only entries whose availability is neither "coming_soon" nor
        // "internal" resolve; in this catalog that is gba alone.
        fun resolvePlatform(catalog: PlatformCatalog, platformKey: String): PlatformResolution {
            // The input may be a platform key or an alias, so callers can pass either form. The
            // first matching entry in list order wins, which makes the order of "platforms" part
            // of the lookup rule.
            val key = catalog.findPlatformKey(platformKey)
                ?: return PlatformResolution(null, "unknown_platform")
            // This `first` cannot throw. `findPlatformKey` took the key from this same "platforms"
            // list, and `data` is a read-only map built once per instance. If lookup ever moves to
            // another source, this call would need `firstOrNull` and its own failure reason.
            val entry = catalog.getSection("platforms").first { it["key"] == key }
            // This wraps the raw entry map. The wrapper is returned only when the availability
            // checks below let the entry through.
            val platform = Fields(entry)
            // The "coming_soon" check runs before the "internal" check. Each entry holds a single
            // availability value, so at most one branch can match and the order does not change
            // the outcome.
            return when {
                // This check relies on every platform entry having a String "availability". A
                // missing field throws NoSuchElementException from `getValue`, and a non-String
                // value throws ClassCastException. Neither becomes a resolution reason.
                entry.getValue("availability") as String == "coming_soon" ->
                    PlatformResolution(null, "coming_soon")

                // Entries marked "internal" are refused here without regard to the cores'
                // "buildAudiences". So gb reports "internal_platform" even though both of its
                // cores list the internal audience.
                entry.getValue("availability") as String == "internal" ->
                    PlatformResolution(null, "internal_platform")

                else -> PlatformResolution(platform)
            }
        }
    }


    /** Matches the lowercased name against platform keys, or the raw name against aliases. */
    fun findPlatformKey(name: String): String? =
        getSection("platforms").firstOrNull { entry ->
            entry["key"] == name.lowercase() ||
                    (entry.getValue("aliases") as List<String>).any { it == name }
        }?.get("key") as String?

    fun getSection(section: String): List<Map<String, Any?>> =
        data.getValue(section) as List<Map<String, Any?>>
}
