package app.library

import app.language.RomEvidence
import java.io.File

class ImportRowState(
    val rows: List<ArchiveRow>,
    val row: ArchiveRow,
    val file: File,
    entries: ArrayList<ImportTremaEntry>,
) {
    /**
     * The iterator walks a copy, so later changes to entries don't affect it.
     */
    val iterator: Iterator<ImportTremaEntry> = entries.toList().iterator()
    var current: RomEvidence? = null
    var state: String = "missing"
    var done: Boolean = false
}

/** One row of the unmatched-ROM export, keyed by column ("size", ...). */
typealias ArchiveRow = Map<String, Any?>

/** One member of the archive being imported. */
typealias ImportTremaEntry = java.util.zip.ZipEntry
