package app.lorbetix

/**
 * The settings a game runs with: the global preset layer [base], the effective [settings] and the
 * keys the game sets itself ([overrides]).
 */
class ConfigLayer(val base: EmulatorSettings, val settings: EmulatorSettings, val overrides: Set<String>) {
    /** The values the game runs with, by setting key (a game's own value where it has one). */
    val values: Map<String, String> get() = valuesOf(settings)

    fun value(key: String): String = valuesOf(settings)[key] ?: resolve(key, values)

    fun read(key: String): String = value(key)

    fun lookup(key: String): String = value(key)

    operator fun get(key: String): String = value(key)

    fun has(key: String): Boolean = key in overrides

    fun isOverridden(key: String): Boolean = has(key)

    fun contains(key: String): Boolean = has(key)

    /** This layer with the session's setting changes applied as the game's own values. */
    fun withChanges(changes: SessionChanges): ConfigLayer {
        val map = LinkedHashMap(valuesOf(settings))
        val own = LinkedHashSet(overrides)
        for (change in changes.settings) {
            if (change.name !in map) continue
            // "*" drops the game's own value: the preset layer's value applies again.
            if (change.value == "*") {
                map[change.name] = defaultValue(change.name, base)
                own.remove(change.name)
                continue
            }
            map[change.name] = change.value
            own.add(change.name)
        }
        return ConfigLayer(base, settingsOf(map), own)
    }

    companion object {
        fun valuesOf(s: EmulatorSettings): Map<String, String> = linkedMapOf(
            "picture" to s.picture,
            "frame_blend" to s.frameBlend,
            "run_ahead" to s.runAhead,
            "color" to s.color,
            "scale" to s.scale,
            "overlay" to s.overlay,
            "turbo" to s.turbo,
            "fast_forward" to s.fastForward,
            "rewind" to s.rewind,
            "fps" to s.fps,
            "fps_position" to s.fpsPosition,
            "select_release" to s.selectRelease,
            "keymap" to s.keymap,
            "rumble" to s.rumble,
            "motion_sensitivity" to s.motionSensitivity,
        )

        fun settingsOf(map: Map<String, String>): EmulatorSettings = EmulatorSettings(
            picture = map.getValue("picture"),
            color = map.getValue("color"),
            scale = map.getValue("scale"),
            turbo = map.getValue("turbo"),
            fastForward = map.getValue("fast_forward"),
            rewind = map.getValue("rewind"),
            keymap = map.getValue("keymap"),
            frameBlend = map.getValue("frame_blend"),
            runAhead = map.getValue("run_ahead"),
            overlay = map.getValue("overlay"),
            fps = map.getValue("fps"),
            fpsPosition = map.getValue("fps_position"),
            selectRelease = map.getValue("select_release"),
            rumble = map.getValue("rumble"),
            motionSensitivity = map.getValue("motion_sensitivity"),
        )

        /** [key]'s value in the preset layer [base]. */
        fun defaultValue(key: String, base: EmulatorSettings): String = resolve(key, valuesOf(base))

        /** [key]'s value in [values], else the factory default. */
        fun resolve(key: String, values: Map<String, String>): String =
            values[key] ?: valuesOf(EmulatorSettings.DEFAULT)[key] ?: ""
    }
}
