/*
 * Holds one copy source's ROM id, label, filename, time, version and eviction details, and
 * preview.
 */
package app.library

data class CopySource(
    val romId: String,
    val label: String,
    val filename: String,
    val time: Long,
    val versionDiffers: Boolean,
    val evicts: Long?,
    val preview: String,
    val evictionSource: String,
)
