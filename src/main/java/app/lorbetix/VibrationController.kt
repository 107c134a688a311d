/*
 * Each feed call either starts a 100 ms one-shot pulse at an amplitude derived from the level, or
 * cancels. lastLevel and lastAtMillis remember the last pulse, so a steady level is renewed every
 * 50 ms, before the previous pulse runs out. feed and stop are synchronized and share that state
 * with cancelVibration. While enabled is false, feed returns at once.
 */
package app.lorbetix

import android.media.AudioAttributes
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.rallezo.emu.EmuActivity

/**
 * Plays emulator rumble levels as short one-shot vibrations. A level of zero or less stops the
 * vibration; repeating the same amplitude within [VIBRATION_THROTTLE_MS] is skipped.
 */
class VibrationController(
    context: EmuActivity,
    private val canVibrate: () -> Boolean,
) {

    private val vibrator: Vibrator? = context.getSystemService(VibratorManager::class.java)?.defaultVibrator
    private val clockMillis: () -> Long = SystemClock::uptimeMillis
    private val attrs = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_GAME)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    var enabled = false
    private var lastLevel = 0
    private var lastAtMillis = 0L

    @Synchronized fun feed(level: Int) {
        if (!enabled) return
        if (level > 0) {
            val v = vibrator
            if (v != null && v.hasVibrator() && canVibrate()) {
                // scale the 16-bit level to 1..255, or use the default strength without amplitude control
                val amplitude = if (v.hasAmplitudeControl()) {
                    // Clamping keeps c*255 within Int range and the result at most 255; adding
                    // 0x7FFF rounds to nearest, so 0xFFFF gives 255, 0x8000 gives 128, and 1
                    // rounds to 0, which is raised to 1.
                    val c = if (level > 0xFFFF) 0xFFFF else level
                    ((c * 255 + 0x7FFF) / 0xFFFF).coerceAtLeast(1)
                } else {
                    VibrationEffect.DEFAULT_AMPLITUDE
                }
                val now = clockMillis()
                // Example: the same amplitude at 0 ms and 30 ms plays once and plays again at 60
                // ms, while a different amplitude plays at once.
                if (lastLevel != amplitude || now - lastAtMillis >= VIBRATION_THROTTLE_MS) {
                    try {
                        v.vibrate(VibrationEffect.createOneShot(VIBRATION_PULSE_MS, amplitude), attrs)
                        lastLevel = amplitude
                        lastAtMillis = now
                    } catch (_: SecurityException) {
                        cancelVibration()
                    }
                }
                return
            }
        }
        cancelVibration()
    }

    @Synchronized fun stop() {
        enabled = false
        cancelVibration()
    }

    private fun cancelVibration() {
        // lastLevel of 0 means no pulse was started since the last cancel.
        if (lastLevel == 0) return // nothing is playing
        try {
            vibrator?.cancel()
        } catch (_: SecurityException) {
        }
        lastLevel = 0
    }

    private companion object {
        const val VIBRATION_THROTTLE_MS = 50L
        const val VIBRATION_PULSE_MS = 100L
    }
}
