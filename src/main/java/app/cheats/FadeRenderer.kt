/*
 * Keeps the paints, bounds and spring value a menu renderer reuses while drawing, and paints a
 * vertical fade band in an accent color. drawFade puts a new gradient into gradientPaint on each
 * call, so the band follows whatever top it is given.
 */
package app.cheats

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import app.bridge.PendingRequest
import app.util.lerpScaleOffset

class FadeRenderer(val brush: MenuRenderer, val layer: PendingRequest?) {
    var reveal = 0f

    val imagePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    val gradientPaint = Paint(Paint.DITHER_FLAG)
    val bounds = RectF()
    val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    val scroller = SpringValue(0f, 190f, 25f)

    /** Fills a 150px vertical fade of [accent] below [top], its alpha scaled from [startAlpha] to [endAlpha]. */
    fun drawFade(top: Float, width: Float, startAlpha: Float, endAlpha: Float, accent: Int, canvas: Canvas) {
        val bottom = top + 150f
        // Both ends keep the accent's RGB through the 0x00FFFFFF mask, and lerpScaleOffset
        // supplies each end's alpha, which is shifted into the top 8 bits.
        gradientPaint.shader = LinearGradient(
            0f, top, 0f, bottom,
            (accent and 0x00FFFFFF) or (lerpScaleOffset(startAlpha, 0f, 1f, Color.alpha(accent).toFloat(), 0.5f).toInt() shl 24),
            (accent and 0x00FFFFFF) or (lerpScaleOffset(endAlpha, 0f, 1f, Color.alpha(accent).toFloat(), 0.5f).toInt() shl 24),
            Shader.TileMode.CLAMP,
        )
        canvas.drawRect(0f, top, 0f + width, bottom, gradientPaint)
    }

    companion object {
        @JvmField
        val BACKDROP = Color.rgb(21, 19, 43)
    }
}
