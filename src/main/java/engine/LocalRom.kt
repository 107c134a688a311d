package engine

/** A ROM file of the local catalog, by content: the catalog's rom_file row (its SHA-1 and size in bytes). */
typealias LocalRom = app.library.RomFileRow
