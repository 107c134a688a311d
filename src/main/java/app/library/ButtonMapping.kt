/*
 * Turns a comma-separated keymap string into a map from pad button name to GBA action name.
 * KEY_CODES turns the keycode text before '=' back into a button name. BUTTON_TO_GBA, built by
 * reversing GBA_BINDINGS, turns the token after '=' into an action. BUTTON_NAMES fixes which keys
 * the result holds and in what order.
 */
package app.library

/**
 * 手柄按键名 <-> Android keycode 映射，以及按键到 GBA 动作的绑定解析。
 */
object ButtonMapping {

    /**
     * This order is the key order of every parsed map. The select+ names are filled only from
     * keycodes written with a +select suffix.
     */
    val BUTTON_NAMES = listOf(
        "up", "down", "left", "right",
        "a", "b", "x", "y",
        "lb", "rb", "lt", "rt",
        "start", "select",
        "select+up", "select+down", "select+left", "select+right",
        "select+a", "select+b", "select+x", "select+y",
        "select+lb", "select+rb", "select+lt", "select+rt",
        "select+start",
    )

    val GBA_BUTTONS = setOf(
        "none",
        "gba_up", "gba_down", "gba_left", "gba_right",
        "gba_a", "gba_b", "gba_l", "gba_r",
        "gba_start", "gba_select",
        "turbo_a", "turbo_b", "turbo_l", "turbo_r",
        "fast", "rewind", "quick_save", "quick_load",
    )

    /**
     * Keycodes are kept as strings because parsing compares them, by value, with text cut from the
     * mapping string.
     */
    val KEY_CODES = mapOf(
        "up" to "19", "down" to "20",
        "left" to "21", "right" to "22",
        "a" to "96", "b" to "97",
        "x" to "99", "y" to "100",
        "lb" to "102", "rb" to "103",
        "lt" to "104", "rt" to "105",
        "start" to "108", "select" to "109",
    )

    /**
     * Each value is the token a mapping string carries after '='. The values are distinct, so the
     * reversed table keeps one action per token.
     */
    val GBA_BINDINGS = mapOf(
        "gba_up" to "up", "gba_down" to "down",
        "gba_left" to "left", "gba_right" to "right",
        "gba_a" to "a", "gba_b" to "b",
        "gba_l" to "l", "gba_r" to "r",
        "gba_start" to "start", "gba_select" to "select",
        "turbo_a" to "turbo_a", "turbo_b" to "turbo_b",
        "turbo_l" to "turbo_l", "turbo_r" to "turbo_r",
        "fast" to "fast_forward", "rewind" to "rewind",
        "quick_save" to "quick_save", "quick_load" to "quick_load",
    )

    /** 绑定值 -> GBA 动作名的反向表。 */
    val BUTTON_TO_GBA = GBA_BINDINGS.entries.associate { (k, v) -> v to k }

    /** 解析按键映射字符串，返回 button_name -> gba_key 映射 */
    /** [parseButtonMapping] as RomLibrary calls it. */
    fun parse(s: String?): LinkedHashMap<String, String> = parseButtonMapping(s)

    fun parseButtonMapping(s: String?): LinkedHashMap<String, String> {
        val map = LinkedHashMap<String, String>()
        // Prefilling leaves every button present as none, so buttons that are unbound or
        // unparsable still appear, in BUTTON_NAMES order.
        for (n in BUTTON_NAMES) map[n] = "none"
        if (s.isNullOrBlank() || s == "*") return map
        for (pair in s.split(',')) {
            val eq = pair.indexOf('=')
            // Skips pieces with no '=' or an empty key, such as the empty piece left by a trailing
            // comma.
            if (eq <= 0) continue
            val physKey = pair.substring(0, eq)
            val gbaKey = pair.substring(eq + 1)
            // A token with no action drops the pair; for example "fast_forward" gives "fast".
            val gbaBtn = BUTTON_TO_GBA[gbaKey] ?: continue
            val isSelect = physKey.endsWith("+select")
            val baseKey = if (isSelect) physKey.removeSuffix("+select") else physKey
            // For "100+select=fast_forward", the base "100" finds "y", so the final name is
            // select+y with action fast.
            val buttonName = KEY_CODES.entries.find { it.value == baseKey }?.key ?: continue
            val finalName = if (isSelect) "select+$buttonName" else buttonName
            // Names outside BUTTON_NAMES are ignored, such as select+select from 109+select. A
            // later pair for the same button overwrites an earlier one.
            if (finalName in map) map[finalName] = gbaBtn
        }
        return map
    }
}

/** RomLibrary names the keymap pair (follows global, bindings) KeymapState. */
typealias KeymapState = DetailKeymapState
