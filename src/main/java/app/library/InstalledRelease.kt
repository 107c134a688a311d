package app.library

/**
 * sha256 is nullable, so a release may carry no checksum.
 */
data class InstalledRelease(val schemaVersion: Int, val dataVersion: Int, val sha256: String?)
