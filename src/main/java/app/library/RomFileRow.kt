package app.library

/**
 * sha1 and md5 are ByteArray, so the generated equals/hashCode compare array identity, not
 * contents.
 */
data class RomFileRow(
    val romFileId: Long,
    val sha1: ByteArray,
    val size: Long,
    val crc32: Long,
    val md5: ByteArray,
    val firstSeenAt: Long,
)

/** RomLibrary2 names the rom_file row RomFileEntity. */
typealias RomFileEntity = RomFileRow
