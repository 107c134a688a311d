package app.lorbetix

import app.library.RomLibrary

/** The tokens each emulator setting accepts, in the order the menu cycles them. */
object SettingOptions {
    // The library's setting choices; the in-game side names gba_color "color".
    private val choices = RomLibrary.settingChoices.mapKeys { if (it.key == "gba_color") "color" else it.key }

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
