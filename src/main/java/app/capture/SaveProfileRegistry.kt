/*
 * Declares three fixed save profiles (GBA, GB and a synthetic two-card one) and indexes them by
 * key for lookup. Each profile pairs the persistent resources kept on disk with one battery
 * compatibility entry per resource and one state policy per core. Kotlin initialises the object's
 * properties top to bottom, so profilesById must stay below the three profiles it reads. If two
 * keys ever matched, associateBy would keep only the later profile.
 */
package app.capture

/**
 * 内置档案注册表。仅数据。
 */
internal object SaveProfileRegistry {

    val gbaProfile: SaveProfile = run {
        // The flat layout goes with containerVersion 1 below, while both tree-layout profiles use
        // version 2.
        val layout = SaveLayout.LEGACY_FLAT
        val resources = listOf(PersistentResource("sram", "srm"))
        val note = "existing GBA .srm path; single core"
        // Isolated sharing comes with a null group name, in contrast to the GB SRAM entry, which
        // names a shared group.
        val sharing = CoreSharing.CORE_ISOLATED
        val cores = listOf("mgba-gba")
        val battery = listOf(BatteryCompatibility("sram", sharing, null, cores, note))
        SaveProfile(
            key = "gba-v1",
            platform = "gba",
            layout = layout,
            containerVersion = 1,
            resources = resources,
            battery = battery,
            shot = ShotSpec(240, 160),
            cores = listOf(
                CoreStatePolicy("mgba-gba", "mgba-gba-0.10.5", StateBudget(397312, 8388608), "mgba")
            ),
        )
    }

    val gbProfile: SaveProfile = run {
        val layout = SaveLayout.PROFILE_TREE
        val resources = listOf(
            PersistentResource("sram", "sram.bin"),
            PersistentResource("rtc", "rtc.bin"),
        )
        // Only the SRAM entry shares across cores; the RTC entry below stays isolated even though
        // it lists the same two cores.
        val sharing = CoreSharing.SHARED_GROUP
        val cores = listOf("mgba-gb", "sameboy-gb")
        val battery = listOf(
            BatteryCompatibility(
                "sram", sharing, "gb-sram-8k", cores,
                "deliveries/386/followup-rtc.json; delivery.md §互通 SRAM 8192 gb-sram-8k"
            ),
            BatteryCompatibility(
                "rtc", CoreSharing.CORE_ISOLATED, null, cores,
                "deliveries/386/followup-rtc.json; delivery.md §RTC 隔离（未知/不通→隔离）"
            ),
        )
        // The core ids in these policies match the cores list above, one policy per core.
        SaveProfile(
            key = "gb-v1",
            platform = "gb",
            layout = layout,
            containerVersion = 2,
            resources = resources,
            battery = battery,
            shot = ShotSpec(160, 144),
            cores = listOf(
                CoreStatePolicy("mgba-gb", "mgba-gb-0.10.5", StateBudget(1, 524288), "keep-savedata"),
                CoreStatePolicy("sameboy-gb", "sameboy-26a56bd6", StateBudget(1, 524288), "sram-restore"),
            ),
        )
    }

    /**
     * 合成的双卡槽档案，非真实 GB/GBA 数据。
     */
    val synthDualcardProfile: SaveProfile = SaveProfile(
        key = "synth-dualcard-v1",
        platform = "synth",
        layout = SaveLayout.PROFILE_TREE,
        containerVersion = 2,
        resources = listOf(
            PersistentResource("card0", "card0.bin"),
            PersistentResource("card1", "card1.bin"),
        ),
        battery = listOf(
            BatteryCompatibility("card0", CoreSharing.CORE_ISOLATED, null, emptyList(), "synthetic; unknown→isolate"),
            BatteryCompatibility("card1", CoreSharing.CORE_ISOLATED, null, emptyList(), "synthetic; unknown→isolate"),
        ),
        shot = ShotSpec(160, 144),
        cores = listOf(
            CoreStatePolicy("synth-core-a", "synth-a-1", StateBudget(1, 65536), "sram-restore"),
            CoreStatePolicy("synth-core-b", "synth-b-1", StateBudget(1, 65536), "sram-restore"),
        ),
    )

    /** 按 [SaveProfile.key] 索引，初始化时构建一次。 */
    val profilesById: Map<String, SaveProfile> =
        listOf(gbaProfile, gbProfile, synthDualcardProfile).associateBy { it.key }

    /** 按 key 查档案；未知 key 返回 null。 */
    @JvmStatic
    fun findProfile(key: String): SaveProfile? = profilesById[key]

    fun find(key: String): SaveProfile? = findProfile(key)

    /** The profiles in registry order, as the sync code checks them: GBA first, then GB. */
    val primary: SaveProfile get() = gbaProfile
    /**
     * A getter that returns the same gbProfile instance on every read, just as primary does for
     * gbaProfile.
     */
    val secondary: SaveProfile get() = gbProfile

    /** The GBA profile, the one a plain .srm save has. */
    @JvmField
    val DEFAULT: SaveProfile = gbaProfile
}
