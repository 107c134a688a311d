package app.cheats

import app.lorbetix.KeyBinding

// One hotkey row: the action, its key codes, whether it is a custom binding, and its bindings.
data class HotkeyLine(val action: String, val codes: List<Int>, val custom: Boolean, val bindings: ArrayList<KeyBinding>)
