/*
 * Holds an optional cartridge id and rom id plus a named flag.
 */
package app.library

internal data class Place(
    val cartridgeId: String?,
    val romId: String?,
    val named: Boolean,
)
