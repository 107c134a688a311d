/*
 * Holds one composed settings record as plain strings: each of fifteen settings, from picture to
 * motion sensitivity, has a per-game value and a matching global value. A list of strings named
 * overridden travels with them.
 */
package app.library

/**
 * Solar level, motion source and RTC offset are the only values without a global counterpart.
 * Overridden is a mutable ArrayList, so the data class's copy shares the same list instance.
 */
data class Composed(
    val picture: String,
    val frameBlend: String,
    val runAhead: String,
    val color: String,
    val scale: String,
    val overlay: String,
    val selectRelease: String,
    val turbo: String,
    val fastForward: String,
    val rewind: String,
    val fps: String,
    val fpsPosition: String,
    val keymap: String,
    val rumble: String,
    val motionSensitivity: String,
    val globalPicture: String,
    val globalFrameBlend: String,
    val globalRunAhead: String,
    val globalColor: String,
    val globalScale: String,
    val globalOverlay: String,
    val globalSelectRelease: String,
    val globalTurbo: String,
    val globalFastForward: String,
    val globalRewind: String,
    val globalFps: String,
    val globalFpsPosition: String,
    val globalKeymap: String,
    val globalRumble: String,
    val globalMotionSensitivity: String,
    val overridden: ArrayList<String>,
    val solarLevel: String,
    val motionSource: String,
    val rtcOffset: String,
)

/** The composed settings under the name the settings code uses. */
typealias ComposedSettings = Composed
