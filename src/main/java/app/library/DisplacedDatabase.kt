/*
 * Pairs a database file with a stamp, a reason string and a byte size.
 */
package app.library

import java.io.File

data class DisplacedDatabase(
    val file: File,
    val stamp: String,
    val reason: String,
    val sizeBytes: Long
)
