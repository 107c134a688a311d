package app.lorbetix

/** The tokens each emulator setting accepts, in the order the menu cycles them. */
object SettingOptions {
    private val choices = mapOf(
        "picture" to listOf("sharp", "soft", "lcd3x", "retro-v2", "lcd-grid-v2", "dot"),
        "frame_blend" to listOf("off", "on"),
        "run_ahead" to listOf("off", "1", "2"),
        "color" to listOf("off", "on"),
        "scale" to listOf("fit", "integer", "fullscreen"),
        "overlay" to listOf("off", "on"),
        "select_release" to listOf("off", "on"),
        "turbo" to listOf("slow", "mid", "fast"),
        "fast_forward" to listOf("2", "3", "4"),
        "rewind" to listOf("on", "off"),
        "fps" to listOf("off", "on"),
        "fps_position" to listOf("top_left", "top_right", "bottom_left", "bottom_right"),
        "rumble" to listOf("off", "on"),
        "motion_sensitivity" to listOf("low", "mid", "high"),
    )

    val motionValues: List<String> = choices.getValue("motion_sensitivity")

    /** The settings menu's layer-backed rows, in order. */
    val all: List<String> = listOf(
        "picture", "frame_blend", "run_ahead", "color", "scale", "overlay", "turbo", "fast_forward",
        "rewind", "fps", "fps_position", "select_release", "keymap", "rumble", "motion_sensitivity",
    )

    /** The scale modes the viewport code knows. */
    val SCALE_TOKENS: List<String> = choices.getValue("scale")

    fun tokensFor(key: String): List<String>? = choices[key]

    fun listFor(key: String): List<String>? = choices[key]
}
