/*
 * Records an optional SHA-256 with its schema and data versions.
 */
package app.library

data class InstalledRelease(val sha256: String?, val schemaVersion: Int, val dataVersion: Int)
