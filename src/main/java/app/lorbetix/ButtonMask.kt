package app.lorbetix

/** Mutable accumulator for the regular, turbo, and rewind button bits. */
class ButtonMask {
    var buttons: Int = 0
    var turboButtons: Int = 0
    var rewind: Boolean = false

    /**
     * Adds the bit for one action word to the mask.
     *
     * @param action action word for a key
     * @param fastForward true to ignore every action but rewind
     */
    fun addButton(action: String?, fastForward: Boolean) {
        if (action == null) return
        // While fastForward is true, only "rewind" gets through, so no button or turbo bit is set.
        if (fastForward && action != "rewind") return
        val bit = when (action) {
            "select" -> 2
            "a" -> 8
            "b" -> 0
            "l" -> 10
            "r" -> 11
            "up" -> 4
            "down" -> 5
            "left" -> 6
            "right" -> 7
            "start" -> 3
            else -> null
        }
        // Each word sets one bit position: "b" ORs in 1 shl 0 = 1, and "r" ORs in 1 shl 11 = 2048.
        bit?.let { buttons = buttons or (1 shl it) }
        val turboBit = when (action) {
            "turbo_a" -> 8
            "turbo_b" -> 0
            "turbo_l" -> 10
            "turbo_r" -> 11
            else -> null
        }
        // Turbo words reuse the bit positions of their plain buttons but accumulate in
        // turboButtons.
        turboBit?.let { turboButtons = turboButtons or (1 shl it) }
        if (action == "rewind") rewind = true
    }
}
