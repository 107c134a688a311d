/*
 * Restores the library database by staging, syncing, marking and then installing, and syncs each
 * file and the directory before moving to the next step. restoreDatabase drives the whole path and
 * calls recoverPendingRestore both first and last. The marker file that the two share is the
 * commit point: only its presence decides whether an install is still owed.
 */
package app.library

import android.database.sqlite.SQLiteDatabase
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files

// 数据库恢复：先把新库暂存为 restore-tmp.db 并写下替换标记，再由
// recoverPendingRestore 把暂存库装成正式库；中途中断时下次调用会接着完成。
internal object DatabaseRestorer {
    private const val database_replacement_marker_name: String = "database-replacement.hold"
    private const val staged_database_name: String = "restore-tmp.db"
    /**
     * These sidecar suffixes serve two uses: clearing the target's leftover journal files, and
     * syncing the journal files of the staged or backup copy.
     */
    val journal_suffixes: List<String> = listOf("-wal", "-shm", "-journal")

    fun restoreDatabase(
        directory: File,
        sourceDatabaseFile: File,
        backupDatabaseFile: File?,
    ) {
        // Finishes any interrupted install before the staged file below is overwritten.
        recoverPendingRestore(directory)
        val stagedDatabaseFile: File = File(directory, staged_database_name)
        if (sourceDatabaseFile.canonicalFile != stagedDatabaseFile.canonicalFile) {
            copyDatabase(sourceDatabaseFile, stagedDatabaseFile)
        }
        // DELETE mode leaves the database in a single file. This matters because the install
        // copies only the main file's bytes.
        openDatabase(stagedDatabaseFile, SQLiteDatabase.OPEN_READWRITE).use { database: SQLiteDatabase ->
            database.setJournalModeDelete()
        }
        syncDatabaseFiles(stagedDatabaseFile)
        SyncFileUtils.logStep("database-staged")
        val targetDatabaseFile: File = libraryDbFile(directory)
        if (backupDatabaseFile != null && targetDatabaseFile.exists()) {
            copyDatabase(targetDatabaseFile, backupDatabaseFile)
            syncDatabaseFiles(backupDatabaseFile)
            SyncFileUtils.syncDirectory(backupDatabaseFile.parentFile!!)
        }
        SyncFileUtils.logStep("database-preserved")
        // Written only after the staged and backup copies are synced. From this point, a crash
        // still ends in an install on the next call.
        SaveFiles.writeFileAtomically(
            target = File(directory, database_replacement_marker_name),
            bytes = JSONObject().put("staged", staged_database_name).toString().toByteArray(Charsets.UTF_8),
            lastModified = null,
        )
        SyncFileUtils.syncDirectory(directory)
        SyncFileUtils.logStep("database-marked")
        recoverPendingRestore(directory)
    }

    fun recoverPendingRestore(directory: File) {
        val markerFile: File = File(directory, database_replacement_marker_name)
        if (!markerFile.isFile) return
        val marker: JSONObject = JSONObject(markerFile.readText(Charsets.UTF_8))
        check(marker.getString("staged") == staged_database_name)
        val stagedDatabaseFile: File = File(directory, staged_database_name)
        // On failure the marker and the staged file stay in place, so nothing is installed and the
        // state is kept.
        check(stagedDatabaseFile.isFile && openAndCheck(stagedDatabaseFile, Int.MAX_VALUE) !is ReadFailure) {
            "恢复中的新数据库读不了；保留现场"
        }
        val targetDatabaseFile: File = libraryDbFile(directory)
        // 先删掉目标库残留的伴生文件，再写入新库。
        journal_suffixes.forEach { suffix: String ->
            Files.deleteIfExists(File(targetDatabaseFile.path + suffix).toPath())
            SyncFileUtils.syncDirectory(directory)
            SyncFileUtils.logStep("database-removed$suffix")
        }
        SaveFiles.writeFileAtomically(
            target = targetDatabaseFile,
            bytes = stagedDatabaseFile.readBytes(),
            lastModified = null,
        )
        SyncFileUtils.syncDirectory(directory)
        SyncFileUtils.logStep("database-installed")
        // Removed only after the install is synced. A crash before this line makes the next call
        // redo the same deletes and the same write.
        Files.delete(markerFile.toPath())
        SyncFileUtils.syncDirectory(directory)
        SyncFileUtils.logStep("database-committed")
        // Once the marker is gone the staged copy is never installed, so deleting it last loses
        // nothing.
        deleteDatabase(stagedDatabaseFile)
    }

    fun syncDatabaseFiles(databaseFile: File) {
        (listOf(databaseFile) + journal_suffixes.map { suffix: String ->
            File(databaseFile.path + suffix)
        }).forEach { file: File ->
            if (file.isFile) {
                // 以追加方式打开，只为刷盘，不改动文件内容。
                FileOutputStream(file, true).use { output: FileOutputStream ->
                    output.fd.sync()
                }
            }
        }
        SyncFileUtils.syncDirectory(databaseFile.parentFile!!)
    }
}
