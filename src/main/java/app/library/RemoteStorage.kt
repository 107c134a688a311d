package app.library

/** The WebDAV side of sync storage. */
class RemoteStorage {
    companion object {
        /** The unit whose content a history entry of [purpose] holds; confirmation ids name it. */
        @JvmStatic
        fun eventKind(purpose: String): SyncUnit2 = when (purpose) {
            "session-start" -> SyncUnit2.PROGRESS
            "quick-prev", "undo" -> SyncUnit2.QUICK
            else -> SyncUnit2.valueOf(purpose.removeSuffix("-replaced").uppercase())
        }
    }
}
