/*
 * Base for overlay views that draw in a logical 960 by 640 space, scaled uniformly to fit, and
 * drive their own animation through Choreographer. Subclasses implement render, which draws and
 * registers tap targets with addHit, and step, whose RepeatState decides whether another vsync, a
 * 100 ms delayed frame, or nothing follows. requestFrame starts the loop, and doFrame turns vsync
 * times into a clamped delta and calls advance. The advance flag keeps at most one frame callback
 * pending. Hit boxes and the drag target are cleared on every draw, so touches act on what the
 * latest render registered.
 */
package app.cheats

import android.graphics.Canvas
import android.graphics.RectF
import android.view.Choreographer
import android.view.MotionEvent
import android.view.View
import app.bridge.CallbackDispatcher
import app.bridge.AppHelpers.clampNonNegative
import com.rallezo.emu.EmuActivity

abstract class BaseOverlayView(context: EmuActivity) : View(context), Choreographer.FrameCallback {
    /**
     * True while a frame callback is posted; requestFrame skips posting while it is set, and
     * doFrame clears it before advancing.
     */
    var advance = false
    val brush = MenuRenderer(context)
    /**
     * Region and callback for vertical drag stepping; onDraw clears both, so render has to set
     * them again each frame to keep dragging active.
     */
    var hitArea: RectF? = null
    var hit: CallbackDispatcher? = null
    val hits = mutableListOf<HitBox>()
    /**
     * Starts at the 0.26 s cap so rejectionOffset stays 0 until shake resets speed to 0.
     */
    val jitter = ScrubState().also { it.speed = 0.26f }
    /**
     * Delayed frames go through requestFrame, which resets lastFrameNanos, so the frame after a
     * 100 ms wait advances by 1/60 s rather than by the wait.
     */
    val shakeFrame = Runnable { requestFrame() }
    /**
     * 0 means no previous frame, and doFrame then uses a 1/60 s delta.
     */
    var lastFrameNanos = 0L
    private var touchActive = false
    private var touchMoved = false
    private var touchX = 0f
    private var touchY = 0f
    private var touchAccumY = 0f
    private var touchAction: ((Any?) -> Any?)? = null
    var hitShiftX = 0f
    /**
     * Seconds of animation accumulated by advance, only while attached and visible.
     */
    var now = 0f
    /**
     * When false, requestFrame only invalidates and never starts the Choreographer loop.
     */
    var selfDriven = true

    fun addHit(x: Float, y: Float, width: Float, height: Float, action: () -> Unit) {
        // Bounds are shifted right by the current hitShiftX, which onDraw resets to 0 before each
        // render.
        hits.add(HitBox(RectF(x + hitShiftX, y, x + width + hitShiftX, y + height), action))
    }

    abstract fun render(canvas: Canvas, wide: Float)

    abstract fun step(delta: Float): RepeatState

    /**
     * With driveRepeat, a shake already flagged reversed is not restarted and false is returned;
     * otherwise speed restarts at 0 so the offset curve replays over the next 0.26 s.
     */
    fun shake(driveRepeat: Boolean): Boolean {
        if (driveRepeat && jitter.reversed) return false
        jitter.reversed = true; jitter.speed = 0f; requestFrame(); return true
    }

    fun advance(delta: Float) {
        if (!isAttachedToWindow || visibility != VISIBLE) return
        now += delta
        // jitter.speed counts elapsed shake time and stops at 0.26, where the shake ends.
        jitter.speed = (jitter.speed + delta).coerceAtMost(0.26f)
        val state = step(delta)
        invalidate()
        // While the rejection shake runs, keep animating regardless of the step result
        val frameRepeat = (if (jitter.speed < 0.26f) RepeatState.MOVING else state).ordinal
        // Ordinal 0 posts the next vsync callback, ordinal 1 retries after 100 ms, and any other
        // ordinal lets the loop stop.
        if (frameRepeat == 0) {
            advance = true
            Choreographer.getInstance().postFrameCallback(this)
        } else if (frameRepeat == 1) {
            postDelayed(shakeFrame, 100)
        }
    }

    fun requestFrame() {
        invalidate(); removeCallbacks(shakeFrame)
        if (selfDriven && !advance && isAttachedToWindow && visibility == VISIBLE) {
            advance = true
            // Reset so the first frame of a new run uses 1/60 s instead of the time since the loop
            // last stopped.
            lastFrameNanos = 0L
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    val metrics: PlateMetrics
        get() {
            val width = getWidth()
            val height = getHeight()
            // Before layout, falls back to the unscaled 960 by 640 space with scale 1.
            if (width <= 1 || height <= 1) return PlateMetrics(960f, 640f, 0f, 0f, 1f)
            // A uniform scale fits 960 by 640 inside the view, and the longer axis gets extra
            // logical room. Example: a 1920 by 1080 view gives min(2, 1.6875) = 1.6875, a logical
            // 1137.8 by 640 with 177.8 surplus width and none in height.
            val brush = kotlin.math.min(width.toFloat() / 960f, height.toFloat() / 640f)
            val brushWidth = width / brush
            val brushHeight = height / brush
            return PlateMetrics(
                brushWidth,
                brushHeight,
                clampNonNegative(brushWidth - 960f),
                clampNonNegative(brushHeight - 640f),
                brush
            )
        }

    val logicalTall: Float
        get() = metrics.tall

    val logicalWide: Float
        get() = metrics.wide

    val rejectionOffset: Float
        get() {
            val shake = jitter.speed.coerceIn(0f, 0.26f)
            val rising = shake < 0.08f
            val edge = if (rising) 0.08f else 0.26f - 0.08f
            // Cosine ease from 0 up to 1 over the first 0.08 s, then back down over the remaining
            // 0.18 s, scaled to 8 logical units. Example: speed 0.04 gives (1 - cos(π/2)) / 2 =
            // 0.5, an offset of 4; speed 0.26 gives 0.
            val value = ((1.0 - kotlin.math.cos((if (rising) shake else shake - 0.08f) / edge * Math.PI)) * 0.5).toFloat()
            return (if (rising) value else 1f - value) * 8f
        }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); requestFrame() }
    /**
     * Stops both the vsync callback and any delayed frame, so nothing advances while detached.
     */
    override fun onDetachedFromWindow() { advance = false; removeCallbacks(shakeFrame); Choreographer.getInstance().removeFrameCallback(this); super.onDetachedFromWindow() }

    override fun onDraw(canvas: Canvas) {
        // Tap targets and the drag target are rebuilt by render on every draw.
        hits.clear()
        hitShiftX = 0f
        hitArea = null
        hit = null
        brush.textMarks?.clear()
        brush.selectionMarks?.clear()
        val width = getWidth()
        val height = getHeight()
        if (width <= 0 || height <= 0) return
        val scale = metrics.scale
        canvas.save()
        canvas.scale(scale, scale)
        render(canvas, metrics.wide)
        canvas.restore()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == VISIBLE) requestFrame()
        else { advance = false; removeCallbacks(shakeFrame); Choreographer.getInstance().removeFrameCallback(this) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val width = getWidth()
        val height = getHeight()
        if (width <= 0 || height <= 0) return false
        val scale = metrics.scale
        // Touch points are converted into the same logical space as the hit boxes.
        val x = event.x / scale
        val y = event.y / scale
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchActive = true
                touchMoved = false
                touchX = x
                touchY = y
                touchAccumY = y
                val current = hitArea
                // Drag stepping binds only when the press lands inside hitArea.
                touchAction = if (current?.contains(x, y) == true) hit else null
            }
            MotionEvent.ACTION_MOVE -> if (touchActive) {
                val action = touchAction
                // touchMoved is set only when an action is bound, so a drag outside hitArea can
                // still end as a tap.
                if (action != null && kotlin.math.abs(y - touchY) > 12f) touchMoved = true
                if (touchMoved && action != null) {
                    val delta = y - touchAccumY
                    // Each 40 logical units of travel from the last step fires once: -1 for a
                    // downward move and 1 for an upward one. Example: a press at y 100 moved to
                    // 145 drifts 45, past 12, and the delta of 45 passes 40, so action(-1) runs
                    // and the reference moves to 145.
                    if (kotlin.math.abs(delta) >= 40f) { touchAccumY = y; action(if (delta > 0f) -1 else 1); requestFrame() }
                }
            }
            MotionEvent.ACTION_UP -> {
                val confirm = touchActive && !touchMoved
                touchActive = false; touchMoved = false; touchAction = null
                if (confirm) {
                    // A tap hits the topmost box containing both the press and the release point
                    val target = hits.lastOrNull { it.bounds.contains(touchX, touchY) && it.bounds.contains(x, y) }
                    if (target != null) {
                        target.action()
                        requestFrame()
                    }
                    return true
                }
            }
            MotionEvent.ACTION_CANCEL -> { touchActive = false; touchMoved = false; touchAction = null }
            else -> Unit
        }
        return true
    }

    override fun doFrame(frameTimeNanos: Long) {
        if (!advance) return
        val lastFrame = lastFrameNanos
        // Later deltas come from vsync times, clamped to 0 through 0.1 s, so a stall advances at
        // most 0.1 s.
        val delta = if (lastFrame == 0L) 1f / 60f else ((frameTimeNanos - lastFrame) / 1_000_000_000f).coerceIn(0f, 0.1f)
        lastFrameNanos = frameTimeNanos
        // Cleared before advance runs so that advance can repost the callback.
        advance = false
        advance(delta)
    }
}
