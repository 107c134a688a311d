package app.library

/** A ROM with its identification (if any) and file location. */
data class RomOnShelf(
    val rom: RomFileRow,
    val result: IdentificationResultRow?,
    val location: FileLocationRow
)
