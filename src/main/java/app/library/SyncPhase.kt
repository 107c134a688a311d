package app.library

/** Phase of a LAN sync session; its name is the "phase" written to the state JSON. */
enum class SyncPhase {
    CONNECTING,
    PAIRING,
    REVIEW,
    TRANSFERRING,
    COMPLETE,
    PARTIAL,
    FAILED,
    PEER_ENDED,
    CLOSED,
}
