package app.library

import app.capture.HistoryRetention
import app.cheats.StartupMode
import java.io.File

/** Entry points of the library's storage that other code reaches under this name. */
object LibraryStore {
    fun recoverPendingRestore(libraryDir: File) = DatabaseRestorer.recoverPendingRestore(libraryDir)

    fun restoreDatabase(libraryDir: File, source: File, backup: File?) =
        DatabaseRestorer.restoreDatabase(libraryDir, source, backup)

    /** Opens the library database: FailureResult holds the opened database, CancelResult the problem. */
    internal fun openLibrary(
        directory: File,
        schema: SchemaMigration,
        clock: SystemClock,
        mode: StartupMode,
        snapshot: HistoryRetention?,
        recoveryPacks: List<File>,
    ): LibraryOpenResult = when (val state = openLibraryWithSchema(directory, schema, clock, mode, snapshot, recoveryPacks)) {
        is StartupState.Ready -> FailureResult(state.store)
        is StartupState.Recoverable -> CancelResult(state.problem)
    }

    /** A startup problem against the given schema, as openLibrary reports one. */
    internal fun startupProblem(schema: SchemaMigration, status: ProblemStatus, databaseVersion: Int?, detail: String): LibraryOpenResult =
        CancelResult(DatabaseProblem(status, databaseVersion, schema.version, detail))

    /**
     * The backups in libraryDir/backups, newest first, each opened read-only: usable when it is
     * intact and not newer than this app's schema; the version stays null when it can't be read.
     */
    fun listBackups(libraryDir: File): List<DatabaseBackup> {
        val supported = readResourceText("library-schema/VERSION").trim().toInt()
        return app.library.listBackups(libraryDir).map { file ->
            val name = backupNamePattern.matchEntire(file.name)!!
            val check = openAndCheck(file, supported)
            val version = when (check) {
                is CodeResult -> check.code
                is CodeCountResult -> check.count
                else -> null
            }
            DatabaseBackup(file, name.groupValues[1], name.groupValues[2], databaseSize(file), version, check is CodeResult)
        }
    }

    /**
     * Which way a unit's value must travel: equal content is SAME, otherwise the side whose
     * revision the other is behind wins, and revisions that each hold counters the other lacks
     * (or are equal over different content) are a CONFLICT. A missing side is INCOMPLETE.
     */
    fun syncDirection(first: SyncValue?, second: SyncValue?): SyncComparison {
        if (first == null || second == null) return SyncComparison(SyncDirection.INCOMPLETE)
        if (first.contentHash == second.contentHash) return SyncComparison(SyncDirection.SAME)
        return when {
            second.revision.isBehind(first.revision) -> SyncComparison(SyncDirection.FIRST_TO_SECOND, first.revision)
            first.revision.isBehind(second.revision) -> SyncComparison(SyncDirection.SECOND_TO_FIRST, second.revision)
            else -> SyncComparison(SyncDirection.CONFLICT, first.revision.merge(second.revision))
        }
    }

    /** "save:<game>:<scope>:<slot>[:<core>]" gives its history unit "history:<game>:<scope>"; other ids give null. */
    fun historyKeyFromSave(id: String): String? {
        val parts = id.split(':')
        if (parts[0] != "save" || parts.size !in 4..5) return null
        return "history:${parts[1]}:${parts[2]}"
    }

    /** Writes [value] as four little-endian bytes at [offset]. */
    fun writeIntLe(buf: ByteArray, offset: Int, value: Int) {
        for (i in 0 until 4) buf[offset + i] = (value ushr (8 * i)).toByte()
    }

    /**
     * Deletes the resume screenshots "<base>-<time>.bmp" in [dir] except [keep]; history shots
     * ("<base>-history-….bmp") are not touched.
     */
    fun deleteStaleBmps(dir: File, base: String, keep: String?) {
        val shot = Regex(Regex.escape(base) + "-\\d+\\.bmp")
        dir.listFiles()?.forEach { if (it.name != keep && shot.matches(it.name)) it.delete() }
    }
}
