package app.library

/** The WebDAV side of sync storage. */
class RemoteStorage {
    companion object {
        /** The kind of save a history entry of [purpose] holds, as named in confirmation ids. */
        @JvmStatic
        fun eventKind(purpose: String): SyncUnit2 = SaveSyncManager.unitForReplacedTag(purpose)
    }
}
