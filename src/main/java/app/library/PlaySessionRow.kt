package app.library

/**
 * sha1 is a ByteArray, so the generated equals and hashCode compare it by identity, not by
 * content.
 */
data class PlaySessionRow(
    val sessionId: String,
    val sha1: ByteArray,
    val size: Long?,
    val sourceDevice: String,
    val launchKind: String,
    val retroarchPackage: String?,
    val core: String?,
    val startedAt: Long,
    val playDurationMs: Long?,
    val settled: Boolean,
    val endMethod: String?,
    val contentKind: String = "cartridge",
    val contentKey: String? = null,
    val builtinCore: String? = null,
    val launchBackend: String? = null,
) {
    // BackgroundTask2 kind 17's names: a grouped content's key, the cartridge size (absent for
    // grouped content) and the two launch labels.
    val groupKey: String? get() = contentKey
    val romPath: Long? get() = size
    val sourceLabel: String? get() = builtinCore
    val originLabel: String? get() = launchBackend

    fun copy(playDurationMs: Long?, endMethod: String?, groupKey: String?, sourceLabel: String?, originLabel: String?): PlaySessionRow =
        copy(playDurationMs = playDurationMs, endMethod = endMethod, contentKey = groupKey, builtinCore = sourceLabel, launchBackend = originLabel)

    /** The LAN merge's name for [playDurationMs]. */
    val durationMs: Long? get() = playDurationMs
}
