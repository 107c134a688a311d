package app.library

import java.security.MessageDigest

/** How synced play rows are matched against the library's own. */
object SyncRules {
    /**
     * Two rows are one session when everything but what a merge may fill in or raise agrees: the
     * duration, the end method and the content key / launch labels are left out.
     */
    fun sameIdentity(a: PlaySessionRow, b: PlaySessionRow): Boolean =
        a.sessionId == b.sessionId && a.sha1.contentEquals(b.sha1) && a.size == b.size &&
            a.sourceDevice == b.sourceDevice && a.launchKind == b.launchKind &&
            a.retroarchPackage == b.retroarchPackage && a.core == b.core &&
            a.startedAt == b.startedAt && a.contentKind == b.contentKind

    /**
     * The sync cell of an external play row: 64 lowercase hex. A row stored from a sync keeps its
     * cell in its folder URI ("sync-cell:<hash>"); a local row's cell is the SHA-256 of its folder
     * URI, so no folder path leaves the device.
     */
    fun folderHash(row: ExternalPlaytimeRow): String {
        val uri = row.retroarchFolderUri
        if (uri.startsWith("sync-cell:")) return uri.removePrefix("sync-cell:")
        return MessageDigest.getInstance("SHA-256").digest(uri.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }
}
