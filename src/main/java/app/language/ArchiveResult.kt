package app.language

/** Result of reading one ROM file or archive: its ROMs, no ROM at all, or a failure. */
sealed class ArchiveResult
