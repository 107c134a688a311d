/*
 * A SyncRomKey for one custom cheat; keys with equal cheatId values are equal.
 */
package app.library

internal data class CustomCheat(val cheatId: String) : SyncRomKey()
