package app.library

/** Sync value of one save unit or profile key and the device it came from, as kept in the metadata JSON. */
data class SyncMetadata(val value: SyncValue, val sourceDevice: String)
