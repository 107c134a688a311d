/*
 * Pairs a key code, which may need select held, with an action name.
 */
package app.lorbetix

data class KeyBinding(@JvmField val keyCode: Int, @JvmField val withSelect: Boolean, @JvmField val action: String)
