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
    /** The LAN merge's name for [playDurationMs]. */
    val durationMs: Long? get() = playDurationMs
}
