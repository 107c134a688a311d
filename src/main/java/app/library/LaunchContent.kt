package app.library

/** 要启动的内容：平台、内容 key、是否从头开始、可读 URI 与类型。 */
data class LaunchContent(
    val platform: String = "gba",
    val contentKey: String,
    val startFresh: Boolean,
    val readableUri: String?,
    val kind: SkinConfig,
)

/** The launcher protocol's name for a launch request. */
typealias LaunchRequest = LaunchContent
