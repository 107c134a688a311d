/*
 * An ArchiveResult variant pairing a file name and FailReason with optional, nullable detail text.
 */
package app.language


data class Failed(
    val fileName: String,
    val reason: FailReason,
    val detail: String?,
) : ArchiveResult()
