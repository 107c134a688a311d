package app.library

/** Operation of a LAN sync packet, sent by name; SyncTask dispatches on the ordinal (END first). */
enum class SyncOperationCode {
    READ,
    APPLY,
    ACKNOWLEDGE,
    HISTORY,
    END,
}
