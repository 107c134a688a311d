package app.lorbetix

import app.bridge.CheatUtils

/**
 * Settings and cheat/custom adjustments of a session, in the note text format.
 *
 * @property settings changed overrides as name + value
 * @property cheats changed adjustments as key + enabled state
 * @property custom changed custom cheats
 */
data class SessionChanges(
    val settings: List<NameValue>,
    val cheats: List<CheatChange>,
    val custom: List<CustomChange>,
) {
    /** Note-text body lines: `S\tname\tvalue`, `C\tkey\t1|0`, `U\top...`. */
    fun serialize(): String {
        // Serializing the normalized set gives one line per key in a stable order.
        val changes = normalized()
        val sb = StringBuilder()
        for (setting in changes.settings) {
            sb.append("S\t").append(setting.name).append('\t')
                .append(setting.value).append('\n')
        }
        for (change in changes.cheats) {
            sb.append("C\t").append(change.key).append('\t')
                .append(if (change.enabled) '1' else '0').append('\n')
        }
        for (custom in changes.custom) {
            sb.append("U\t").append(custom.op).append('\t').append(custom.key)
                .append('\t').append(if (custom.enabled) '1' else '0')
                .append('\t').append(CheatUtils.escapeField(custom.name))
                .append('\t').append(CheatUtils.escapeField(custom.group))
                .append('\t').append(CheatUtils.escapeField(custom.original))
                .append('\n')
        }
        return sb.toString()
    }

    /** Duplicate keys collapsed to the last entry; settings and cheats sorted. */
    fun normalized(): SessionChanges {
        // Listed names sort in list order, and unknown names follow alphabetically; for example
        // zoom, scale, aaa, color becomes color, scale, aaa, zoom.
        val settingOrder = listOf(
            "picture", "frame_blend", "run_ahead", "color", "scale", "overlay",
            "turbo", "fast_forward", "rewind", "fps", "fps_position", "select_release", "keymap",
        )
        val settings = LinkedHashMap<String, String>()
        // Reassigning a key keeps the last value, but the key stays at the position where it first
        // appeared.
        for (s in this.settings) settings[s.name] = s.value
        val orderedSettings = settings.entries
            .sortedWith { a, b ->
                val ia = settingOrder.indexOf(a.key).takeIf { it >= 0 } ?: Int.MAX_VALUE
                val ib = settingOrder.indexOf(b.key).takeIf { it >= 0 } ?: Int.MAX_VALUE
                if (ia != ib) ia.compareTo(ib) else a.key.compareTo(b.key)
            }
            .map { NameValue(it.key, it.value) }

        val cheats = LinkedHashMap<String, Boolean>()
        for (c in this.cheats) cheats[c.key] = c.enabled
        // Cheats keep the last state per key and are sorted by key.
        val orderedCheats = cheats.entries.sortedBy { it.key }.map { CheatChange(it.key, it.value) }

        val custom = LinkedHashMap<String, CustomChange>()
        // Custom entries keep the last entry per key, but they stay in first-seen key order and
        // are not sorted.
        for (c in this.custom) custom[c.key] = c
        return SessionChanges(orderedSettings, orderedCheats, custom.values.toList())
    }

    /**
     * This set with a cheat enable/disable overlaid: an earlier entry for the
     * same key is dropped so the newer action wins in the normalized set.
     *
     * @param key cheat key
     * @param enabled new enabled state
     */
    fun withCheatState(key: String, enabled: Boolean): SessionChanges = copy(
        cheats = cheats + CheatChange(key, enabled),
    ).normalized()

    /**
     * This set with a custom-cheat operation recorded: cheat entries for the
     * same key are dropped and an earlier custom entry for it is replaced.
     */
    fun withCustomEntry(
        op: Char,
        key: String,
        enabled: Boolean,
        name: String,
        group: String,
        original: String?,
    ): SessionChanges = copy(
        cheats = cheats.filterNot { it.key == key },
        custom = custom + CustomChange(op, key, enabled, name, group, original),
    ).normalized()

    /**
     * This set with a setting override overlaid: earlier entries for the same
     * key are dropped so the newer action wins in the normalized set.
     *
     * @param key setting name
     * @param value new value
     */
    fun withSetting(key: String, value: String): SessionChanges = copy(
        settings = settings + NameValue(key, value),
    ).normalized()
}
