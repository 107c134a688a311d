package app.library

/** 视频底座快照。 */
data class VideoSnapshot(
    val installed: VideoPackInfo?,
    val problem: ErrorReason?,
    val revision: Long,
    val progress: VideoProgress?,
    val recentResult: VideoResult?,
    val resultPending: Boolean,
)
