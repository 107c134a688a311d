package app.library

/** Runs a backup, or backs up the row of the given id unless the backup worker has stopped. */
class DownloadCallback(private val owner: SaveStore, private val kind: Int) : (Any) -> Unit {
    override fun invoke(p1: Any): Unit {
    when (kind) {
        0 -> {
                owner.backupWorker.runBackup()
            }
        else -> {
                val game = p1 as String
                // The stopped check and the row lookup happen together under owner.gate.
                val row = synchronized(owner.gate) {
                    if (owner.backupWorker.stopped) null else owner.host.records.findRow(game)
                }
                if (row != null) {
                    // The pending preview is removed only when a row was found. Otherwise it stays
                    // queued.
                    owner.backupSave(row, owner.pendingPreviews.remove(game))
                }
            }
    }
    }
}
