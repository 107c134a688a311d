/*
 * Groups every emulator option as a text value and supplies the default set, so each option is a
 * string, even numeric ones such as fastForward.
 */
package app.lorbetix

data class EmulatorSettings(
    val picture: String,
    val color: String,
    val scale: String,
    val turbo: String,
    val fastForward: String,
    val rewind: String,
    val keymap: String,
    val frameBlend: String,
    val runAhead: String,
    val overlay: String,
    val fps: String,
    val fpsPosition: String,
    val selectRelease: String,
    val rumble: String,
    val motionSensitivity: String,
) {
    companion object {
        /**
         * In the default keymap each comma-separated entry maps a key code to an action. An entry
         * written as code+select is the same key held with select, so 100 alone is turbo_b but 100
         * with select is quick_save.
         */
        val DEFAULT = EmulatorSettings(
            picture = "lcd-grid-v2",
            color = "off",
            scale = "integer",
            turbo = "mid",
            fastForward = "4",
            rewind = "on",
            keymap = "19=up,20=down,21=left,22=right,96=a,97=b,108=start,109=select,102=l,103=r,99=turbo_a,100=turbo_b,104=turbo_l,105=turbo_r,100+select=quick_save,99+select=quick_load,103+select=fast_forward,102+select=rewind",
            frameBlend = "off",
            runAhead = "off",
            overlay = "on",
            fps = "off",
            fpsPosition = "top_left",
            selectRelease = "off",
            rumble = "on",
            motionSensitivity = "mid",
        )
    }
}
