/*
 * Carries one cheat's key and whether it should be switched on.
 */
package app.lorbetix

data class CheatChange(val key: String, val enabled: Boolean)
