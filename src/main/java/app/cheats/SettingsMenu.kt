/*
 * Lists per-game settings as rows and lets each be changed in place. The rows come from the
 * SettingOptions keys that matter at the current screen size, followed by features the host
 * reports as available. Left/right and confirm both go through cycleValue. It reads the current
 * value, steps its index through the row's options, writes the result with host.applySetting, then
 * calls refresh to re-sync the rows. For system rows the current value comes from host state; for
 * other rows it is the layer store's own value or ConfigLayer.resolve over the store's values.
 * helpText, hints, detail, footer and overlay are recomputed from the selected key on every read,
 * and they index items by picker.selected. For that reason, init builds the rows before any of
 * them can be read.
 */
package app.cheats

import android.content.Context
import android.view.KeyEvent
import app.bridge.AppHelpers
import app.bridge.CheatUtils
import app.bridge.PendingRequest
import app.lorbetix.ConfigLayer
import app.lorbetix.EmuHelpers
import app.lorbetix.KeyMap
import app.lorbetix.SettingOptions
import app.lorbetix.SolarOptions
import com.rallezo.app.R
import kotlin.math.abs

/**
 * SETTINGS: every row cycles with left/right; confirm steps a row forward or opens the
 * keymap and clock screens. A game's own value overrides the preset layer; Y drops it back
 * to the layer's value.
 */
class SettingsMenu(context: Context, ui: GamepadOverlay) : MenuScreen(context, ui) {
    override val title = text(R.string.menu_settings)
    override val heading = "SETTINGS"

    /**
     * System rows and an inert fps_position return a fixed note first. Any other row with an own
     * value in the store shows that value; a row without one shows its note joined to the follow
     * text.
     */
    override val helpText: String get() {
        val key = items[picker.selected]
        if (key == "solar_level") return text(R.string.solar_note)
        if (key == "motion_source") return text(R.string.motion_source_note)
        if (key == "motion_calibrate") return text(R.string.motion_calibrate_note)
        if (key == "rtc_offset") return text(R.string.rtc_row_note)
        if (isFpsPositionDisabled(key)) return text(R.string.fps_position_off)
        val store = (ui as GamepadOverlay).host.layer()
        val note = when (key) {
            "overlay" -> text(R.string.overlay_note)
            "rumble" -> text(R.string.rumble_note)
            "run_ahead" -> text(R.string.run_ahead_note)
            "fps" -> text(R.string.fps_note)
            "select_release" -> text(R.string.select_release_note)
            "frame_blend" -> text(R.string.frame_blend_note)
            "fps_position" -> text(R.string.fps_position_note)
            "motion_sensitivity" -> text(R.string.motion_sensitivity_note)
            else -> ""
        }
        // The value passes through resolveScaleToken, so a scale token is shown by the variant
        // name listed for this screen, the same name the row displays.
        return if (store.has(key)) {
            context.getString(
                R.string.set_help_own,
                CheatUtils.formatValue(context, key, resolveScaleToken(key, ConfigLayer.resolve(key, store.values)))
            )
        } else {
            val follow = text(R.string.set_help_follow)
            // Latin text gets a space before the follow note; other scripts join directly
            if (note.isEmpty()) follow else if (note.last() < '\u0080') "$note $follow" else note + follow
        }
    }

    override val hints: List<MenuHint> get() {
        val key = items[picker.selected]
        // These checks mirror onSpecial: the Y hint appears only where Y would actually drop an
        // own value instead of denying.
        val own = !isSystemSetting(key) && (ui as GamepadOverlay).host.layer().has(key)
        return hintsOf(
            selectHint(),
            if (key == "keymap" || key == "motion_calibrate" || key == "rtc_offset") okHint()
            else if (isFpsPositionDisabled(key)) null else MenuHint("↔", text(R.string.nav_adjust)),
            if (own) MenuHint("Y", text(R.string.tag_follow)) else null,
            if (hasMorePages()) pageHint() else null,
            backHint(),
        )
    }

    /**
     * A panel is shown only for the turbo, fast_forward and rewind rows. It lists every key code
     * bound to their actions, with SELECT added before a binding that needs it. distinct then
     * removes repeats, such as a key bound to both turbo_a and turbo_b.
     */
    override val detail: HintPanel? get() {
        val key = items[picker.selected]
        val names = when (key) {
            "turbo" -> turboKeys
            "fast_forward" -> listOf("fast_forward")
            "rewind" -> listOf("rewind")
            else -> return null
        }
        val store = (ui as GamepadOverlay).host.layer()
        // A keymap value that parseKeyMap cannot read yields an empty map, so the panel shows no
        // keys.
        val map = CheatUtils.parseKeyMap(store.value("keymap")) ?: KeyMap(emptyList())
        // The progress period is 0 for non-turbo rows; for turbo, "slow" gives 6, "fast" gives 15,
        // and any other or missing value gives 10.
        val period = if (key != "turbo") 0f else when (store.value("turbo")) {
            "slow" -> 6f; "fast" -> 15f; else -> 10f
        }
        val keys = mutableListOf<Int>()
        for (binding in map.bindings.filter { it.action in names }) {
            if (binding.withSelect) keys += KeyEvent.KEYCODE_BUTTON_SELECT
            keys += binding.keyCode
        }
        return HintPanel(keys = keys.distinct(), progress = period)
    }

    /** The setting keys shown as rows, in row order. */
    var items: List<String> = emptyList()

    val picker = ListScroller(false, emptyList())
    override val page get() = picker

    init {
        // No selection is carried over on the first build, so the first row starts selected.
        rebuildItems(false)
    }

    /** Y drops the row's own value back to the layer's. */
    override fun onSpecial(button: Int): Boolean {
        // Only non-Y buttons return false, so every Y press is consumed here, even one that is
        // denied.
        if (button != KeyEvent.KEYCODE_BUTTON_Y) return false
        val key = items[picker.selected]
        val controller = ui as GamepadOverlay
        if (isSystemSetting(key)) {
            controller.cue(Cue.DENY)
            return true
        }
        if (!controller.host.layer().has(key)) {
            controller.cue(Cue.DENY)
            return true
        }
        // The keymap row is dropped only after the dialog is confirmed; the dialog's callback then
        // applies "*" and refreshes.
        if (key == "keymap") {
            controller.showDialog(
                context.getString(R.string.ask_title,
                    text(R.string.key_restore_follow)),
                listOf(text(R.string.key_lost_follow)),
                text(R.string.key_restore_follow),
                destructive = false,
            ) {
                controller.host.applySetting(key, "*")
                refresh()
            }
            return true
        }
        // Writing "*" is how an own value is dropped; flashFocus and refresh then show the layer's
        // value on the row.
        controller.host.applySetting(key, "*")
        controller.cue(Cue.ADJUST)
        controller.flashFocus(1)
        refresh()
        return true
    }

    /** The values a text row cycles through; null for the action rows. */
    private fun optionsFor(key: String): List<String>? = when (key) {
        "solar_level" -> SolarOptions.LEVELS
        "motion_source" -> (ui as GamepadOverlay).host.motionSourceChoices()
        "motion_calibrate", "rtc_offset" -> null
        else -> {
            // The scale choices depend on the screen's pixel size, so the list can differ between
            // screens.
            val (w, h) = (ui as GamepadOverlay).host.screenPixels()
            when (key) {
                "scale" -> EmuHelpers.variantNames(w, h)
                else -> SettingOptions.listFor(key)
            }
        }
    }

    /**
     * The rows for this game: the settings that make a difference on the current screen,
     * then the features the game supports.
     */
    private fun availableSettings(): List<String> {
        val host = (ui as GamepadOverlay).host
        val (w, h) = host.screenPixels()

        // overlay stays listed while the size is unknown (w or h ≤ 0) or while some scale variant
        // gives a viewport other than fullscreen. rumble and motion_sensitivity are dropped here,
        // so they appear only once, through the active list.
        val saved = SettingOptions.all.filter { key ->
            when (key) {
                "overlay" -> w <= 0 || h <= 0 ||
                    EmuHelpers.variantNames(w, h).any {
                        AppHelpers.computeViewport(it, w, h) !=
                            AppHelpers.computeViewport("fullscreen", w, h)
                    }
                "scale" -> w <= 0 || h <= 0 ||
                    Math.max(1, minOf(w / GBA_WIDTH, h / GBA_HEIGHT))
                        .let { max -> w != max * GBA_WIDTH || h != max * GBA_HEIGHT }
                "rumble" -> false
                "motion_sensitivity" -> false
                else -> true
            }
        }

        // Feature rows always follow the saved rows, each added only when the host reports it
        // available.
        val active = buildList {
            if (host.solarAvailable()) add("solar_level")
            if (host.rumbleAvailable()) add("rumble")
            if (host.motionSourceAvailable()) add("motion_source")
            if (host.motionSensitivityAvailable()) add("motion_sensitivity")
            if (host.motionCalibrateAvailable()) add("motion_calibrate")
            if (host.rtcAvailable()) add("rtc_offset")
        }
        return saved + active
    }

    /** Cycle a text row's value. [wrap] lets the value wrap around instead of stopping at the ends. */
    private fun cycleValue(delta: Int, wrap: Boolean, key: String) {
        val options = optionsFor(key)
        val controller = ui as GamepadOverlay
        if (options == null) {
            controller.cue(Cue.DENY)
            return
        }
        val store = controller.host.layer()
        // resolveScaleToken maps a scale token to its listed variant name so that indexOf can find
        // it among the options.
        val index0 = options.indexOf(
            resolveScaleToken(key, when {
                key == "solar_level" -> controller.host.solarLevel().toString()
                key == "motion_source" -> controller.host.motionSource()
                store.has(key) -> store.value(key)
                else -> ConfigLayer.resolve(key, store.values)
            })
        )
        // A value missing from the options (indexOf returns -1) is treated as the first option.
        val index = if (index0 < 0) 0 else index0
        // Clamping applies only to non-wrapping moves on system rows, run_ahead, fast_forward and
        // motion_sensitivity. Every other row wraps even when adjusted with left/right.
        val clamp = !wrap && (isSystemSetting(key) ||
            key == "run_ahead" || key == "fast_forward" || key == "motion_sensitivity")
        // Example with 3 options at index 2 and delta +1: clamping gives 2, while wrapping gives
        // (2+1+3)%3 = 0. Adding size keeps a -1 step non-negative: (0-1+3)%3 = 2.
        val next = if (clamp) (index + delta).coerceIn(0, options.lastIndex)
                    else (index + delta + options.size) % options.size
        // This also denies a wrap over a single option, since (0+1+1)%1 = 0.
        if (next == index) {
            controller.cue(Cue.DENY)
            return
        }
        controller.host.applySetting(key, options[next])
        controller.cue(Cue.ADJUST)
        controller.flashFocus(delta)
        refresh()
    }

    /** Scale tokens that give the same viewport map to the variant name listed for this screen. */
    private fun resolveScaleToken(key: String, token: String): String {
        val (w, h) = (ui as GamepadOverlay).host.screenPixels()
        if (key != "scale") return token
        // Tokens outside SCALE_TOKENS fall back to "integer" before their viewport is computed.
        val base = token.takeIf { it in SettingOptions.SCALE_TOKENS } ?: "integer"
        val viewport = AppHelpers.computeViewport(base, w, h)
        // When several variants give the same viewport, the first one listed is chosen, so the
        // rows and the preview show a single name for all of them.
        return EmuHelpers.variantNames(w, h).first { AppHelpers.computeViewport(it, w, h) == viewport }
    }

    /** fps_position should visibly lie inert while the FPS counter itself is off. */
    private fun isFpsPositionDisabled(key: String) =
        key == "fps_position" && (ui as GamepadOverlay).host.layer().value("fps") != "on"

    override fun onAdjust(delta: Int) {
        val key = items[picker.selected]
        // Action rows and an inert fps_position refuse left/right; they respond to confirm or to
        // nothing.
        if (key == "keymap" || key == "motion_calibrate" || key == "rtc_offset" ||
            isFpsPositionDisabled(key)) {
            (ui as GamepadOverlay).cue(Cue.DENY)
            return
        }
        cycleValue(delta, wrap = false, key)
    }

    override val footer: Pair<String, String> get() {
        val key = items[picker.selected]
        val legend = when (key) {
            "solar_level" -> R.string.solar_per_game
            "motion_source" -> R.string.motion_per_game
            "motion_calibrate" -> R.string.motion_calibrate_note
            "rtc_offset" -> R.string.rtc_per_game
            else -> R.string.set_legend
        }
        // The own-value tag label is always paired with a legend; system rows get their per-game
        // legend in place of the shared one.
        return text(R.string.tag_own) to text(legend)
    }

    override fun onConfirm() {
        val key = items[picker.selected]
        val controller = ui as GamepadOverlay
        if (key == "keymap") {
            controller.pushPage(KeymapScreen(context, ui))
        } else if (key == "motion_calibrate") {
            // The toast and confirm cue appear only when the host reports that calibration
            // succeeded.
            if (controller.host.calibrateMotion()) {
                controller.showToast(text(R.string.motion_calibrated))
                controller.cue(Cue.CONFIRM)
            } else {
                controller.cue(Cue.DENY)
            }
        } else if (key == "rtc_offset") {
            controller.pushPage(RtcClockScreen(context, ui))
        } else if (isFpsPositionDisabled(key)) {
            controller.cue(Cue.DENY)
        } else cycleValue(1, wrap = true, key)
    }

    override fun onRefresh() = refresh()

    /** Reflect a cycle straight away, keeping the selection and scroll (stable list). */
    fun refresh() {
        val available = availableSettings()
        // Row availability depends on screen pixels and host features, so a changed list forces a
        // rebuild. Otherwise only the labels are refilled, which leaves the selection and scroll
        // untouched.
        if (items != available) rebuildItems(preserveVisual = true) else updateRowLabels()
    }

    /** Rebuild the rows; with [preserveVisual] the selected key stays selected if it is still listed. */
    private fun rebuildItems(preserveVisual: Boolean) {
        // The previous key is read before items is replaced, while picker.selected still indexes
        // the old list.
        val previous = if (preserveVisual) items.getOrNull(picker.selected) else null
        val keys = availableSettings()
        items = keys
        picker.items = keys.map { key ->
            val count = optionsFor(key)?.size ?: 0
            val action = key == "motion_calibrate" || key == "rtc_offset"
            // Arrows show only when a row has more than one option and is not an action row; rows
            // with null options count as having 0.
            CheatRow(CheatUtils.keyLabel(context, key), arrows = count > 1 && !action)
        }
        var index = 0
        if (previous != null) {
            val found = items.indexOf(previous)
            // If the previously selected key is no longer listed, the selection falls back to the
            // first row.
            if (found >= 0) index = found
        }
        picker.select(index)
        // The scroll and target springs are reset to the selected index, then clamped, so the list
        // is placed without animation; the cursor spring jumps straight to its goal.
        picker.scrollSpring.reset(picker.selected.toFloat())
        picker.targetSpring.reset(picker.selected.toFloat())
        picker.clampScroll()
        picker.cursorSpring.reset(picker.cursorSpring.goal)
        updateRowLabels()
    }

    /** Fill each row's value text and own-value marker from the current settings. */
    private fun updateRowLabels() {
        val controller = ui as GamepadOverlay
        val store = controller.host.layer()
        items.forEachIndexed { index, key ->
            val row = picker.items[index]
            // System rows read live host state and never carry the own-value marker.
            when (key) {
                "rtc_offset" -> {
                    row.valueText = rtcOffsetText(controller.host.rtcOffsetHours())
                    row.own = false
                }
                "motion_calibrate" -> {
                    row.valueText = ""
                    row.own = false
                }
                "motion_source" -> {
                    row.valueText = CheatUtils.formatValue(context, key, controller.host.motionSource())
                    row.own = false
                }
                "solar_level" -> {
                    row.valueText = controller.host.solarLevel().toString()
                    row.own = false
                }
                else -> {
                    val own = store.has(key)
                    row.valueText = CheatUtils.formatValue(context, key,
                        resolveScaleToken(key, if (!own) ConfigLayer.resolve(key, store.values) else store.value(key)))
                    row.own = own
                    // dimmed is set only here, so fps_position goes grey while the fps value is
                    // anything other than "on".
                    row.dimmed = isFpsPositionDisabled(key)
                }
            }
        }
        controller.redraw()
    }

    /** The clock offset as text, limited to 30 days 23 hours either way. */
    private fun rtcOffsetText(hours: Int): String {
        // 743 hours is 30 days and 23 hours. For example, 50 gives "2 days 2 hours" ahead, -24
        // gives "1 day" behind, and 0 gives the follow text.
        val clamped = hours.coerceIn(-743, 743)
        if (clamped == 0) return context.getString(R.string.rtc_follow)
        val days = abs(clamped) / 24
        val rest = abs(clamped) % 24
        val amount = if (days > 0 && rest > 0) {
            "${AppHelpers.formatDays(context, days)} ${AppHelpers.formatHours(context, rest)}"
        } else if (days > 0) AppHelpers.formatDays(context, days) else AppHelpers.formatHours(context, rest)
        val direction = context.getString(if (clamped > 0) R.string.rtc_ahead else R.string.rtc_behind)
        return "$direction $amount"
    }

    /** The preview shown for the scale, overlay, picture and color rows. */
    override val overlay: PendingRequest? get() {
        val controller = ui as GamepadOverlay
        val store = controller.host.layer()
        val key = items[picker.selected]
        // The scale and overlay previews read store.value("scale") directly. They report the
        // screen size next to the viewport that scale produces; for example, 1080x720 with
        // "integer" might show 960x640.
        return when (key) {
            "scale", "overlay" -> {
                val (w, h) = controller.host.screenPixels()
                val scale = store.value("scale")
                val target = AppHelpers.computeViewport(scale, w, h)
                val tag = if (key == "scale") CheatUtils.formatValue(context, key, resolveScaleToken(key, scale))
                          else "${CheatUtils.keyLabel(context, key)} ${CheatUtils.formatValue(context, key, store.value(key))}"
                PendingRequest(
                    prompt = NotePrompt.SCREEN,
                    title = context.getString(R.string.menu_screen_title, tag),
                    note = context.getString(R.string.menu_screen_note, w, h, target.width(), target.height()),
                )
            }
            "color" -> PendingRequest(NotePrompt.EFFECT, "", "")
            "picture" -> PendingRequest(
                prompt = NotePrompt.LENS,
                title = context.getString(R.string.menu_lens_title,
                    CheatUtils.formatValue(context, key, store.value(key))),
                note = context.getString(R.string.menu_lens_note, 2),
            )
            else -> null
        }
    }

    /**
     * isSystemSetting rows bypass the setting store: Y denies them, the Y hint is hidden, and
     * their left/right moves clamp at the ends.
     */
    companion object {
        /**
         * detail gathers the bindings for all four of these actions when the turbo row is
         * selected.
         */
        val turboKeys = listOf("turbo_a", "turbo_b", "turbo_l", "turbo_r")

        /**
         * These 240x160 base dimensions are what availableSettings uses to test whether the screen
         * is an exact integer multiple.
         */
        private const val GBA_WIDTH = 240
        private const val GBA_HEIGHT = 160

        /** Rows backed by the host's own state rather than the setting layers. */
        fun isSystemSetting(key: String) = key == "solar_level" || key == "motion_source" || key == "motion_calibrate" ||
            key == "rtc_offset"
    }
}
