/*
 * Holds one change line: an op character, key, enabled flag and texts.
 */
package app.library

data class CustomChangeLine(val op: Char, val key: String, val enabled: Boolean, val name: String, val group: String, val original: String)
