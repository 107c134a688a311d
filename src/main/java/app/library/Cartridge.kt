/*
 * Holds one library ROM entry with its play time and status flags.
 */
package app.library

data class Cartridge(
    val romFileId: Long,
    val name: String,
    val playTimeMs: Long,
    val pending: Boolean,
    val unavailable: Boolean,
    val unidentified: Boolean,
)
