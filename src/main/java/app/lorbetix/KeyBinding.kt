package app.lorbetix

/**
 * One keymap entry; withSelect separates a plain key from the same keyCode used with select.
 */
data class KeyBinding(val keyCode: Int, val withSelect: Boolean, val action: String)
