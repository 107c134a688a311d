/*
 * Holds one backup's id, stamp, size, optional version and usability flag.
 */
package app.library

data class BackupView(val id: String, val stamp: String, val bytes: Long, val version: Int?, val usable: Boolean)
