/*
 * Defines an immutable value pairing a name with a category; equality compares both fields.
 */
package app.language

data class NonGameHit(val name: String, val category: String)
