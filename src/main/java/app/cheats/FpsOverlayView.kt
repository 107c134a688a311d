/*
 * Draws a corner panel with the frame rate and a bar measured against rate × 59.7275, plus an
 * optional marker label and a timed hint button centred at the top. show and hide set the target
 * visibility. step moves fade toward that target and times the hint through a 180 ms entrance and
 * a 250 ms exit, returning MOVING while anything is still changing and STILL otherwise. render
 * paints from fade, stats, position and the hint fields, all of which are written from outside
 * through showing, showStart and showDuration, with times in uptimeMillis. The view is not
 * clickable and returns false from every touch.
 */
package app.cheats

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import app.bridge.AppHelpers
import app.bridge.CheatUtils
import app.events.TaskRunnable
import com.rallezo.app.R
import com.rallezo.emu.EmuActivity
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

internal class FpsOverlayView(activity: EmuActivity) : BaseOverlayView(activity) {
    /**
     * This keeps the last reading after hiding, so the panel can still be drawn while it fades
     * out.
     */
    private var stats: FpsReading? = null
    private var visible = false
    /**
     * Runs from 0 (hidden) to 1 (shown); render eases it before using it as alpha.
     */
    private var fade = 0f
    private var color = 0xFF6C5CE7.toInt()
    /**
     * One of the top_/bottom_ and _left/_right combinations; render checks the prefix and suffix
     * to mirror the panel into the chosen corner.
     */
    private var position = "top_left"
    var showing = ""
    var showStart = 0L
    var showDuration = 0L
    private var marker: String? = null
    private var glowBitmap: Bitmap? = null
    private val hideTask = TaskRunnable(7, this)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
    private val glowPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val glowRect = RectF()
    init { isClickable = false; isFocusable = false }

    private fun setMarker(value: String?) {
        // An unchanged value returns early, so repeated calls do not request frames.
        if (marker == value) return
        marker = value
        requestFrame()
    }

    fun show(next: FpsReading?, nextColor: Int) {
        // The alpha byte is forced to 0xFF; hide relies on this when it passes color with the
        // alpha stripped.
        val opaqueColor = nextColor or 0xFF000000.toInt()
        val nextVisible = next != null
        // Hiding while already fully faded only stores the colour and requests no frame.
        if (!nextVisible && !visible && fade == 0f) {
            color = opaqueColor
            return
        }
        // Returns without a frame when visibility, reading and colour are all unchanged.
        if (nextVisible == visible && (next == null || next == stats) && opaqueColor == color) return
        // A null reading keeps the previous stats, so the fade-out can still draw numbers.
        if (next != null) stats = next
        visible = nextVisible
        color = opaqueColor
        requestFrame()
    }

    fun hide() {
        setMarker(null)
        show(null, color and 0xFFFFFF)
    }

    fun showFastForward(rate: String) {
        setMarker(context.getString(R.string.hint_ff, rate))
    }

    fun clearMarker() {
        setMarker(null)
    }

    fun getFpsText(): String {
        val reading = stats ?: return ""
        // Locale.ROOT keeps a '.' decimal separator whatever the device locale is.
        return if (visible) String.format(Locale.ROOT, "%.1f", reading.fps) else ""
    }

    fun getFpsPosition(): String = position

    fun setFpsPosition(value: String) {
        if (position == value) return
        position = value
        requestFrame()
    }

    override fun step(deltaTime: Float): RepeatState {
        // Any pending hideTask is cancelled on every step and re-posted below only when needed.
        removeCallbacks(hideTask)
        val target = if (visible) 1f else 0f
        val changedTarget = if (fade == target) false else {
            // Fading in takes 180 ms and fading out 250 ms. For example, deltaTime 0.016 adds
            // 0.016 × 1000 / 180 ≈ 0.089 while fading in.
            val amount = deltaTime * 1000f / (if (visible) 180f else 250f)
            fade = if (visible) min(1f, fade + amount) else max(0f, fade - amount)
            fade != target
        }
        if (changedTarget) return RepeatState.MOVING
        val age = SystemClock.uptimeMillis() - showStart
        if (showing.isNotEmpty() && age < showDuration) {
            // The hint animates only during its first 180 ms and its last 250 ms. In the still
            // middle, hideTask is posted for the start of the exit. For example, with showDuration
            // 2000 and age 500, it is posted 1250 ms later.
            if (age < 180 || age > showDuration - 250) return RepeatState.MOVING
            postDelayed(hideTask, showDuration - 250 - age)
            return RepeatState.STILL
        }
        // An expired hint is cleared so that render stops drawing it.
        showing = ""
        return RepeatState.STILL
    }

    override fun render(canvas: Canvas, logicalWide: Float) {
        val reading = stats
        if (reading != null) {
            val alpha = CheatUtils.easeOut(fade)
            if (alpha > 0.003f) {
                // The panel fades out while a centred hint would overlap it.
                val hintAlpha = if (position.startsWith("bottom_") || showing.isEmpty()) alpha else {
                    // With logicalWide 800 and a text width of 600, hintLeft = 400 − 326 = 74.
                    // That is below 148, so the panel fades out under the hint.
                    val textWidth = brush.measureText(showing, brush.fontPrimary, 17f, 0f)
                    val hintLeft = logicalWide * 0.5f - (textWidth + 52f) * 0.5f
                    if (hintLeft < 148f) {
                        val age = SystemClock.uptimeMillis() - showStart
                        val enter = CheatUtils.easeOut(age / 180f)
                        val exit = CheatUtils.easeOut((showDuration - age) / 250f)
                        (1f - exit * enter) * alpha
                    } else {
                        alpha
                    }
                }
                if (hintAlpha > 0.003f) {
                    val mirror = position.endsWith("_right")
                    val bottom = position.startsWith("bottom_")
                    val width = 136f
                    val height = 57f

                    canvas.save()
                    // The translate and mirror put the glow's full-strength corner into whichever
                    // screen corner the position names.
                    canvas.translate(if (mirror) logicalWide else 0f, if (bottom) logicalTall else 0f)
                    canvas.scale(if (mirror) -1f else 1f, if (bottom) -1f else 1f)
                    glowRect.set(0f, 0f, width + 110f, height + 29f)
                    glowPaint.color = CheatUtils.applyAlpha(hintAlpha * 0.72f, 0xFF0B0A16.toInt())
                    val bitmap = glowBitmap ?: run {
                        // A 492×172 alpha mask, drawn into a 246×86 rect, so two pixels make each
                        // logical unit. Columns stay at full strength up to unit 136 and
                        // smoothstep to 0 by 246. Rows stay full between units 16 and 56 and fall
                        // toward 0 beyond them. The mask is built once and cached in glowBitmap.
                        val pixels = IntArray(492 * 172)
                        var y = 0
                        while (y < 172) {
                            val rowEdge = AppHelpers.clampFloat(1f - (abs((y + 0.5f) / 2f - 36f) - 20f) / 30f, 0f, 1f)
                            val edgeY = (3f - rowEdge * 2f) * (rowEdge * rowEdge)
                            var x = 0
                            while (x < 492) {
                                val columnEdge = AppHelpers.clampFloat(1f - ((x + 0.5f) / 2f - 136f) / 110f, 0f, 1f)
                                val edgeX = (3f - columnEdge * 2f) * (columnEdge * columnEdge)
                                val value = ((edgeX * edgeY * 255f) + 0.5f).toInt()
                                pixels[y * 492 + x] = value shl 24 or 0xFFFFFF
                                x++
                            }
                            y++
                        }
                        // extractAlpha keeps only the mask, so glowPaint's colour tints it.
                        Bitmap.createBitmap(pixels, 492, 172, Bitmap.Config.ARGB_8888)
                            .extractAlpha()
                            .also { glowBitmap = it }
                    }
                    canvas.drawBitmap(bitmap, null, glowRect, glowPaint)
                    canvas.restore()

                    canvas.save()
                    // The panel itself is not mirrored; it is only offset so its right or bottom
                    // edge sits 24 units from the screen edge.
                    canvas.translate(if (mirror) logicalWide - width - 24f else 0f, if (bottom) logicalTall - height - 24f else 0f)
                    val maxFps = reading.rate * 59.7275f
                    // For example, with rate 1 and 29.86 fps, the ratio is 0.5 and markerOffset =
                    // 0.5 × 112 + 24 = 80. Readings at or above 59.7275 clamp to 136.
                    val ratio = AppHelpers.clampFloat(reading.fps / maxFps, 0f, 1f)
                    val markerOffset = ratio * 112f + 24f
                    val accent = CheatUtils.mixColor(color, color or 0xFFFFFF, 0.45f)
                    brush.drawGlow(canvas, markerOffset - 34f, 35f, 68f, 30f, color, hintAlpha * 0.45f)

                    textPaint.typeface = brush.fontDisplay
                    textPaint.textSize = 30f
                    textPaint.textAlign = Paint.Align.RIGHT
                    textPaint.color = CheatUtils.applyAlpha(hintAlpha, 0xFFFBF8FF.toInt())
                    // The number is right-aligned to a fixed sample width so "FPS" does not shift
                    // as digits change. The threshold is 99.95 because %.1f rounds that value up
                    // to "100.0".
                    val valueWidth = textPaint.measureText(if (reading.fps >= 99.95f) "888.8" else "88.8")
                    canvas.drawText(String.format(Locale.ROOT, "%.1f", reading.fps), 24f + valueWidth, 41f, textPaint)

                    textPaint.typeface = brush.fontPixel
                    textPaint.textSize = 14f
                    textPaint.textAlign = Paint.Align.LEFT
                    textPaint.color = CheatUtils.applyAlpha(hintAlpha, 0xFFDCB96A.toInt())
                    canvas.drawText("FPS", 24f + valueWidth + 5f, 40f, textPaint)
                    brush.drawHorizontalLine(24f, width, 50f, hintAlpha * 0.70f, 0xFFDCB96A.toInt(), canvas)
                    brush.drawHorizontalLine(24f, markerOffset, 50f, hintAlpha * 0.95f, 0xFFFBF8FF.toInt(), canvas)
                    var x = 24f
                    var index = 0
                    // There are 15 ticks, at 24, 32 … 136; every fifth one, at 24, 64 and 104, is
                    // major. Ticks up to the marker are drawn white and brighter.
                    while (x <= width + 0.01f) {
                        val major = index % 5 == 0
                        val played = x <= markerOffset
                        val tickAlpha = if (played) (if (major) 0.90f else 0.55f) else (if (major) 0.60f else 0.34f)
                        brush.drawBar(x, 50f, 50f + if (major) 7f else 3.5f, tickAlpha * hintAlpha, if (played) 0xFFFBF8FF.toInt() else 0xFFDCB96A.toInt(), canvas)
                        x += 8f
                        index++
                    }
                    // Marker cap: the accent blended 30% further toward white, channel by channel.
                    val light = 0xFFFFFF or accent
                    val mix = AppHelpers.clampFloat(0.3f, 0f, 1f)
                    val capColor = (CheatUtils.mixChannel(accent, light, mix, 24) shl 24) or
                        (CheatUtils.mixChannel(accent, light, mix, 16) shl 16) or
                        (CheatUtils.mixChannel(accent, light, mix, 8) shl 8) or
                        CheatUtils.mixChannel(accent, light, mix, 0)
                    brush.fillRoundRect(canvas, markerOffset - 1.5f, 41f, 3f, 17f, capColor, hintAlpha, 1.5f)
                    canvas.restore()
                }
            }
        }

        val marker = marker
        if (marker != null) {
            // While the panel is visible in the top_right corner, the label's right edge moves 136
            // units left to clear it.
            val markerRight = if (position == "top_right" && fade > 0.003f) logicalWide - 136f else logicalWide
            brush.drawLabel(canvas, markerRight, marker)
        }
        if (showing.isEmpty()) return
        val age = SystemClock.uptimeMillis() - showStart
        if (age >= showDuration) return
        // The clamped linear ramps are smoothstepped and multiplied. For example, age 90 gives
        // enter 0.5, which becomes 0.5 alpha while the exit term is still 1.
        val enter = AppHelpers.clampFloat(age / 180f, 0f, 1f)
        val exit = AppHelpers.clampFloat((showDuration - age) / 250f, 0f, 1f)
        brush.drawButton(canvas, logicalWide * 0.5f, showing, (3f - exit * 2f) * (exit * exit) * ((3f - enter * 2f) * (enter * enter)))
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = false
    /**
     * Removing hideTask here keeps a delayed post from running after the view leaves its window.
     */
    override fun onDetachedFromWindow() { removeCallbacks(hideTask); super.onDetachedFromWindow() }
}
