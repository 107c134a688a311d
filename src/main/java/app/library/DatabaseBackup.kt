package app.library

import java.io.File

// A database backup file and what is known about it.
data class DatabaseBackup(
    val file: File,
    val stamp: String,
    val reason: String,
    val sizeBytes: Long,
    // Schema version recorded for this backup; null when unknown.
    val schemaVersion: Int?,
    val usable: Boolean,
)
