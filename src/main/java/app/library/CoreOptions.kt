/*
 * Turns stored option settings, keyed by display names and holding either labels or engine values,
 * into engine values, and merges per-game overrides with global settings. buildSettings resolves
 * each option through resolveOption, which tries the override and otherwise falls back to
 * resolveOrDefault. That in turn uses translateValue and then defaultOptionValue. findStoredKey
 * runs the other way, turning a token into the label used for storage, and displayNameOf links
 * emulator keys to the display keys used in both directions. The only state is the constant
 * tables, so calls can come in any order.
 */
package app.library

/** Emulator option keys, in order. */
object CoreOptions {
    /**
     * buildOptionMap follows this order for its insertion order, and it applies `!!` to
     * displayNameOf, so every entry here must have a case there or the call throws.
     */
    val optionKeys = listOf(
        "picture", "frame_blend", "run_ahead", "color", "scale", "overlay",
        "turbo", "fast_forward", "rewind", "fps", "fps_position",
        "select_release", "keymap",
        "rumble", "motion_sensitivity",
    )

    /** Setting name -> (label -> core value). */
    val optionValues: Map<String, Map<String, String>> = mapOf(
        "光照" to (0..10).associate { it.toString() to it.toString() },
        "画面效果" to linkedMapOf("清晰" to "sharp", "柔和" to "soft", "lcd3x" to "lcd3x", "retro-v2" to "retro-v2", "lcd-grid-v2" to "lcd-grid-v2", "dot" to "dot"),
        "帧间混合" to linkedMapOf("关" to "off", "开" to "on"),
        "Run Ahead" to linkedMapOf("关闭" to "off", "1 帧" to "1", "2 帧" to "2"),
        "GBA 调色" to linkedMapOf("关" to "off", "开" to "on"),
        "缩放" to linkedMapOf("保持比例" to "fit", "保持比例放到最大" to "fit", "整数倍" to "integer", "全屏" to "fullscreen"),
        "遮罩" to linkedMapOf("关" to "off", "开" to "on"),
        "Select 松手确认" to linkedMapOf("关" to "off", "开" to "on"),
        "连发速度" to linkedMapOf("慢" to "slow", "中" to "mid", "快" to "fast"),
        "快进倍率" to linkedMapOf("2 倍" to "2", "3 倍" to "3", "4 倍" to "4"),
        "回溯" to linkedMapOf("开" to "on", "关" to "off"),
        "显示帧率" to linkedMapOf("关" to "off", "开" to "on"),
        "帧率显示位置" to linkedMapOf("左上" to "top_left", "右上" to "top_right", "左下" to "bottom_left", "右下" to "bottom_right"),
        "震动" to linkedMapOf("关" to "off", "开" to "on"),
        "体感灵敏度" to linkedMapOf("低" to "low", "中" to "mid", "高" to "high"),
        "体感来源" to linkedMapOf("自动" to "auto", "陀螺仪" to "gyroscope", "重力感应" to "accelerometer"),
        "卡带时钟偏移" to (-743..743).associate { it.toString() to it.toString() },
    )

    /**
     * 把 raw options + 文件级 overrides 合成 "composed" 设置：
     * 启用/值/字符串三层都按 游戏覆盖 > 全局 fallback > 引擎默认 走。
     */
    fun buildSettings(
        settings: Map<String, String>,
        overrides: Map<String, String>,
    ): ComposedSettings {
        // Each pair holds the value and whether a usable game override supplied it.
        val pictureEffective = resolveOption(overrides, settings, "画面效果")
        val frameBlendEffective = resolveOption(overrides, settings, "帧间混合")
        val runAheadEffective = resolveOption(overrides, settings, "Run Ahead")
        val colorEffective = resolveOption(overrides, settings, "GBA 调色")
        val scaleEffective = resolveOption(overrides, settings, "缩放")
        val overlayEffective = resolveOption(overrides, settings, "遮罩")
        val selectReleaseEffective = resolveOption(overrides, settings, "Select 松手确认")
        val turboEffective = resolveOption(overrides, settings, "连发速度")
        val fastForwardEffective = resolveOption(overrides, settings, "快进倍率")
        val rewindEffective = resolveOption(overrides, settings, "回溯")
        val fpsEffective = resolveOption(overrides, settings, "显示帧率")
        val fpsPositionEffective = resolveOption(overrides, settings, "帧率显示位置")
        // 按键映射表 has no optionValues table, but translateValue passes its raw string through, so
        // any non-blank keymap override counts as applied.
        val keymapEffective = resolveOption(overrides, settings, "按键映射表")
        val rumbleEffective = resolveOption(overrides, settings, "震动")
        val motionSensitivityEffective = resolveOption(overrides, settings, "体感灵敏度")

        // Collects the emulator keys whose value came from the game, in this listing's order. For
        // example, overrides["回溯"] = "关" translates to "off" with true, so "rewind" is included.
        val gameEnabledKeys = listOf(
            "picture" to pictureEffective.second,
            "frame_blend" to frameBlendEffective.second,
            "run_ahead" to runAheadEffective.second,
            "color" to colorEffective.second,
            "scale" to scaleEffective.second,
            "overlay" to overlayEffective.second,
            "turbo" to turboEffective.second,
            "fast_forward" to fastForwardEffective.second,
            "rewind" to rewindEffective.second,
            "fps" to fpsEffective.second,
            "fps_position" to fpsPositionEffective.second,
            "select_release" to selectReleaseEffective.second,
            "keymap" to keymapEffective.second,
            "rumble" to rumbleEffective.second,
            "motion_sensitivity" to motionSensitivityEffective.second,
        ).filter { it.second }.map { it.first }

        // These values ignore overrides entirely and read only the global settings, with the
        // engine default filling any gap.
        val pictureDefault = resolveOrDefault("画面效果", settings)
        val frameBlendDefault = resolveOrDefault("帧间混合", settings)
        val runAheadDefault = resolveOrDefault("Run Ahead", settings)
        val colorDefault = resolveOrDefault("GBA 调色", settings)
        val scaleDefault = resolveOrDefault("缩放", settings)
        val overlayDefault = resolveOrDefault("遮罩", settings)
        val selectReleaseDefault = resolveOrDefault("Select 松手确认", settings)
        val turboDefault = resolveOrDefault("连发速度", settings)
        val fastForwardDefault = resolveOrDefault("快进倍率", settings)
        val rewindDefault = resolveOrDefault("回溯", settings)
        val fpsDefault = resolveOrDefault("显示帧率", settings)
        val fpsPositionDefault = resolveOrDefault("帧率显示位置", settings)
        val keymapDefault = resolveOrDefault("按键映射表", settings)
        val rumbleDefault = resolveOrDefault("震动", settings)
        val motionSensitivityDefault = resolveOrDefault("体感灵敏度", settings)

        // These three come only from overrides, never from settings, and fall back to fixed
        // literals. An out-of-range offset such as "800" is neither a label nor a value in the
        // -743..743 table, so it yields "0".
        val lightLevel = translateValue("光照", overrides["光照"]) ?: "0"
        val motionSource = translateValue("体感来源", overrides["体感来源"]) ?: "auto"
        val rtcOffset = translateValue("卡带时钟偏移", overrides["卡带时钟偏移"]) ?: "0"

        return ComposedSettings(
            picture = pictureEffective.first,
            frameBlend = frameBlendEffective.first,
            runAhead = runAheadEffective.first,
            color = colorEffective.first,
            scale = scaleEffective.first,
            overlay = overlayEffective.first,
            selectRelease = selectReleaseEffective.first,
            turbo = turboEffective.first,
            fastForward = fastForwardEffective.first,
            rewind = rewindEffective.first,
            fps = fpsEffective.first,
            fpsPosition = fpsPositionEffective.first,
            keymap = keymapEffective.first,
            rumble = rumbleEffective.first,
            motionSensitivity = motionSensitivityEffective.first,
            globalPicture = pictureDefault,
            globalFrameBlend = frameBlendDefault,
            globalRunAhead = runAheadDefault,
            globalColor = colorDefault,
            globalScale = scaleDefault,
            globalOverlay = overlayDefault,
            globalSelectRelease = selectReleaseDefault,
            globalTurbo = turboDefault,
            globalFastForward = fastForwardDefault,
            globalRewind = rewindDefault,
            globalFps = fpsDefault,
            globalFpsPosition = fpsPositionDefault,
            globalKeymap = keymapDefault,
            globalRumble = rumbleDefault,
            globalMotionSensitivity = motionSensitivityDefault,
            overridden = ArrayList(gameEnabledKeys),
            solarLevel = lightLevel,
            motionSource = motionSource,
            rtcOffset = rtcOffset,
        )
    }

    /** 文件级>全局：返回 (value, enabledByGame)。"*" 表示走全局 fallback。 */
    fun resolveOption(
        overrides: Map<String, String>,
        settings: Map<String, String>,
        key: String,
    ): Pair<String, Boolean> {
        // A blank or "*" override, or one translateValue cannot recognise (say "xyz"), leaves
        // override null, so the result is the global value paired with false.
        val overrideRaw = overrides[key]
        val override = overrideRaw
            ?.takeIf { it.isNotBlank() && it != "*" }
            ?.let { translateValue(key, it) }
        return if (override != null) override to true else resolveOrDefault(key, settings) to false
    }

    /** 全局设置 -> 引擎值（未设置或无法识别时回引擎默认）。 */
    fun resolveOrDefault(key: String, settings: Map<String, String>): String =
        translateValue(key, settings[key]) ?: defaultOptionValue(key)

    /** 引擎默认值。 */
    fun defaultOptionValue(key: String): String = when (key) {
        "画面效果" -> "lcd-grid-v2"
        "帧间混合", "Run Ahead", "GBA 调色" -> "off"
        "缩放" -> "integer"
        "连发速度" -> "mid"
        "快进倍率" -> "4"
        "体感来源" -> "auto"
        "回溯", "震动", "遮罩" -> "on"
        "显示帧率" -> "off"
        "帧率显示位置" -> "top_left"
        "体感灵敏度" -> "mid"
        "Select 松手确认" -> "off"
        "卡带时钟偏移" -> "0"
        "按键映射表" -> "19=up,20=down,21=left,22=right,96=a,97=b,108=start,109=select,102=l,103=r,99=turbo_a,100=turbo_b,104=turbo_l,105=turbo_r,100+select=quick_save,99+select=quick_load,103+select=fast_forward,102+select=rewind"
        else -> ""
    }

    /** 把 optionKeys 逐个解析成 emulator key -> 引擎值（未设置时取引擎默认）。 */
    fun buildOptionMap(settings: Map<String, String>): LinkedHashMap<String, String> {
        // Only optionKeys are emitted, so motion_source, solar_level and rtc_offset never appear
        // in this map even though displayNameOf knows them.
        val map = linkedMapOf<String, String>()
        for (key in optionKeys) {
            val displayName = displayNameOf(key)!!
            val raw = settings[displayName]
            // The lookup uses the display name, so settings must be keyed by the Chinese label
            // keys, not by emulator keys.
            map[key] = translateValue(displayName, raw) ?: defaultOptionValue(displayName)
        }
        return map
    }

    /**
     * Returns null for any key not listed, which callers treat as "unknown option".
     */
    // RomLibrary's names (SettingsMeta.storedKey / displayKey) for findStoredKey and displayNameOf.
    fun storedKey(emulatorKey: String, token: String): String? = findStoredKey(emulatorKey, token)

    /**
     * Both this and storageKey below return exactly what displayNameOf returns.
     */
    fun displayKey(emulatorKey: String): String? = displayNameOf(emulatorKey)

    // RomAction's names: the option keys and the stored (display) key of one.
    val keys: List<String> get() = optionKeys

    fun storageKey(emulatorKey: String): String? = displayNameOf(emulatorKey)

    /**
     * Unknown emulator keys give null, which findStoredKey passes on as null.
     */
    fun displayNameOf(emulatorKey: String): String? = when (emulatorKey) {
        "picture" -> "画面效果"
        "frame_blend" -> "帧间混合"
        "run_ahead" -> "Run Ahead"
        "color" -> "GBA 调色"
        "scale" -> "缩放"
        "overlay" -> "遮罩"
        "select_release" -> "Select 松手确认"
        "turbo" -> "连发速度"
        "fast_forward" -> "快进倍率"
        "rewind" -> "回溯"
        "fps" -> "显示帧率"
        "fps_position" -> "帧率显示位置"
        "keymap" -> "按键映射表"
        "rumble" -> "震动"
        "motion_sensitivity" -> "体感灵敏度"
        "motion_source" -> "体感来源"
        "solar_level" -> "光照"
        "rtc_offset" -> "卡带时钟偏移"
        else -> null
    }

    /** 把 token 翻成存储用的 label；没有对应 label 时返回引擎值本身。 */
    fun findStoredKey(emulatorKey: String, token: String): String? {
        // An empty or "*" token gives null here. A whitespace-only token passes this check but is
        // rejected by translateValue on the next steps, so it also ends as null.
        val value = token.takeIf { it.isNotEmpty() && it != "*" } ?: return null
        val displayName = displayNameOf(emulatorKey) ?: return null
        val translated = translateValue(displayName, value) ?: return null
        // Keymap strings are stored as given, without any label lookup.
        if (displayName == "按键映射表") return value
        // The reverse lookup takes the first label in insertion order whose value matches. For 缩放,
        // both "保持比例" and "保持比例放到最大" map to "fit", so either token is stored as "保持比例". Tables
        // whose labels equal their values, like 光照, return the value itself.
        return optionValues[displayName]?.entries?.find { it.value == translated }?.key ?: translated
    }

    /** 把"存的 label 或原 value"翻成引擎值；未知值返回 null。 */
    fun translateValue(key: String, value: String?): String? {
        // Blank or "*" input means "not set" and gives null, so callers fall back to a global
        // value or the engine default.
        val raw = value?.takeIf { it.isNotBlank() && it != "*" } ?: return null
        if (key == "按键映射表") return raw
        // Keys with no table, other than the keymap, are treated as unknown and give null.
        val map = optionValues[key] ?: return null
        // Labels are tried first, then engine values are accepted as they are. For 画面效果, "柔和" and
        // "soft" both give "soft", while "blurry" gives null.
        return map[raw] ?: if (map.containsValue(raw)) raw else null
    }
}

/**
 * SettingsMeta is just another name for the same CoreOptions object, so calls made through either
 * name reach the same tables.
 */
typealias SettingsMeta = CoreOptions
