package app.library

/**
 * The default instance means not found, with no play time or exit details.
 */
data class SettleResult(
    val found: Boolean = false,
    val playTimeMs: Long? = null,
    val endMethod: String? = null,
    val exitDetail: String? = null,
)
