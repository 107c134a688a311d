/*
 * Keeps the library database on disk. It names and lists timestamped backups and displaced copies.
 * It copies, moves, sizes and deletes a database together with its -wal, -shm and -journal
 * sidecars. It also opens files read-only to classify them as readable, too new or unreadable. At
 * startup, recoverLibrary first lets LibraryStore finish a pending restore. It then rebuilds a
 * missing library.db from the first readable candidate and finally settles any leftover
 * library.db.pre-swap against the main file.
 */
@file:JvmName("LibraryFilesKt")

package app.library

import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.format.DateTimeFormatter

/**
 * The stamp is fixed-width: 8 date digits, T, then 9 time digits including milliseconds. Names
 * stamped in the same zone therefore sort lexically in time order, and they match the \d{8}T\d{9}
 * group of both name patterns.
 */
@JvmField
internal val timestampFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmssSSS")


/**
 * Returns a free path dir/<stamp>-<kind>.db without creating the file. If that name is taken, it
 * tries <stamp>-<kind>-2.db, then -3, and so on until one is absent.
 */
internal fun createBackupFile(libraryDir: File, subDir: String, clock: SystemClock, kind: String): File {
    val dir = File(libraryDir, subDir)
    dir.mkdirs()
    val timestamp = timestampFormat.withZone(clock.zone).format(Instant.ofEpochMilli(clock.epochMillis()))
    var file = File(dir, "$timestamp-$kind.db")
    var suffix = 2
    while (file.exists()) {
        file = File(dir, "$timestamp-$kind-$suffix.db")
        suffix += 1
    }
    return file
}


/**
 * The kind must be letters only, so listBackups skips backups whose kind contains digits or
 * hyphens.
 */
internal val backupNamePattern: Regex = Regex("^(\\d{8}T\\d{9})-([A-Za-z]+)(?:-\\d+)?\\.db$")


internal val displacedNamePattern: Regex = Regex("^(\\d{8}T\\d{9})-(restore|rebuild)(?:-\\d+)?\\.db$")


/**
 * Lists newest first by name. Returns an empty list when the backups directory is missing or
 * cannot be listed.
 */
internal fun listBackups(libraryDir: File): List<File> {
    val dir = File(libraryDir, "backups")
    val files = dir.listFiles() ?: return emptyList()
    return files
        .filter { it.isFile && backupNamePattern.matches(it.name) }
        .sortedByDescending { it.name }
}


/**
 * The destination's sidecars are made to mirror the source's. Any stale destination sidecar is
 * deleted so an old WAL or journal is not paired with the new main file.
 */
internal fun copyDatabase(source: File, dest: File) {
    dest.parentFile?.mkdirs()
    source.copyTo(dest, overwrite = true)
    copySidecar(source, dest, "-wal")
    copySidecar(source, dest, "-shm")
    copySidecar(source, dest, "-journal")
}


internal fun copySidecar(source: File, dest: File, suffix: String) {
    val sourceSidecar = File(source.path + suffix)
    val destSidecar = File(dest.path + suffix)
    if (sourceSidecar.exists()) {
        sourceSidecar.copyTo(destSidecar, overwrite = true)
    } else if (destSidecar.exists()) {
        destSidecar.delete()
    }
}


/**
 * Passed to every openDatabase call.
 */
internal val errorHandler: DatabaseErrorHandler = CorruptionLogger()


internal fun openDatabase(file: File, mode: Int): SQLiteDatabase {
    return SQLiteDatabase.openDatabase(file.absolutePath, null, mode, errorHandler)
}


internal fun libraryDbFile(libraryDir: File): File = File(libraryDir, "library.db")

/** [openDatabase] as the upload job calls it. */
internal fun File.openDatabase2(mode: Int): SQLiteDatabase = openDatabase(this, mode)


/**
 * Sums the main file and any sidecars present. Missing files count as zero.
 */
internal fun databaseSize(file: File): Long {
    var total = if (file.exists()) file.length() else 0L
    for (suffix in listOf("-wal", "-shm", "-journal")) {
        val side = File(file.path + suffix)
        if (side.exists()) total += side.length()
    }
    return total
}


internal fun deleteDatabase(file: File) {
    file.delete()
    File(file.path + "-wal").delete()
    File(file.path + "-shm").delete()
    File(file.path + "-journal").delete()
}


/**
 * If opening fails or user_version cannot be read, it returns DatabaseUnreadable with the
 * exception message or cannot_open. A version above supportedVersion gives DatabaseTooNew. An
 * integrity check that fails or throws gives DatabaseUnreadable(quick_check). Otherwise it returns
 * DatabaseReadable with the version, and the handle is closed on every path after opening.
 */
internal fun openAndCheck(file: File, supportedVersion: Int): DatabaseCheck {
    val handle = try {
        openDatabase(file, SQLiteDatabase.OPEN_READONLY)
    } catch (e: SQLiteException) {
        return DatabaseUnreadable(e.message ?: "cannot_open")
    } catch (e: RuntimeException) {
        return DatabaseUnreadable(e.message ?: "cannot_open")
    }
    return handle.use { db ->
        // 检查期间不写文件
        db.rawQuery("PRAGMA query_only = ON", null).use { it.moveToFirst() }
        val version = try {
            SqliteHelpers.getUserVersion(db)
        } catch (e: SQLiteException) {
            return@use DatabaseUnreadable(e.message ?: "cannot_open")
        }
        // user_version 高于支持版本：结构未知，在完整性检查之前报告
        if (version > supportedVersion) return@use DatabaseTooNew(version)
        val integrityOk = try {
            SqliteHelpers.isIntegrityOk(db)
        } catch (e: SQLiteException) {
            false
        }
        if (!integrityOk) DatabaseUnreadable("quick_check")
        else DatabaseReadable(version)
    }
}


/**
 * Lists newest first. The stamp and reason (restore or rebuild) come from the name's groups, and
 * sizeBytes includes sidecars.
 */
internal fun listDisplaced(libraryDir: File): List<DisplacedDatabase> {
    val dir = File(libraryDir, "displaced")
    val files = dir.listFiles() ?: return emptyList()
    return files
        .filter { it.isFile && displacedNamePattern.matches(it.name) }
        .sortedByDescending { it.name }
        .map { file ->
            val match = displacedNamePattern.matchEntire(file.name)!!
            DisplacedDatabase(
                file = file,
                stamp = match.groupValues[1],
                reason = match.groupValues[2],
                sizeBytes = databaseSize(file),
            )
        }
}


/**
 * Works like copySidecar but moves the file, replacing any destination sidecar.
 */
internal fun moveSidecar(source: File, dest: File, suffix: String) {
    val sourceSidecar = File(source.path + suffix)
    val destSidecar = File(dest.path + suffix)
    if (sourceSidecar.exists()) {
        Files.move(sourceSidecar.toPath(), destSidecar.toPath(), StandardCopyOption.REPLACE_EXISTING)
    } else if (destSidecar.exists()) {
        destSidecar.delete()
    }
}


/**
 * Passing Int.MAX_VALUE to openAndCheck means a file is never rejected as too new, only as
 * unreadable.
 */
internal fun recoverLibrary(libraryDir: File) {
    // 先处理未完成的待换恢复
    LibraryStore.recoverPendingRestore(libraryDir)
    val dbFile = libraryDbFile(libraryDir)
    val dbAlive = dbFile.exists()
    if (!dbAlive) {
        // 主库缺失：找可用备源恢复，或明确报错，绝不创建空库
        val candidates = listOf(
            File(libraryDir, "restore-tmp.db"),
            File(libraryDir, "library.db.pre-swap"),
            File(libraryDir, "work/library.db"),
        ) + listDisplaced(libraryDir).map { it.file }
        // Candidates are tried in list order, with displaced copies newest first. The first
        // existing file that is not unreadable is restored.
        val source = candidates.firstOrNull {
            it.isFile && openAndCheck(it, Int.MAX_VALUE) !is DatabaseUnreadable
        }
        if (source != null) {
            LibraryStore.restoreDatabase(libraryDir, source, null)
        } else if (candidates.any { it.exists() }) {
            // Reached only when some candidate exists but none is readable, and it throws
            // IllegalStateException. With no candidate present, nothing is created and the
            // function continues.
            error("主库缺失，恢复现场读不了；拒绝创建空库")
        }
    }
    // 中断的进程可能留下 pre-swap
    val preSwap = File(libraryDir, "library.db.pre-swap")
    if (!preSwap.exists()) return
    // If library.db is absent at this point, pre-swap and its sidecars are moved into place as the
    // main database.
    if (!dbFile.exists()) {
        dbFile.parentFile?.mkdirs()
        Files.move(preSwap.toPath(), dbFile.toPath())
        moveSidecar(preSwap, dbFile, "-wal")
        moveSidecar(preSwap, dbFile, "-shm")
        moveSidecar(preSwap, dbFile, "-journal")
    } else if (openAndCheck(dbFile, Int.MAX_VALUE) is DatabaseUnreadable) {
        // 主库损坏：用 pre-swap 恢复
        LibraryStore.restoreDatabase(libraryDir, preSwap, null)
        // After pre-swap has been restored from, or when the main file is readable, pre-swap and
        // its sidecars are deleted.
        deleteDatabase(preSwap)
    } else {
        deleteDatabase(preSwap)
    }
}
