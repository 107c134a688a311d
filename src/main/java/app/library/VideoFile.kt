/*
 * Holds a video file's path, byte count and sha256 text value.
 */
package app.library

data class VideoFile(val path: String, val bytes: Long, val sha256: String)
