/*
 * Holds header fields: title, codes, version, and flags for the fixed byte and for stored versus
 * calculated complement.
 */
package app.language

data class Header(
    val title: String,
    val gameCode: String?,
    val fourZeroBytes: Boolean,
    val usableGameCode: String?,
    val makerCode: String?,
    val fixedByte: Int?,
    val fixed96Ok: Boolean,
    val softwareVersion: Int?,
    val complementStored: Int?,
    val complementCalculated: Int?,
    val complementOk: Boolean
)
