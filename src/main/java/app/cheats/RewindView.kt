package app.cheats

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import app.bridge.AppHelpers
import app.bridge.CheatUtils
import app.lorbetix.EmuHelpers
import app.lorbetix.Sentinel
import app.lorbetix.MenuSoundRouter
import com.rallezo.app.R
import com.rallezo.emu.EmuActivity
import com.rallezo.emu.Native
import java.util.Locale
import kotlin.math.floor
import kotlin.math.sin

/**
 * Overlay for the native rewind buffer: draws the timeline and turns D-pad, button and
 * touch input into rewind moves, seeks, confirm and cancel.
 */
class RewindView(activity: EmuActivity, private val host: MenuSoundRouter) : BaseOverlayView(activity) {

    /** Last snapshot read from [Native.rewindHud]. */
    private var hud = RewindHud.DEFAULT

    // Last seen blocked-move count, so the deny cue plays once per new block.
    private var lastRewindCount = 0

    /**
     * Hold state: index is the held direction (+1, -1 or 0), stampMillis is when that press began,
     * and complete marks a press that has already stepped once.
     */
    val holdState = Checkpoint()

    // A tapped hint (SessionTask kind 17) reads these: the cue player, the HUD's jump size and
    // the redraw that follows a key.
    val sounds: MenuSoundRouter get() = host
    val config: RewindHud get() = hud
    fun dismiss() = requestFrame()

    // Whole seconds of the cursor at the last snapshot, for the focus cue; -1 while not previewing.
    private var focusIndex = -1

    // Touch area of the timeline, in logical units.
    private val trackBounds = RectF()

    // Reused for the backdrop gradient.
    private val gradientPaint = Paint(Paint.DITHER_FLAG)

    override fun render(canvas: Canvas, w: Float) {
        if (gestureOpen) {
            brush.drawLabel(canvas, w, context.getString(R.string.hint_rewind))
        }
        val snap = hud
        if (!snap.isActive) {
            // Clearing the bounds while inactive makes touches miss the track.
            trackBounds.setEmpty()
            hitShiftX = 0f
            return
        }
        val paused = snap.isReversing
        val rTop = metrics.topInset()
        val uiTop = if (paused) 360f + 36f else 520f

        run {
            val y0 = rTop + uiTop
            val y1 = y0 + 64f
            val shade = -16053738
            val clearTop = CheatUtils.colorWithAlpha(0f, shade)
            val opaqueTop = CheatUtils.colorWithAlpha(0.9f, shade)
            gradientPaint.shader =
                LinearGradient(0f, y0, 0f, y1, clearTop, opaqueTop, Shader.TileMode.CLAMP)
            canvas.drawRect(0f, y0, w, y1, gradientPaint)
            brush.fillRect(canvas, 0f, y1, w, logicalTall - y1, shade, 0.9f)
        }

        // ---- shared time-rewind track helpers ----
        val trackL = 32f
        val trackR = w - 32f
        val trackY = rTop + (if (paused) 556f else 596f)

        val capacitySeconds = snap.capacitySeconds
        val spanSeconds = snap.spanSeconds
        val agoSeconds = snap.agoSeconds

        // The timeline runs from now at the right edge to the buffer capacity at the left.
        val xFuture = positionForTime(capacitySeconds, trackR, spanSeconds)
        val xCursor = positionForTime(capacitySeconds, trackR, agoSeconds)
        val myColor = snap.accent
        val brightColor = CheatUtils.blendColor(myColor, myColor or 0xffffff, 0.45f)
        // Within 70 units of the oldest marker, the separate "oldest" label is hidden and appended
        // to the ago text instead.
        val cursorClosed = xCursor - xFuture < 70f

        // ---- header ----
        if (paused) {
            val hy = rTop + 478f
            val x = trackL

            val ttl = context.getString(R.string.rewind_title)
            val tTitle = brush.drawText(
                canvas,
                x,
                hy,
                ttl,
                brush.fontPrimary,
                30f,
                -263937,
            )
            val warm = -5593904
            brush.drawChip(
                canvas,
                x + tTitle + 12f,
                hy + 1f,
                context.getString(R.string.rewind_paused),
                1f
            )

            // Seconds left is span minus ago, never below zero.
            val bAgo = AppHelpers.clampNonNegative(spanSeconds - agoSeconds)
            brush.drawText(
                canvas,
                trackR,
                hy,
                context.getString(R.string.rewind_left, String.format(Locale.ROOT, "%.1f", bAgo)),
                brush.fontBody,
                16f,
                warm,
                1f,
                1f,
                TextAlign.RIGHT
            )
        }
        hitShiftX = 0f

        trackBounds.set(trackL, trackY - 36f, trackR, trackY + 28f)

        brush.drawHorizontalLine(
            trackL,
            trackR,
            trackY,
            0.22f,
            -2311830,
            canvas
        )

        brush.drawHorizontalLine(xFuture, trackR, trackY, 0.8f, -2311830, canvas)
        brush.drawHorizontalLine(
            xFuture,
            xCursor,
            trackY,
            0.95f,
            -263937,
            canvas,
        )

        // One tick per second of capacity, a longer one every five seconds.
        val capacityInterval = capacitySeconds.toInt()
        // The range is inclusive, so a 10 s capacity draws 11 ticks.
        for (i in 0..capacityInterval) {
            val x = positionForTime(capacitySeconds, trackR, i.toFloat())
            val major = i % 5 == 0

            // Ticks beyond the recorded span are dimmed; ticks between its oldest end and
            // the cursor are highlighted.
            val inFuture = x < xFuture
            val inPast = !inFuture && x <= xCursor
            val cf = if (inFuture) -2311830 else if (inPast) -263937 else -2311830
            val alpha = if (inFuture) 0.20f else if (major) 0.9f else 0.55f
            brush.drawBar(x, trackY, trackY + if (major) 7f else 3.5f, alpha, cf, canvas)
            if (paused && major) {
                // The zero tick is right-aligned so its label stays inside the right edge.
                val label = if (i == 0) context.getString(R.string.rewind_entry) else "$i-"
                brush.drawText(
                    canvas,
                    x,
                    trackY + 20f,
                    label,
                    brush.fontPixel,
                    14f,
                    -5593904,
                    if (inFuture) 0.35f else 0.85f,
                    1f,
                    if (i == 0) TextAlign.RIGHT else TextAlign.CENTER,
                )
            }
        }

        brush.drawBar(xFuture, trackY - 10f, trackY, 0.9f, -2311830, canvas)
        if (paused && !cursorClosed) {
            brush.drawText(
                canvas,
                xFuture,
                trackY - 20f,
                context.getString(R.string.rewind_oldest),
                brush.fontPixel,
                14f,
                -2311830,
                0.9f,
                1f,
                TextAlign.CENTER,
            )
        }

        // This pulse value ranges from 0 to 1.
        val inMotion = 0.5f + 0.5f * sin(now * 2.1f)
        val cursorX = xCursor + rejectionOffset
        brush.drawGlow(
            canvas,
            cursorX - 130f,
            trackY - 44f,
            260f,
            88f,
            hud.accent,
            0.34f + 0.06f * inMotion
        )
        brush.drawGlow(canvas, cursorX - 34f, trackY - 26f, 68f, 52f, brightColor, 0.16f + 0.04f * inMotion)
        val brightWhite = brightColor or 0xffffff
        val mix = AppHelpers.clampFloat(0.3f, 0f, 1f)
        brush.fillRoundRect(
            canvas,
            cursorX - 2f,
            trackY - 17f,
            4f,
            30f,
            (CheatUtils.blendChannel(brightColor, brightWhite, mix, 24) shl 24) or
                (CheatUtils.blendChannel(brightColor, brightWhite, mix, 16) shl 16) or
                (CheatUtils.blendChannel(brightColor, brightWhite, mix, 8) shl 8) or
                CheatUtils.blendChannel(brightColor, brightWhite, mix, 0),
            1f,
            2f
        )

        val agoStr =
            context.getString(R.string.rewind_ago, String.format(Locale.ROOT, "%.1f", agoSeconds)) +
                (if (cursorClosed) " \u00B7 " + context.getString(R.string.rewind_oldest) else "")
        val halfAgo =
            brush.measureText(agoStr, brush.fontPrimary, 22f, 0f) * 0.5f
        // Centre the label on the track when it is too wide, else follow the cursor.
        val ax =
            if (2f * halfAgo >= trackR - trackL) (trackL + trackR) * 0.5f
            else AppHelpers.clampFloat(
                xCursor,
                trackL + halfAgo,
                trackR - halfAgo
            )
        brush.drawText(
            canvas,
            ax,
            trackY - 38f,
            agoStr,
            brush.fontPrimary,
            22f,
            -263937,
            1f,
            1f,
            TextAlign.CENTER,
        )

        // ---- right tag row ----
        if (paused) {
            val ty = rTop + 612f
            val mine = context.getString(R.string.rewind_step)
            val mine2 = context.getString(R.string.rewind_jump)
            val mine3 = context.getString(R.string.rewind_resume)
            val mine4 = context.getString(R.string.menu_cancel)
            brush.drawTagRow(
                canvas, trackR, ty,
                listOf(
                    MenuHint("\u2194", mine),
                    MenuHint(
                        mine2,
                        listOf("L1", "R1")
                    ),
                    MenuHint("A", mine3),
                    MenuHint("B", mine4)
                ),
                1f,
                { 0f },
                { _, _, _, _, _ -> requestFrame() }
            )
        }
    }

    // ---- input lifecycle (BaseOverlayView) ----

    /**
     * Reads the native rewind state, plays the focus and deny cues, pauses or resumes the
     * emulator when a preview starts or ends, and repeats a held direction.
     */
    override fun step(dt: Float): RepeatState {
        val snap = EmuHelpers.fromIntArray(Native.rewindHud())
        val wasReversing = hud.isReversing
        val wasActive = hud.isActive
        val genBefore = hud.generation
        // Cues run only when the generation changes, so the same snapshot read on each frame does
        // not replay them.
        if (snap.generation != genBefore) {
            if (snap.isReversing) {
                val ago = floor(snap.agoSeconds).toInt()
                val prev = focusIndex
                // prev is -1 on the first snapshot of a preview, so entering a preview plays no
                // focus cue. A cue plays only when the whole second changes, for example from 3.7
                // s to 2.9 s.
                if (prev >= 0 && ago != prev) host.playCue(Cue.FOCUS)
                focusIndex = ago
            } else {
                focusIndex = -1
            }

            // The deny cue plays only when the blocked count has grown and a preview is showing or
            // the cursor is at the oldest point. The count is stored either way, so an old block
            // is never replayed.
            val newRejected = snap.blocked > lastRewindCount
            if (newRejected && (snap.isReversing || snap.atOldest)) {
                if (shake(true)) host.playCue(Cue.DENY)
            }
            lastRewindCount = snap.blocked
        }
        hud = snap
        // gestureEndTime is cleared while active and on the frame the HUD turns inactive.
        if (snap.isActive || wasActive) gestureEndTime = 0L

        var delta = 0
        val st = holdState
        if (wasReversing && !snap.isReversing) st.index = 0 // A resume closes this overlay; drop its hold.
        if (wasReversing != snap.isReversing) {
            val reversing = snap.isReversing
            val a: EmuActivity = host.activity
            // On leaving a preview, the activity's held direction, rejection and input are
            // cleared, so nothing carries over into play.
            if (!reversing) {
                if (a.previewAxis.value != 0) a.previewAxis.flag = false
                val st = a.rewind.holdState
                st.index = 0
                a.rewind.jitter.reversed = false
                a.clearInput()
            }
            if (reversing) {
                a.warioSensors.unregister()
                a.clock.pause(SystemClock.elapsedRealtime())
            } else if (!a.menuOpen && !a.done && a.resumedActivity && a.emuRunning) {
                a.resumePlay()
            }
        }

        if (!snap.isActive) {
            // While hideDeadline has not passed, the view stays visible and keeps drawing frames.
            if (SystemClock.uptimeMillis() < hideDeadline) return RepeatState.MOVING
            if (visibility != View.GONE) visibility = View.GONE
            return RepeatState.STILL
        }
        hideDeadline = 0L
        if (visibility != View.VISIBLE) visibility = View.VISIBLE
        if (snap.isReversing) {
            val now = SystemClock.uptimeMillis()
            val st = holdState
            if (st.index != 0) {
                if (st.complete) {
                    st.complete = false // The press already stepped once; repeat from the next frame.
                } else {
                    // Stepping starts at one step per frame and becomes HOLD_STEP_BURST steps once
                    // the hold passes HOLD_STEP_MILLIS. For example, Left (+1) held for 1.2 s
                    // moves 4 per frame, while after 0.5 s it moves 1.
                    delta = st.index * (if (now - st.stampMillis < HOLD_STEP_MILLIS) 1 else HOLD_STEP_BURST)
                }
            }
        }
        if (delta != 0) Native.rewindMove(delta)
        // Staying MOVING while mode is 1 or a direction is held keeps frames coming for the hold
        // repeat.
        return if (snap.mode == 1 || st.index != 0) RepeatState.MOVING
        else if (snap.isReversing) RepeatState.BREATHING
        else RepeatState.STILL
    }

    /** A touch target on the tag row (its L1/R1 halves and the other hints). */
    fun addHitTarget(x: Float, y: Float, w: Float, h: Float, action: () -> Any?) = addHit(x, y, w, h) { action() }

    /**
     * Handles a key while the rewind overlay may be open: D-pad Left/Right hold a step
     * direction, L1/R1 jump, A or D-pad centre confirms and B cancels.
     */
    fun onKey(keyCode: Int, down: Boolean, firstPress: Boolean, eventTime: Long) {
        // Any release or fresh press clears the rejection shake.
        if (!down || firstPress) jitter.reversed = false

        val dir = when (keyCode) {
            // Left is +1 and Right is -1, the same signs L1 and R1 pass with hud.jump.
            KeyEvent.KEYCODE_DPAD_LEFT -> +1
            KeyEvent.KEYCODE_DPAD_RIGHT -> -1
            else -> 0
        }
        val paused = hud.isReversing

        val st = holdState
        if (!paused) {
            // Outside a preview, a release still clears a matching hold, so a stale direction
            // cannot start stepping in a later preview.
            if (dir != 0 && !down && st.index == dir) st.index = 0
            return
        }

        if (dir != 0) {
            if (down && firstPress) {
                // Only a change of direction restarts the hold clock and steps at once. Pressing
                // the direction already held leaves its timing alone.
                val newPress = st.index != dir
                st.index = dir
                if (newPress) st.stampMillis = eventTime
                // Setting complete makes the next resolveState skip its repeat, so the press does
                // not step twice in a row.
                st.complete = true
                if (newPress) Native.rewindMove(dir)
            }
            if (!down && st.index == dir) st.index = 0
            requestFrame()
            return
        }

        if (down && firstPress) {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BUTTON_A -> {
                    host.playCue(Cue.CONFIRM); Native.rewindConfirm()
                }

                KeyEvent.KEYCODE_BUTTON_B -> {
                    host.playCue(Cue.BACK); Native.rewindCancel()
                }

                KeyEvent.KEYCODE_BUTTON_L1 -> Native.rewindMove(hud.jump)
                KeyEvent.KEYCODE_BUTTON_R1 -> Native.rewindMove( -hud.jump)
                else -> if (shake(false)) host.playCue(Cue.DENY)
            }
            requestFrame()
        }
    }

    /**
     * A press on the timeline starts a drag that seeks until it is released or cancelled.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) jitter.reversed = false
        // A drag keeps being handled after the HUD goes inactive, so its UP or CANCEL still ends
        // it.
        if (!hud.isActive && !dragging2) return false
        val w = width
        val hgt = height
        if (w <= 0 || hgt <= 0) return false
        // This converts to the logical units of trackBounds and removes the rejection shake
        // offset.
        val local = event.x / metrics.scale - rejectionOffset
        val ly = event.y / metrics.scale
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> if (trackBounds.contains(local, ly)) {
                dragging2 = true
                seekToX(local)
                requestFrame()

                return true
            }

            MotionEvent.ACTION_MOVE -> if (dragging2) {
                seekToX(local)
                requestFrame()

                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging2) {
                // Only UP seeks. CANCEL ends the drag without moving.
                if (event.actionMasked == MotionEvent.ACTION_UP) seekToX(local) // Final catch-up.
                dragging2 = false
                requestFrame()

                return true
            }

            else -> {}
        }
        return super.onTouchEvent(event)
    }

    /** Whether a rewind preview is showing. */
    val previewing: Boolean
        get() = hud.isReversing

    /** Whether the rewind HUD is active or still winding down. */
    val gestureOpen: Boolean
        get() = hud.isActive || SystemClock.uptimeMillis() < gestureEndTime

    /** Input trace shown by the shared [Brush]. */
    var trace: MutableList<Sentinel>?
        get() = brush.textMarks
        set(value) {
            brush.textMarks = value
        }

    /**
     * Seeks the native rewind to the point under a logical-space X on the timeline, while
     * a preview is showing.
     */
    fun seekToX(logicalX: Float) {
        if (!hud.isReversing) return
        val capacitySeconds = hud.capacitySeconds
        val left = trackBounds.left
        val right = trackBounds.right
        val track = right - left
        // The fraction is measured from the right edge. For example, with a track from 32 to 1048,
        // x = 540 gives 0.5, which is 5 s for a 10 s capacity.
        val agoSeconds =
            (if (track <= 0f || capacitySeconds <= 0f) 0f
            else AppHelpers.clampFloat(
                (right - logicalX) / track,
                0f,
                1f
            ) * capacitySeconds)
        val span = hud.span
        val spanSeconds = hud.spanSeconds
        // The seconds are mapped to a span index and clamped to 0..span. For example, 5 s with
        // spanSeconds 8 and span 480 gives 300, and any point older than the span gives span.
        val target =
            (if (span <= 0 || spanSeconds <= 0f) 0
            else AppHelpers.clampInt(EmuHelpers.roundFloat(agoSeconds / spanSeconds * span), 0, span))
        Native.rewindSeek(target)
    }

    var gestureEndTime = 0L
    var hideDeadline = 0L

    /** A drag is in progress on this view (see [onTouchEvent]). */
    var dragging2 = false

    companion object {
        /** How long a held direction steps once per frame before speeding up. */
        private const val HOLD_STEP_MILLIS = 1000L

        /** Steps per frame once a direction has been held past [HOLD_STEP_MILLIS]. */
        private const val HOLD_STEP_BURST = 4

        /**
         * X of the point [time] seconds back on a track that runs from [right] (0 s) to
         * 32 ([capacity] seconds).
         */
        private fun positionForTime(capacity: Float, right: Float, time: Float): Float {
            // edge matches trackL, so 0..capacity covers the whole track. For example, capacity
            // 10, right 1048 and time 5 give 1048 - 1016 * 0.5 = 540.
            val edge = 32f
            // A capacity of zero or below is treated as 1 to avoid dividing by zero.
            val cap = if (capacity > 0f) capacity else 1f
            val frac = AppHelpers.clampFloat(time / cap, 0f, 1f)
            return right - (right - edge) * frac
        }
    }
}
