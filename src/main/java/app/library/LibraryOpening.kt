package app.library

import android.database.sqlite.SQLiteDatabase
import app.capture.HistoryRetention
import app.cheats.DatabaseMigrator
import app.cheats.StartupMode
import java.io.File

/** Opens the library database file itself, as SyncSavedProvider does before handing it to LibraryDatabase. */
internal fun openLibraryDatabase(file: File, mode: Int): SQLiteDatabase = openDatabase(file, mode)

/** The library schema this app ships (its VERSION, create script and migrations). */
internal fun librarySchema(): SchemaMigration = PackUtils.loadLibrarySchema()

/**
 * Opens the library database in [directory], first creating it with [schema] when no file is there.
 * A readable file goes through the migrator's startup checks, upgrades and backups; a file that is
 * unreadable or newer than the schema is reported as a problem and left alone.
 */
internal fun openLibraryWithSchema(
    directory: File,
    schema: SchemaMigration,
    clock: SystemClock,
    mode: StartupMode,
    snapshot: HistoryRetention?,
    recoveryPacks: List<File>,
): StartupState {
    directory.mkdirs()
    val db = libraryDbFile(directory)
    val migrator = DatabaseMigrator(directory, schema, clock, mode, snapshot, recoveryPacks)
    if (!db.exists()) migrator.createDatabase(db)
    return when (val check = openAndCheck(db, schema.version)) {
        is DatabaseReadable -> migrator.prepareDatabase(db, check.code)
        is DatabaseTooNew -> StartupState.Recoverable(
            DatabaseProblem(ProblemStatus.NEWER_VERSION, check.count, schema.version,
                "数据库版本 ${check.count}，本应用最高支持 ${schema.version}"),
        )
        is DatabaseUnreadable -> StartupState.Recoverable(
            DatabaseProblem(ProblemStatus.CANNOT_OPEN, null, schema.version, check.name),
        )
        else -> throw IllegalStateException("unknown database check $check")
    }
}

/** [openLibraryWithSchema] with the shipped schema. */
internal fun openLibraryFolder(
    directory: File,
    clock: SystemClock,
    mode: StartupMode,
    snapshot: HistoryRetention?,
    recoveryPacks: List<File>,
): StartupState = openLibraryWithSchema(directory, librarySchema(), clock, mode, snapshot, recoveryPacks)
