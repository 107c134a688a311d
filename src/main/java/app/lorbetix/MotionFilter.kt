/*
 * Holds one registration's motion state: the output callbacks, smoothing values, origin and
 * timing, all changed by the sensor listener.
 */
package app.lorbetix

class MotionFilter(
    val send: (Float) -> Unit,
    val sensitivity: () -> Float,
    val tilt: ((Float, Float) -> Unit)?,
) {
    var active = false
    var accelerometerMode = false
    var filteredX = 0f
    var filteredY = 0f
    var originX = 0f
    var originY = 0f
    var hasOrigin = false
    var lastAngle: Double? = null
    var lastTimestamp = 0L
    var angularVelocity = 0f
    /**
     * Only an active filter is cleared. Its output is zeroed through tilt when that is set, and
     * through send otherwise.
     */
    fun reset() {
        if (active) {
            active = false; hasOrigin = false; lastAngle = null; lastTimestamp = 0L
            angularVelocity = 0f; accelerometerMode = false
            if (tilt != null) tilt.invoke(0f, 0f) else send(0f)
        }
    }
}
