/*
 * Prepares the library database at startup and returns either a ready connection or a recoverable
 * problem. When the stored version is below 7 and the target is 7 or more, prepareDatabase first
 * finishes an interrupted rollback and stages a pre-upgrade recovery set. It then upgrades a
 * working copy through migrateFrom and, in normal mode, makes a daily backup through
 * backupDatabase. The steps share marker files in the directory: downgrade-wait,
 * downgrade-state.json, backup-hold and backup-day. buildOutcome writes backup-hold on every
 * failure, and a start that reaches the end deletes it.
 */
package app.cheats

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import app.bridge.CheatUtils
import app.capture.FileNameComparator
import app.capture.HistoryConfirmationException
import app.capture.HistoryRetention
import app.library.*
import org.json.JSONObject
import java.io.File
import java.time.Instant

/** Files in name order: backup names start with their date stamp. */
@Suppress("UNCHECKED_CAST")
private val MATN_NAME_ORDER = FileNameComparator() as Comparator<File>

/**
 * Prepares the library database at startup: schema upgrades, recovery sets and rotating backups.
 */
internal class DatabaseMigrator(
    private val directory: File,
    private val config: SchemaMigration,
    private val clock: SystemClock,
    private val mode: StartupMode,
    private val snapshot: HistoryRetention?,
    private val recoveryPacks: List<File>,
) {
    /** Runs startup checks, upgrades, the pre-upgrade recovery set and the daily backup. */
    fun prepareDatabase(db: File, userVersion: Int): StartupState {
        val targetVersion = config.version
        // This block runs only when startup crosses version 7 from below, for example stored 5 and
        // target 8.
        if (userVersion < 7 && targetVersion >= 7) {
            if (File(directory, "downgrade-wait").isFile) {
                return buildOutcome(ProblemStatus.WAITING_FOR_DOWNGRADE, userVersion, "downgrade_wait")
            }
            // An interrupted rollback is completed from the pre-downgrade snapshot first.
            val statePath = File(directory, "downgrade-state.json")
            // A missing state file or a blank "state" gives null, so no restore is tried.
            val stateValue = if (statePath.isFile) {
                JSONObject(statePath.readText()).optString("state").takeIf { it.isNotBlank() }
            } else null
            if (stateValue == "restoring") {
                val snapPath = File(directory, "v32-pre-downgrade")
                // An inconsistent snapshot restores nothing and leaves the state file unchanged.
                if (PackUtils.isManifestConsistent(snapPath)) {
                    copyDatabase(File(snapPath, "library.db"), libraryDbFile(directory))
                    val snapshotManifest = JSONObject(File(snapPath, "manifest.json").readText(Charsets.UTF_8))
                    val packsMap = snapshotManifest.getJSONObject("packs")
                    // Only packs marked "present" are copied back, each to its recorded path,
                    // overwriting what is there.
                    for (packKey in packsMap.keys()) {
                        val meta = packsMap.getJSONObject(packKey)
                        if (meta.getString("status") != "present") continue
                        val src = File(snapPath, meta.getString("file"))
                        val dst = File(meta.getString("path"))
                        dst.parentFile?.mkdirs()
                        src.copyTo(dst, overwrite = true)
                    }
                    // The marker is removed and the state written only after every copy succeeds.
                    // An exception part way leaves "restoring" in place for the next start.
                    File(directory, "downgrade-wait").delete()
                    statePath.writeText(JSONObject().put("state", "rolled-back").toString())
                }
            }
            // Re-read the stored version; when it differs, start over from that version.
            val reopened = openAndCheck(db, targetVersion)
            // When the check yields a code different from userVersion, preparation restarts with
            // that code. A restored library at version 8 then skips this block entirely.
            if (reopened is CodeResult && reopened.code != userVersion) return prepareDatabase(db, reopened.code)
            // The pre-upgrade recovery set is staged in an incoming directory and renamed into place once complete.
            val manifestDir = File(directory, "v32-pre-upgrade")
            // Without configured packs, the catalog and cheats databases beside the directory are
            // used.
            val packFiles = recoveryPacks.ifEmpty {
                listOf(PackUtils.resolveSiblingFile(directory, "catalog/catalog.sqlite"), PackUtils.resolveSiblingFile(directory, "cheats/cheats.sqlite"))
            }
            // Reads the schema version and hash from targetDir's library.db, so it must run after
            // that file is copied in.
            fun buildRecoveryManifest(targetDir: File) {
                val packMap = JSONObject()
                for (src in packFiles) packMap.put(PackUtils.packKindOf(src), PackUtils.buildPackEntry(src, targetDir))
                JSONObject().put("kind", "v32-pre-upgrade").put("keep_until", "V4.0")
                    .put("library_schema", PackUtils.readDataVersion(File(targetDir, "library.db")))
                    .put("library_sha256", PackUtils.sha256Of(File(targetDir, "library.db")))
                    .put("packs", packMap).also { File(targetDir, "manifest.json").writeText(it.toString()) }
            }
            // A null result means the recovery set is in place and the upgrade may go on.
            val failure: String? = when {
                PackUtils.isManifestConsistent(manifestDir) -> {
                    // A consistent existing set is kept and only its pack entries are refreshed.
                    PackUtils.updateManifestPacks(manifestDir, packFiles)
                    null
                }
                // An existing but inconsistent set is never overwritten; startup stops instead.
                manifestDir.exists() -> "已有恢复集合但校验失败，不覆盖"
                else -> {
                    val libFile = libraryDbFile(directory)
                    // The estimate adds 4096 bytes of slack; a 10 MB library with 2 MB of packs
                    // needs 12 MB plus 4096 bytes free.
                    val needed = databaseSize(libFile) + packFiles.sumOf { if (it.isFile) it.length() else 0L } + 4096L
                    if (directory.usableSpace < needed) {
                        "空间不足，未开始迁移"
                    } else {
                        val incoming = File(directory, "v32-pre-upgrade.incoming")
                        // Clears any leftover from an earlier attempt, including one whose rename
                        // failed.
                        incoming.deleteRecursively(); incoming.mkdirs()
                        try {
                            copyDatabase(libFile, File(incoming, "library.db"))
                            buildRecoveryManifest(incoming)
                            if (incoming.renameTo(manifestDir)) null else "恢复集合未能就位"
                        } catch (error: Exception) {
                            incoming.deleteRecursively()
                            error.message ?: "recovery_failed"
                        }
                    }
                }
            }
            // Every failure here returns before the library file is touched by the upgrade.
            if (failure != null) return buildOutcome(ProblemStatus.UPGRADE_FAILED, userVersion, failure)
        }
        // The upgrade runs on a working copy, which is then put in place of the library.
        var upgradeFailure: String? = null
        if (userVersion < targetVersion) {
            // After a recoverable failure, backup-hold stops the retry from making another upgrade
            // backup.
            if (mode == StartupMode.NORMAL && !File(directory, "backup-hold").exists()) backupDatabase(db, "upgrade")
            val workDirectory = File(directory, "work")
            workDirectory.mkdirs()
            // Migrating a copy leaves the original library untouched if any step throws.
            upgradeFailure = try {
                val working = File(workDirectory, "library.db")
                copyDatabase(db, working)
                migrateFrom(working, userVersion)
                DatabaseRestorer.restoreDatabase(directory, working, null)
                null
            } catch (error: Exception) {
                error.message ?: "upgrade_failed"
            } finally {
                // Cleanup errors are swallowed so they cannot replace the upgrade's own result.
                try { workDirectory.deleteRecursively() } catch (_: Throwable) {}
            }
            if (upgradeFailure != null) return buildOutcome(ProblemStatus.UPGRADE_FAILED, userVersion, upgradeFailure)
        }
        if (mode == StartupMode.NORMAL) {
            // This connection only sets the journal mode and is closed at once.
            openDatabase(db, 0)
                .apply { setForeignKeyConstraintsEnabled(true) }
                .use { connection ->
                    SqliteHelpers.setJournalModeDelete(connection)
                }
            val dayMark = File(directory, "backup-day")
            // Today's ISO local date in the clock's zone, so the backup runs at most once per
            // calendar day.
            val today = Instant.ofEpochMilli(clock.epochMillis()).atZone(clock.zone).toLocalDate().toString()
            // The mark is written only after backupDatabase returns, so a failed backup is retried
            // on the next start.
            if (!dayMark.exists() || dayMark.readText(Charsets.UTF_8).trim() != today) {
                backupDatabase(db, "daily")
                dayMark.writeText(today)
            }
        }
        File(directory, "backup-hold").delete()
        // Refresh the pack entries of an existing pre-upgrade recovery set.
        if (targetVersion >= 7 && File(directory, "v32-pre-upgrade").isDirectory) {
            val preUpgradeDir = File(directory, "v32-pre-upgrade")
            if (PackUtils.isManifestConsistent(preUpgradeDir)) {
                PackUtils.updateManifestPacks(preUpgradeDir, recoveryPacks.ifEmpty {
                    listOf(PackUtils.resolveSiblingFile(directory, "catalog/catalog.sqlite"),
                          PackUtils.resolveSiblingFile(directory, "cheats/cheats.sqlite"))
                })
            }
        }
        // This connection is not closed here; it is returned inside the Ready state.
        val connection = openDatabase(db, 0)
        connection.setForeignKeyConstraintsEnabled(true)
        return StartupState.Ready(LibraryDatabase(connection))
    }

    /** Rebuilds the tables whose schema differs from the one the create script produces. */
    private fun rebuildChangedTables(db: SQLiteDatabase) {
        for (table in config.preservedTables) {
            val expectedSchema = SqliteHelpers.extractRecomputableSql(config.createSql, table)
            val actualSchema = SqliteHelpers.querySchemaSql(db, table)
            // An in-memory scratch database turns the create script into the SQL that SQLite
            // stores. The comparison is then between stored forms and not raw script text.
            val scratch = SQLiteDatabase.create(null)
            val askedSchema = try {
                SqliteHelpers.executeScript(scratch, expectedSchema)
                SqliteHelpers.querySchemaSql(scratch, table)
            } finally {
                scratch.close()
            }
            if (actualSchema == askedSchema) continue
            db.beginTransaction()
            try {
                // Dropping and recreating happens in one transaction; rows of a rebuilt table are
                // not carried over.
                db.execSQL("DROP TABLE IF EXISTS $table")
                SqliteHelpers.executeScript(db, expectedSchema)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    /** Applies the migration scripts in order, one transaction per step, up to the configured version. */
    private fun migrateFrom(database: File, startVersion: Int) {
        openDatabase(database, 0)
            .apply { setForeignKeyConstraintsEnabled(true) }
            .use { db ->
                SqliteHelpers.setJournalModeDelete(db)
                // Foreign keys stay off while the migration scripts run.
                db.setForeignKeyConstraintsEnabled(false)
                var version = startVersion
                // From version 4 to target 6, scripts 5 and then 6 run. Each sets user_version
                // inside its own transaction, so a failed step leaves the previous version stored.
                while (version < config.version) {
                    val script = config.migrationScripts[version + 1]
                        ?: throw SQLiteException("no_migration:$version:${version + 1}")
                    db.beginTransaction()
                    try {
                        SqliteHelpers.executeScript(db, script)
                        SqliteHelpers.setUserVersion(db, ++version)
                        db.setTransactionSuccessful()
                    } finally {
                        db.endTransaction()
                    }
                }
                // Foreign keys are enabled again before the table rebuild.
                SqliteHelpers.setUserVersion(db, config.version)
                db.setForeignKeyConstraintsEnabled(true)
                // Tables whose schema drifted are rebuilt after the migrations; unchanged tables stay untouched.
                rebuildChangedTables(db)
            }
    }

    /** Builds the retention set of a backup: the database, its sidecar files and the other backups, plus the backups rotation will drop. */
    private fun collectBackupFiles(sourceDb: File, target: File, reason: String): HistoryRetention {
        val existingBackups = listBackups(directory)
            .filterNot { it == target }
        // These are the backups rotation will drop: with four existing backups plus the target,
        // sorting and dropping the last three leaves the oldest two. The target itself is never
        // counted.
        val dailyFiles = existingBackups
            .plus(target)
            .sortedWith(MATN_NAME_ORDER)
            .dropLast(3)
            .filterNot { it == target }
        // The database plus its -wal, -shm and -journal sidecar paths.
        val protectedFiles = listOf(sourceDb) + listOf("-wal", "-shm", "-journal").map { File(sourceDb.path + it) }
        val referencedFiles = protectedFiles.plus(existingBackups)
        return CheatUtils.createRetention("database:$reason", referencedFiles, dailyFiles)
    }

    /** Copies the database into a new backup file and rotates the older backups; on any failure the new backup is deleted. */
    private fun backupDatabase(sourceDb: File, reason: String) {
        val target = createBackupFile(directory, "backups", clock, reason)
        // The retention set is computed and confirmed against snapshot before anything is copied.
        val expected = collectBackupFiles(sourceDb, target, reason)
        expected.requireConfirmation(snapshot)
        try {
            copyDatabase(sourceDb, target)
            // When the set differs after the copy, the exception carries the new set and is
            // handled below like any other failure.
            val actual = collectBackupFiles(sourceDb, target, reason)
            if (actual != expected) throw HistoryConfirmationException(actual)
            // Rotation keeps the last three backups in sort order.
            val dailyFiles = listBackups(directory)
            // Lists the backups again after the copy, so the new one counts among the three kept.
            for (old in dailyFiles.sortedWith(MATN_NAME_ORDER).dropLast(3)) {
                deleteDatabase(old)
            }
        } catch (error: Exception) {
            // The partly written or unconfirmed backup is removed and the error passed on to the
            // caller.
            deleteDatabase(target)
            throw error
        }
    }

    /** Holds back further upgrade backups and reports the database problem as recoverable. */
    private fun buildOutcome(
        status: ProblemStatus,
        userVersion: Int?,
        failureMessage: String,
    ): StartupState.Recoverable {
        // The marker holds back the upgrade backup on the next normal start until a start reaches
        // the end.
        File(directory, "backup-hold").writeText("1")
        return StartupState.Recoverable(
            DatabaseProblem(
                status = status,
                databaseVersion = userVersion,
                supportedVersion = config.version,
                detail = failureMessage,
            ),
        )
    }

    /** A rebuild writes the current schema into a fresh file, as [createDatabase]. */
    fun applySchema(file: File) = createDatabase(file)

    /** Creates the database with the current schema; a partly created file is deleted again. */
    fun createDatabase(file: File) {
        val version = config.version
        val database = openDatabase(file, SQLiteDatabase.CREATE_IF_NECESSARY)
        try {
            database.setForeignKeyConstraintsEnabled(true)
            // The create script and the version are written in one transaction, so a failure
            // leaves neither.
            database.beginTransaction()
            try {
                SqliteHelpers.executeScript(database, config.createSql)
                SqliteHelpers.setUserVersion(database, version)
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
            SqliteHelpers.setUserVersion(database, version)
            SqliteHelpers.setJournalModeDelete(database)
        } catch (error: Exception) {
            // A failed creation closes and deletes the file; the close below runs only on success.
            database.close()
            deleteDatabase(file)
            throw error
        }
        database.close()
    }

}
