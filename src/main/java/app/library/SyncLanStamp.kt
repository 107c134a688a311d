package app.library

/** Stamp of one synced item: its kind, its tag and an optional [value]. */
data class SyncLanStamp(
    val kind: ItemKind,
    val tag: String,
    val value: SyncValue?,
) {
    /** The codec's name for [tag]. */
    val hash: String get() = tag
}

/** The LAN session's name for a manifest item. */
typealias ManifestItem = SyncLanStamp
