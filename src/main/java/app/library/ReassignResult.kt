/*
 * Holds the result of a reassignment: the cartridge id and whether anything changed.
 */
package app.library

data class ReassignResult(val cartridgeId: String, val changed: Boolean)
