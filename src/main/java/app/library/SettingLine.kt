/*
 * Pairs one setting key with its string value; pairs with the same key and value compare equal.
 */
package app.library

internal data class SettingLine(val key: String, val value: String)
