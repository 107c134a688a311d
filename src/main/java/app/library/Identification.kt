package app.library

/** A ROM file's stored identification, as the resolver reads it. */
data class Identification(
    val kind: String,
    val gameId: Long?,
    val pending: Boolean,
    val pendingReason: String?,
    val inferredLanguages: String?,
) {
    val outcome: String get() = kind
}

// IdentificationRepository and PeerRegistry name the same record these ways.
typealias IdentificationSummary = Identification
typealias Profile = Identification
