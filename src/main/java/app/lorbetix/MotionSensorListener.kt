/*
 * Feeds device motion into the native core for cartridges that report a Wario motion or tilt
 * feature. register picks a sensor, builds a fresh MotionFilter with the callbacks and smoothing
 * state, arms it and attaches this listener; unregister detaches the listener and resets the
 * filter. Each event takes one of three paths: the gyroscope z rate goes to the rate callback; the
 * accelerometer offset from a captured origin goes to the two-axis tilt callback; or the
 * accelerometer rotation angle is turned into a smoothed angular rate for the rate callback.
 */
package app.lorbetix

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log
import android.view.Surface
import app.bridge.AppHelpers
import app.bridge.LazyInitializer
import app.bridge.SessionTask
import com.rallezo.emu.EmuActivity
import com.rallezo.emu.Native
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class MotionSensorListener(
    private val activity: EmuActivity,
    private val preference: () -> String?,
    val sensitivity: () -> String?,
) : SensorEventListener {
    private val isWarioMotion: () -> Boolean = { Native.isWarioMotionGame() }

    private val send: (Float) -> Unit = { rate -> Native.setWarioGyro(rate) }

    private val isTiltMotion: () -> Boolean = { Native.isTiltMotionGame() }

    private val tiltSender: (Float, Float) -> Unit = { x, y ->
        Native.setTilt(x, y)
    }

    /**
     * The service or either sensor may be null, and every use below checks for that.
     */
    private val sensorManager: SensorManager? = activity.getSystemService(SensorManager::class.java)
    val gyroscope: Sensor? = sensorManager?.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
    val accelerometer: Sensor? = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    /**
     * Sensor chosen by the last register call. It is NONE after unregister or when no sensor was
     * selected, and with NONE onSensorChanged passes neither source check.
     */
    private var source = SensorSource.NONE

    /** The running registration's filter; the activity reads and levels it when calibrating. */
    val state: MotionFilter get() = filter

    /** Whether the motion reading can be levelled: only an accelerometer reading has an origin. */
    class GyroCalibration(val supported: Boolean, val enabled: Boolean)

    val gyroCalibration: GyroCalibration get() = GyroCalibration(gyroscope != null, filter.accelerometerMode)
    /**
     * Initial filter, replaced by each register. It starts inactive, so events are ignored and
     * reset does nothing.
     */
    private var filter = MotionFilter(
        send = send,
        sensitivity = LazyInitializer(5) as () -> Float,
        tilt = null,
    )

    fun register() {
        if (filter.active) return // already active
        val wario = isWarioMotion()
        /**
         * Wario motion takes precedence over tilt, and a cartridge reporting neither is left
         * unregistered.
         */
        val tilt = !wario && isTiltMotion()
        val eligible = wario || tilt
        if (!eligible) {
            Log.i("EMU", "cartridge_sensor wario=false tilt=false registered=false")
            return
        }
        val gyro = gyroscope
        val accel = accelerometer
        /**
         * Tilt games use only the accelerometer. Otherwise an explicit preference is kept with no
         * fallback, so a gyroscope preference on a device without one gives NONE. With no matching
         * preference, the gyroscope is chosen before the accelerometer.
         */
        val src = if (tilt) {
            if (accel != null) SensorSource.ACCELEROMETER else SensorSource.NONE
        } else {
            val pref = preference()
            when {
                pref == "gyroscope" -> if (gyro != null) SensorSource.GYROSCOPE else SensorSource.NONE
                pref == "accelerometer" -> if (accel != null) SensorSource.ACCELEROMETER else SensorSource.NONE
                gyro != null -> SensorSource.GYROSCOPE
                accel != null -> SensorSource.ACCELEROMETER
                else -> SensorSource.NONE
            }
        }
        source = src
        val sensor = if (src == SensorSource.GYROSCOPE) gyro else accel
        /**
         * A new filter is built even when nothing ends up registered. Only tilt games get the
         * two-axis callback, and that callback later picks the event path.
         */
        filter = MotionFilter(
            send = send,
            sensitivity = SessionTask(this, 14, src) as () -> Float,
            tilt = if (tilt) tiltSender else null,
        )
        val tag = if (tilt) "tilt_sensor" else "wario_sensor"
        if (sensor == null || source == SensorSource.NONE) {
            Log.i("EMU", "$tag eligible=true gyro=${gyro != null} accelerometer=${accel != null} pref=${preference()} selected=$source registered=false")
            return
        }
        /**
         * The fresh filter is inactive, so its tracking fields are cleared and it is armed before
         * the listener can deliver events.
         */
        if (!filter.active) {
            filter.hasOrigin = false; filter.lastAngle = null
            filter.lastTimestamp = 0L; filter.angularVelocity = 0f; filter.accelerometerMode = false
            filter.active = true
        }
        /**
         * A missing SensorManager counts as a failed registration.
         */
        val ok = sensorManager?.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME) == true
        if (!ok) filter.reset() // never left active without a listener
        Log.i("EMU", "$tag eligible=true gyro=${gyro != null} accelerometer=${accel != null} pref=${preference()} selected=$source registered=$ok")
    }

    /**
     * reset acts only on an active filter, so calling this without a successful register just
     * clears source.
     */
    fun unregister() {
        sensorManager?.unregisterListener(this)
        filter.reset()
        source = SensorSource.NONE
    }

    override fun onSensorChanged(event: SensorEvent) {
        val display = activity.windowManager.defaultDisplay
        val rotation = display.rotation
        // Filter and source are read once, so the whole event works with the same pair.
        val state = filter
        val source = source
        val eventX = event.values[0]
        val eventY = event.values[1]
        val eventZ = event.values[2]
        val timestamp = event.timestamp
        // Events are dropped while the filter is inactive or when any axis is NaN or infinite.
        if (!state.active || !abs(eventX).isFinite() || !abs(eventY).isFinite() || !abs(eventZ).isFinite()) return
        val scale = AppHelpers.clampNonNegative(state.sensitivity())
        if (source == SensorSource.GYROSCOPE) {
            state.accelerometerMode = false
            // Only the z rate is used, and magnitudes under 0.02 are zeroed. Example: z 0.5 with
            // scale 2 gives 1.0 before clampFloat with bounds -3 and 3.
            val rotationRate = if (abs(eventZ) < 0.02f) 0f else eventZ
            state.send(AppHelpers.clampFloat(rotationRate * scale, -3f, 3f))
            return
        }
        if (source != SensorSource.ACCELEROMETER) return
        state.accelerometerMode = true
        // Maps device axes to screen axes by display rotation. For example, at ROTATION_90 a
        // reading of x=1, y=2 becomes (-2, 1).
        val (screenX, screenY) = when (rotation) {
            Surface.ROTATION_90 -> Pair(-eventY, eventX)
            Surface.ROTATION_180 -> Pair(-eventX, -eventY)
            Surface.ROTATION_270 -> Pair(eventY, -eventX)
            else -> Pair(eventX, eventY)
        }
        val tiltGyro = state.tilt
        if (tiltGyro != null) {
            // The first sample becomes both the filtered value and the origin, so tilt is measured
            // from the pose at activation. Each later sample moves the filtered value 15% toward
            // the reading: filtered 0 and a reading of 2 give 0.3.
            if (!state.hasOrigin) {
                state.filteredX = screenX; state.filteredY = screenY
                state.originX = screenX; state.originY = screenY; state.hasOrigin = true
            } else {
                state.filteredX += (screenX - state.filteredX) * 0.15f
                state.filteredY += (screenY - state.filteredY) * 0.15f
            }
            // Offsets from the origin are scaled and bounded to plus or minus standard gravity in
            // m/s².
            val roll = AppHelpers.clampFloat((state.filteredX - state.originX) * scale, -9.80665f, 9.80665f)
            val pitch = AppHelpers.clampFloat((state.filteredY - state.originY) * scale, -9.80665f, 9.80665f)
            tiltGyro(roll, pitch)
            return
        }
        val total = screenX * screenX + screenY * screenY
        // A squared in-plane magnitude under 1 means gravity lies mostly off the screen plane,
        // where the angle of such small components swings widely. Tracking therefore restarts and
        // zero is sent.
        if (total < 1f) {
            state.lastAngle = null
            state.lastTimestamp = 0L
            state.angularVelocity = 0f
            state.filteredX = screenX
            state.filteredY = screenY
            state.send(0f)
            return
        }
        if (state.lastAngle == null) {
            state.filteredX = screenX
            state.filteredY = screenY
        } else {
            state.filteredX += (screenX - state.filteredX) * 0.15f
            state.filteredY += (screenY - state.filteredY) * 0.15f
        }
        // Angle of the filtered gravity vector within the screen plane.
        val angle = atan2(state.filteredX.toDouble(), state.filteredY.toDouble())
        val previousAngle = state.lastAngle
        val previousTime = state.lastTimestamp
        state.lastAngle = angle
        if (timestamp > 0L) state.lastTimestamp = timestamp
        // The first angle after a restart has nothing to compare against, so it only seeds
        // lastAngle and sends zero.
        if (previousAngle == null) {
            state.angularVelocity = 0f
            state.send(0f)
            return
        }
        // Wraps the difference into -π..π so crossing the ±π seam is not read as a full turn.
        // Going from 3.1 to -3.1 gives about 0.083, not -6.2.
        val delta = atan2(sin(angle - previousAngle), cos(angle - previousAngle))
        // Nanosecond timestamps become seconds, and missing or non-increasing ones fall back to
        // 0.02 s.
        val dt = if (timestamp > 0L && previousTime > 0L && timestamp > previousTime) {
            (timestamp - previousTime) / 1_000_000_000.0
        } else {
            0.02
        }
        // Gaps under 1 ms or over 250 ms zero the velocity and the output instead of producing a
        // spike or a stale rate.
        if (dt < 0.001 || dt > 0.25) {
            state.angularVelocity = 0f
            state.send(0f)
            return
        }
        val instantVelocity = (delta / dt).toFloat()
        // The velocity moves 35% toward each instant value, so 0 and 2.0 rad/s give 0.7.
        // Magnitudes under 0.08 output zero, which also clears the velocity below.
        state.angularVelocity += (instantVelocity - state.angularVelocity) * 0.35f
        val output = AppHelpers.clampFloat(
            if (abs(state.angularVelocity) < 0.08f) 0f else state.angularVelocity * scale,
            -3f,
            3f
        )
        if (output == 0f) state.angularVelocity = 0f
        state.send(output)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
