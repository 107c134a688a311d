/*
 * Bundles a gamepad layout's image, its labelPx value and its list of keys.
 */
package app.cheats

data class GamepadLayout(
    val image: String,
    val labelPx: Int,
    val keys: List<GamepadKey>,
)
