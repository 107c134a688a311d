/*
 * Finds where to crop a camera or screen frame and computes the crop rectangle around that point.
 * findCropCenter turns the pixels into brightness values and builds a summed-area table of
 * neighbouring brightness differences, so that any window's total costs four lookups. It then
 * scans the middle of the frame for the busiest window. computeCropRect sizes a crop box from the
 * frame's aspect ratio. The paints, path and rect are single shared instances held by the object.
 */
package app.cheats

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.RectF
import kotlin.math.abs

internal object BitmapUtils {
    private const val CROP_SIZE = 240
    private const val CROP_WIDTH = 360
    private const val WINDOW_RADIUS = 15
    private const val MIN_SCAN_SIZE = 62
    private const val INITIAL_BEST_SCORE = -1L
    private const val DEFAULT_CROP_RATIO = 1.5f
    /**
     * Packed as an ARGB int.
     */
    const val BACKGROUND_COLOR = 0xFF15131F.toInt()
    val filterPaint = Paint().apply { isFilterBitmap = false }
    val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }
    val path = Path()
    val bounds = RectF()

    /** Picks the centre of the 31x31 window with the most local brightness change in the middle of the frame. */
    fun findCropCenter(frame: Bitmap): Point {
        val width = frame.width
        val height = frame.height
        // Frames under 62 pixels on either side skip the scan and use the plain centre.
        if (width < MIN_SCAN_SIZE || height < MIN_SCAN_SIZE) {
            return Point(width / 2, height / 2)
        }

        val pixels = IntArray(width * height)
        frame.getPixels(pixels, 0, width, 0, 0, width, height)
        // Weighted brightness (3R + 6G + B) / 10 stays in 0..255; the alpha byte is ignored.
        val brightness = IntArray(pixels.size) { index ->
            val color = pixels[index]
            val red = color shr 16 and 0xff
            val green = color shr 8 and 0xff
            val blue = color and 0xff
            (red * 3 + green * 6 + blue) / 10
        }

        // Summed-area table of the horizontal and vertical brightness differences.
        val integralWidth = width + 1
        val integral = LongArray((height + 1) * integralWidth)
        for (y in 0 until height) {
            var rowDifference = 0L
            for (x in 0 until width) {
                val index = y * width + x
                val left = if (x > 0) {
                    abs(brightness[index] - brightness[index - 1])
                } else {
                    0
                }
                val up = if (y > 0) {
                    abs(brightness[index] - brightness[index - width])
                } else {
                    0
                }
                // rowDifference runs along the row, so each cell is the cell above plus this row's
                // prefix sum.
                rowDifference += (left + up).toLong()
                integral[(y + 1) * integralWidth + x + 1] =
                    integral[y * integralWidth + x + 1] + rowDifference
            }
        }

        var center = Point(width / 2, height / 2)
        var bestScore = INITIAL_BEST_SCORE
        // Only the centre half of the height and the middle 14/24 of the width are scanned; for a
        // 240x160 frame, x runs 50..190 and y runs 40..120.
        for (y in height / 4..height * 3 / 4) {
            for (x in width * 5 / 24..width * 19 / 24) {
                val left = x - WINDOW_RADIUS
                val top = y - WINDOW_RADIUS
                val right = x + WINDOW_RADIUS + 1
                val bottom = y + WINDOW_RADIUS + 1
                val score = integral[bottom * integralWidth + right] -
                    integral[bottom * integralWidth + left] -
                    integral[top * integralWidth + right] +
                    integral[top * integralWidth + left]
                // Strict comparison keeps the first window scanned on ties, the topmost and then
                // leftmost. Starting at -1 lets a window with score 0 win.
                if (score > bestScore) {
                    bestScore = score
                    center = Point(x, y)
                }
            }
        }
        return center
    }

    fun computeCropRect(frameWidth: Int, frameHeight: Int, centerX: Float, centerY: Float): RectF {
        val ratio = when {
            frameWidth > 0 && frameHeight > 0 -> frameWidth.toFloat() / frameHeight.toFloat()
            else -> DEFAULT_CROP_RATIO
        }
        // Wide frames get a crop 360 wide. For 1920x1080 the ratio is 1.78, the height 202.5 and
        // the top centerY + 18.75. Narrower frames get a crop 240 high; for 4:3 that is 320 wide
        // with its top at centerY.
        val cropHeight = if (ratio >= DEFAULT_CROP_RATIO) {
            CROP_WIDTH.toFloat() / ratio
        } else {
            CROP_SIZE.toFloat()
        }
        val top = centerY + (CROP_SIZE.toFloat() - cropHeight) * 0.5f
        val half = cropHeight * ratio * 0.5f
        return RectF(centerX - half, top, centerX + half, top + cropHeight)
    }
}
