package app.library

/**
 * Una clip de vídeo: clave, región, fichero en disco, duración en ms,
 * si tiene pista de audio y el instante (ms) del primer fotograma no negro.
 */
data class VideoClip(
    val key: String,
    val region: String?,
    val file: VideoFile,
    val durationMs: Long,
    val hasAudio: Boolean,
    val firstNonBlackMs: Long,
) {
    val id: String get() = key
}
