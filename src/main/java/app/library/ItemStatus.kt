package app.library

/** Outcome of one unit in a LAN sync exchange; sent on the wire by name. */
enum class ItemStatus {
    COMMITTED,
    RECOMPARE,
    BLOCKED,
    PENDING_IDENTITY,
    INVALID,
}

/** The sync session's name for a unit outcome. */
typealias CompareStatus = ItemStatus
