package app.capture

/**
 * A durable state image for a given (coreKey, stateCompatKey).
 */
data class StateImage2(
    val coreKey: String,
    val stateCompatKey: String,
    val profileKey: String,
    val profileRevision: Int,
    val platform: String,
    val writtenAtUnixMs: Long,
    val contentFingerprint: SramFingerprint,
    val discFingerprint: SramFingerprint,
    val resources: ResourceSetFingerprint,
    val state: ByteArray,
    val shot: ByteArray?,
    val shotWidth: Int,
    val shotHeight: Int,
    val shotFormat: Int)
