package app.library

/**
 * 与同一个 App Release 绑定的三个数据包版本。
 */
data class ReleaseBundledPacks(
    val catalog: ReleasePackVersion?,
    val media: ReleasePackVersion?,
    val cheats: ReleasePackVersion?
)
