package app.lorbetix

import android.view.KeyEvent

/**
 * Maps held keys and D-pad bits to one frame's button state through the key map.
 *
 * @property map active key map
 */
class InputMapper(var map: KeyMap = KeyMap.defaultMap) {
    var quickSaveHeld: Boolean = false

    /** Stands for the select key being held; switches to the select-combo bindings. */
    var fastForwarding: Boolean = false

    /** Forces the select button bit on while input is not blocked. */
    var upHeld: Boolean = false

    /** Cleared by [buildState] on any input while [fastForwarding]. */
    var paused: Boolean = false

    var turboEnabled: Boolean = false

    /** Flipped by the fast-forward hotkey. */
    var fastForwardToggled: Boolean = false

    val extraHeld = HashSet<Int>()

    // select_release state: select sends its own press only when released without a combo.
    var enabled = false
    var selectDown = false
    var chordDown = false
    var chordFired = false
    var releasePending = false
    val pressed = HashSet<Int>()
    var latched = false
    var pulseActive = false
    var fastForwardTap = false
    var rewindTap = false

    /**
     * Returns the hotkey edge for a named action; fast-forward also flips
     * [fastForwardToggled]. While [blocked], every action but rewind gives
     * an empty edge.
     */
    fun hotkeyFor(action: String?, blocked: Boolean): ChordEdge {
        // This returns before the when, so fast_forward never flips fastForwardToggled while
        // blocked.
        if (blocked && action != "rewind") return ChordEdge(false, false, false, false)
        return when (action) {
            "fast_forward" -> {
                // Every call flips the flag, but the edge always reports true whatever the new
                // state is.
                fastForwardToggled = !fastForwardToggled
                ChordEdge(false, false, true, false)
            }
            "quick_save" -> ChordEdge(true, false, false, false)
            "quick_load" -> ChordEdge(false, true, false, false)
            else -> ChordEdge(false, false, false, false)
        }
    }

    /**
     * True while rewind is held with [fastForwarding] temporarily set to
     * [fastForward] and [syntheticKey] counted as held.
     *
     * @param fastForward temporary [fastForwarding] state
     * @param heldKeyCodes keys the user is physically holding
     * @param dpadBits active D-pad button bits
     * @param syntheticKey keycode to count as held (or null)
     */
    fun withFastForward(
        fastForward: Boolean,
        heldKeyCodes: Set<Int>,
        dpadBits: Int,
        syntheticKey: Int?,
    ): Boolean {
        val wasFastForwarding = fastForwarding
        // add returns false when the key is already in extraHeld, so the finally removes only a
        // key this call inserted.
        val added = if (syntheticKey == null) {
            false
        } else {
            extraHeld.add(syntheticKey)
        }
        fastForwarding = fastForward
        try {
            return isRewindHeld(heldKeyCodes, dpadBits)
        } finally {
            // Both fastForwarding and extraHeld are restored even if isRewindHeld throws.
            fastForwarding = wasFastForwarding
            if (syntheticKey != null && added) {
                extraHeld.remove(syntheticKey)
            }
        }
    }

    /** True while any rewind binding is held in the current [fastForwarding] context. */
    fun isRewindHeld(heldKeyCodes: Set<Int>, dpadBits: Int): Boolean {
        // This is a fresh copy, so merging extraHeld never changes the caller's set.
        val keys = HashSet<Int>(heldKeyCodes).apply { addAll(extraHeld) }
        var simple = false
        var comboWhileFf = false
        for (binding in map.bindings) {
            if (binding.action != "rewind") continue
            if (!binding.withSelect) {
                // A plain rewind binding on the select key counts as held from fastForwarding, not
                // from the key set.
                val held = if (binding.keyCode == KeyEvent.KEYCODE_BUTTON_SELECT) {
                    fastForwarding
                } else {
                    keys.contains(binding.keyCode)
                }
                if (held) simple = true
            } else if (fastForwarding) {
                val triggerHeld = keys.contains(binding.keyCode)
                // A D-pad trigger can also come from dpadBits; bits 4 to 7 match ButtonMask's up,
                // down, left and right.
                val directionHeld = when (binding.keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> (dpadBits and (1 shl 4)) != 0
                    KeyEvent.KEYCODE_DPAD_DOWN -> (dpadBits and (1 shl 5)) != 0
                    KeyEvent.KEYCODE_DPAD_LEFT -> (dpadBits and (1 shl 6)) != 0
                    KeyEvent.KEYCODE_DPAD_RIGHT -> (dpadBits and (1 shl 7)) != 0
                    else -> false
                }
                if (triggerHeld || directionHeld) comboWhileFf = true
            }
        }
        return simple || comboWhileFf
    }

    /**
     * Union of everything contributing to one frame's button state.
     * Ignores every action but rewind while [blocked], and clears [paused]
     * on any input while [fastForwarding].
     *
     * @param held keys physically pressed this frame
     * @param dpadBits D-pad button bits active this frame
     * @param blocked true while input other than rewind is to be ignored
     */
    fun buildState(
        held: Set<Int>,
        dpadBits: Int,
        blocked: Boolean,
    ): ChordSample {
        // paused is cleared only while fastForwarding, and only when there is some input or
        // blocked is set.
        if ((blocked || held.isNotEmpty() || dpadBits != 0) && fastForwarding) {
            paused = false
        }
        val mask = ButtonMask()
        if (!fastForwarding) {
            for (kc in held) {
                mask.addButton(map.labelFor(kc, false), blocked)
            }
            // Outside fast-forward, D-pad bits go straight into buttons, except while blocked.
            if (!blocked) mask.buttons = mask.buttons or dpadBits
            for (kc in extraHeld) {
                if (map.labelFor(kc, false) == "rewind") mask.rewind = true
            }
        } else {
            for (kc in held) {
                mask.addButton(map.labelFor(kc, true), blocked)
            }
            for (kc in extraHeld) {
                if (map.labelFor(kc, true) == "rewind") mask.rewind = true
            }
            // While fastForwarding, each D-pad bit is relabeled through the select-combo map
            // instead of being ORed raw.
            if (dpadBits != 0) {
                applyDpadBit(dpadBits, mask, this, blocked, 4, KeyEvent.KEYCODE_DPAD_UP)
                applyDpadBit(dpadBits, mask, this, blocked, 5, KeyEvent.KEYCODE_DPAD_DOWN)
                applyDpadBit(dpadBits, mask, this, blocked, 6, KeyEvent.KEYCODE_DPAD_LEFT)
                applyDpadBit(dpadBits, mask, this, blocked, 7, KeyEvent.KEYCODE_DPAD_RIGHT)
            }
            // Select's own mapped action still applies unless it is plain select.
            val selectAction = map.labelFor(KeyEvent.KEYCODE_BUTTON_SELECT, false)
            if (selectAction != null && selectAction != "select") {
                mask.addButton(selectAction, blocked)
            }
        }
        // This runs after both branches, so it also applies while fastForwarding; bit 2 is the
        // "select" bit in ButtonMask.
        if (upHeld && !blocked) mask.buttons = mask.buttons or (1 shl 2)
        return ChordSample(mask.buttons, mask.turboButtons, mask.rewind, fastForwardToggled)
    }

    companion object {
        fun applyDpadBit(
            dpadBits: Int,
            mask: ButtonMask,
            mapper: InputMapper,
            blocked: Boolean,
            bit: Int,
            androidDir: Int,
        ) {
            // A clear bit adds nothing, and a set bit is always looked up with fastForwarding =
            // true.
            if ((dpadBits and (1 shl bit)) == 0) return
            mask.addButton(mapper.map.labelFor(androidDir, true), blocked)
        }
    }
}
