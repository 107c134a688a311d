package app.lorbetix

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import app.bridge.AppHelpers
import com.rallezo.emu.EmuActivity

/** Full-screen overlay: a short white flash during the first quarter of [progress],
 * then the flash fades out while black fades in. */
class FadeOverlayView(activity: EmuActivity) : View(activity) {

    /** Animation progress from 0 to 1, set by [animator]. */
    var progress = 0f
    val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        // With 260 ms, the white flash peaks at 65 ms.
        duration = 260
        addUpdateListener(FadeUpdateListener(this@FadeOverlayView))
    }

    init {
        // Purely visual; never takes input.
        isClickable = false
        isFocusable = false
    }

    override fun onDraw(canvas: Canvas) {
        val a = AppHelpers.clampFloat(progress, 0f, 1f)
        // White rises from 0 to 0.15 alpha over the first quarter, then falls back to 0.
        val white = if (a < 0.25f) (a / 0.25f) * 0.15f else (1f - (a - 0.25f) / 0.75f) * 0.15f
        // Black eases in quadratically after the first quarter; at 0.625 it is 0.75.
        val black = if (a < 0.25f) 0f else 1f - (1f - (a - 0.25f) / 0.75f) * (1f - (a - 0.25f) / 0.75f)
        if (white > 0f) canvas.drawColor(Color.argb(white, 1f, 1f, 1f))
        if (black > 0f) canvas.drawColor(Color.argb(black, 0f, 0f, 0f))
    }
}
