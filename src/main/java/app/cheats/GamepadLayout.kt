package app.cheats

import android.graphics.RectF

/**
 * As a data class, two layouts are equal when image, labelPx and keys all match.
 */
data class GamepadLayout(
    val image: String,
    val labelPx: Int,
    val keys: List<Pair<Int, RectF>>,
)
