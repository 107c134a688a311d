/*
 * Edits the cartridge clock offset, a signed number of hours shown as a mode plus whole days and
 * hours. The page reads the host's offset once and splits it into mode, days and hours. Each
 * accepted step rebuilds the signed total with computeHours and sends it to the host at once as
 * the rtc_offset setting. The footer previews the shifted wall-clock date and time, and the help
 * text warns when the new offset falls below the one the page opened with.
 */
package app.cheats

import android.content.Context
import app.bridge.AppHelpers
import app.lorbetix.OffsetText
import com.rallezo.app.R
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs

/** Cartridge clock page: mode, days and hours of the RTC offset. */
internal class RtcClockScreen(
    context: Context, ui: GamepadOverlay,
) : MenuScreen(context, ui) {
    override val title = text(R.string.set_rtc)
    override val heading = "CARTRIDGE CLOCK"

    // The host's offset when this page opened.
    private val hostOffsetHours = (ui as GamepadOverlay).host.rtcOffsetHours()

    // Edited state, seeded from the current offset.
    private var mode = when {
        hostOffsetHours > 0 -> "ahead"
        hostOffsetHours < 0 -> "behind"
        else -> "follow"
    }
    /**
     * For example, an opening offset of -29 splits into 1 day (29 / 24) and 5 hours (29 % 24),
     * with behind as the mode.
     */
    private var days = abs(hostOffsetHours) / 24
    private var hours = abs(hostOffsetHours) % 24

    /**
     * The rows are built once and then updated in place by refreshRows rather than being
     * recreated.
     */
    private val modeRow = CheatRow(title = text(R.string.rtc_mode), hidden = true)
    private val daysRow = CheatRow(title = text(R.string.rtc_days), hidden = true)
    private val hoursRow = CheatRow(title = text(R.string.rtc_hours), hidden = true)
    override val page = ListScroller(false, listOf(modeRow, daysRow, hoursRow))

    init {
        refreshRows()
    }

    private fun computeHours(): Int {
        // Days are clamped to 0..30 and hours to 0..23 before they are combined, so the magnitude
        // is at most 30 * 24 + 23 = 743 hours. For example, 1 day and 5 hours gives 29, which
        // becomes -29 when behind, and follow always yields 0.
        val magnitude = AppHelpers.clampInt(days, 0, 30) * 24 +
            AppHelpers.clampInt(hours, 0, 23)
        return when (mode) {
            "ahead" -> magnitude
            "behind" -> -magnitude
            else -> 0
        }
    }

    private fun refreshRows() {
        modeRow.valueText = text(
            when (mode) {
                "ahead" -> R.string.rtc_ahead
                "behind" -> R.string.rtc_behind
                else -> R.string.rtc_follow
            },
        )
        daysRow.valueText = AppHelpers.formatDays(context, days)
        hoursRow.valueText = AppHelpers.formatHours(context, hours)
        // Days and hours are inert under follow-host.
        daysRow.highlighted = mode != "follow"
        hoursRow.highlighted = mode != "follow"
    }

    /** Step the selected row and apply the new offset at once. */
    private fun stepOffset(direction: Int, wrapUnit: Boolean) {
        val ui = this.ui as GamepadOverlay
        when (page.selected) {
            0 -> {
                val i = OffsetText.modes.indexOf(mode)
                // A mode not found in OffsetText.modes counts as index 0. Adding size before the
                // modulo makes a step of -1 from index 0 wrap to the last mode instead of going
                // negative.
                val next = OffsetText.modes[(((if (i < 0) 0 else i) + direction) + OffsetText.modes.size) % OffsetText.modes.size]
                // Entering or leaving follow-host zeroes the amount; flipping
                // ahead/behind keeps it.
                if (next == "follow" || mode == "follow") { days = 0; hours = 0 }
                mode = next
            }
            else -> {
                // Days/hours inert while following the host.
                if (mode == "follow") { ui.cue2(Cue.DENY); return }
                val max = if (page.selected == 1) 30 else 23
                val current = if (page.selected == 1) days else hours
                // Confirm wraps within 0..max, so days at 30 plus one gives (31 + 31) % 31 = 0.
                // Adjust clamps instead, so 30 plus one stays 30 and is refused as no change.
                val next = if (wrapUnit) ((current + direction) + max + 1) % (max + 1)
                           else AppHelpers.clampInt(current + direction, 0, max)
                if (next == current) { ui.cue2(Cue.DENY); return }
                if (page.selected == 1) days = next else hours = next
            }
        }
        // The setting is applied on every accepted step, not when the page is left.
        ui.host.applySetting("rtc_offset", computeHours().toString())
        ui.cue2(Cue.ADJUST)
        ui.flashFocus(direction)
        refreshRows()
        ui.invalidate()
    }

    override fun onAdjust(direction: Int) = stepOffset(direction, false)
    override fun onConfirm() = stepOffset(1, true)

    override fun onSpecial(code: Int): Boolean {
        // Any other code returns false and is left to the caller.
        if (code != 100) return false
        (ui as GamepadOverlay).cue2(Cue.DENY)   // code 100 is claimed here and refused
        return true
    }

    override val footer: Pair<String, String> get() {
        val tag = text(R.string.rtc_tag)
        val wallClockMs = (ui as GamepadOverlay).host.wallClockMs()
        // Offset hours become milliseconds at 3,600,000 each, so +29 shifts the previewed time by
        // 104,400,000 ms.
        val time = computeHours() * 3600000L + wallClockMs
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = time
        // Calendar months are 0-based, hence the + 1. Below, DAY_OF_WEEK runs from 1 for Sunday to
        // 7 for Saturday, so (2 + 5) % 7 = 0 selects Monday and (1 + 5) % 7 = 6 selects Sunday.
        val date = String.format(
            Locale.ROOT, "%04d-%02d-%02d",
            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
        )
        // rtc_week holds the weekday names separated by spaces, Monday first.
        val weekday = context.getString(R.string.rtc_week).split(" ")[(calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7]
        val clock = String.format(
            Locale.ROOT, "%02d:%02d",
            calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
        )
        return tag to "$date $weekday $clock"
    }

    /**
     * The backward-offset warning takes priority over every per-row note.
     */
    override val helpText: String get() = when {
        // Warn once the offset falls below the one the page opened with.
        computeHours() < hostOffsetHours -> text(R.string.rtc_back)
        page.selected > 0 && mode == "follow" -> text(R.string.rtc_locked)
        page.selected == 0 -> text(R.string.rtc_mode_note)
        page.selected == 1 -> text(R.string.rtc_days_note)
        else -> text(R.string.rtc_hours_note)
    }

    /**
     * The adjust hint is dropped on the days and hours rows while following the host, which
     * matches the deny cue in stepOffset.
     */
    override val hints get() = hintsOf(
        selectHint(),
        if (page.selected > 0 && mode == "follow") null else MenuHint("\u2194", text(R.string.nav_adjust)),
        backHint(),
    )
}
