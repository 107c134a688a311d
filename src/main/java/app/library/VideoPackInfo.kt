/*
 * Describes a video pack's generation, data versions, game count and size.
 */
package app.library

data class VideoPackInfo(
    val generation: String,
    val dataVersion: Long,
    val catalogDataVersion: Long,
    val gameCount: Int,
    val bytes: Long,
)
