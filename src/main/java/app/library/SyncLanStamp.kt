package app.library

/** Stamp of one synced item: its kind, its tag and an optional [value]. */
data class SyncLanStamp(
    val kind: ItemKind,
    val tag: String,
    val value: SyncValue?,
)
