/*
 * Immutable value pairing a key code and label with six integer fields.
 */
package app.cheats

data class GamepadKey(
    val code: Int,
    val label: String,
    val cx: Int,
    val cy: Int,
    val hw: Int,
    val hh: Int,
    val lx: Int,
    val ly: Int,
)
