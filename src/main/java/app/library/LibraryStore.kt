package app.library

import app.capture.HistoryRetention
import app.cheats.StartupMode
import android.util.JsonWriter
import app.language.CancelledException
import java.io.File
import java.io.IOException
import java.io.OutputStreamWriter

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
    /**
     * Copies the files behind each entry's document locations into a new folder named after
     * baseName (numbered "-2", "-3" on a clash) beside a JSON manifest of metadata and entries. A
     * file is copied once however many entries name it; one that can't be read is skipped. Running
     * out of space stops the copy and marks the result truncated.
     */
    fun exportCopies(
        directory: File,
        baseName: String,
        metadata: Map<String, Any?>,
        entries: List<Map<String, Any?>>,
        skipped: List<Any?>,
        shouldCancel: () -> Boolean,
        progress: (Any?, Any?, Any?) -> Any?,
        failureCauses: (Any?) -> Any?,
    ): ExportResult {
        if (shouldCancel()) throw CancelledException()
        SyncFileUtils.ensureDirectory(directory)
        var folder = File(directory, baseName)
        var counter = 2
        while (folder.exists()) folder = File(directory, "$baseName-${counter++}")
        SyncFileUtils.ensureDirectory(folder)
        File(folder, "$baseName.json").outputStream().use { output ->
            JsonWriter(OutputStreamWriter(output, Charsets.UTF_8)).run {
                setIndent("  ")
                beginObject()
                metadata.forEach { (key, value) -> name(key); CursorJson.writeValue(this, value) }
                name("entries")
                CursorJson.writeValue(this, entries)
                endObject()
                flush()
            }
        }
        val sources = skipped.flatMap { it as List<*> }.map { it as RomCopySource }.distinctBy { it.path }
        var copied = 0
        var skippedCount = 0
        var bytes = 0L
        var truncated = false
        for (source in sources) {
            if (shouldCancel()) throw CancelledException()
            val from = File(source.path)
            var target = File(folder, from.name)
            var n = 2
            while (target.exists()) target = File(folder, "${from.nameWithoutExtension}-${n++}.${from.extension}")
            try {
                from.copyTo(target)
                bytes += target.length()
                copied++
            } catch (e: IOException) {
                target.delete()
                // A full disk ends the copy; any other failure skips this file.
                if (generateSequence(e as Throwable) { failureCauses(it) as Throwable? }.any { it.message?.contains("ENOSPC") == true || it.message?.contains("No space left") == true }) {
                    truncated = true
                    break
                }
                skippedCount++
            }
            progress(copied, sources.size, bytes)
        }
        return ExportResult(folder, bytes, copied, skippedCount, truncated)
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
