/*
 * Wraps one SQLite connection for the library. Construction runs the schema script and the
 * optional triggers, then hands out a few shared DAO objects under many alias names. It also
 * tracks the catalog and cheats pack databases attached to the connection. attachDatabase first
 * clears the role being attached and checks the pack's version. It then tries a read-only file:
 * URI attach, falling back to a read-only temporary copy or to the plain path. Each role keeps its
 * own attached flag, versions and temp file, and detach or close resets them and deletes any copy.
 */
package app.library

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.util.Log
import java.io.Closeable
import java.io.File
import java.nio.file.Files

/** 薄封装：挂载目录/作弊数据包（主路径用 file: URI，失败回落只读副本或直接路径）、卸载、重开连接。 */
class LibraryDatabase(
    val database: SQLiteDatabase,
) : Closeable {
    /**
     * Initialised before the DAO fields, so the script, the migration and the triggers run on
     * every construction, reopen included. Its value is the user_version read after all of them.
     */
    val schemaVersion: Int = run {
        try {
            // 确保数据包存储已初始化
            packStorage.value
            database.execScript(readResourceText("library-schema/settlement.sql"))
            PackDatabaseUtils.migrateScanPlatform(database)
            // sync_user_dirty 表存在时才装触发器
            val syncUserExists = database.rawQuery(
                "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = 'sync_user_dirty'",
                null,
            ).use { it.moveToNext() }
            if (syncUserExists) {
                // The file is split on the -- @trigger marker, and each non-blank chunk is trimmed
                // and passed to execSQL on its own, one statement per call.
                readResourceText("library-schema/sync-user-triggers.sql")
                    .split("-- @trigger")
                    .filter { it.isNotBlank() }
                    .forEach { database.execSQL(it.trim()) }
            }
        } catch (error: Throwable) {
            // 初始化失败时先关闭连接再上抛
            try {
                database.close()
            } catch (closeError: Throwable) {
                // A failure while closing is added as suppressed, so the original initialisation
                // error is the one thrown.
                error.addSuppressed(closeError)
            }
            throw error
        }
        database.getUserVersion()
    }

    /**
     * These are separate LibraryDao instances over the same connection. Most of the LibraryDao
     * aliases below return catalogCache, and the settings-style aliases return the single
     * SettingsDao syncTracker.
     */
    val catalogCache: LibraryDao = LibraryDao(database)
    val cheatsCache: LibraryDao = LibraryDao(database)
    val settingsCache: LibraryDao = LibraryDao(database)
    val syncTracker: SettingsDao = SettingsDao(database)

    /** Standing notices (such as an unfinished scan) are global settings. */
    @JvmField
    val notices: SettingsDao = syncTracker

    /** Session rows by id, as the save-snapshot lookups read them. */
    @JvmField
    val saves: LibraryDao = catalogCache
    val imageCache: LibraryDao = LibraryDao(database)
    val asyncCache: LibraryDao = LibraryDao(database)
    val userCorrections: LibraryDao get() = catalogCache
    val identificationDao: LibraryDao get() = catalogCache
    val fileDao: LibraryDao get() = catalogCache
    val libraryDao: LibraryDao get() = catalogCache
    val playSessionDao: LibraryDao get() = catalogCache
    val library: LibraryDao get() = catalogCache
    val playSessions: LibraryDao get() = catalogCache
    val appSettings: SettingsDao get() = syncTracker
    val settings: SettingsDao get() = syncTracker
    val optionCache: SettingsDao get() = syncTracker
    /**
     * dao is the only alias backed by settingsCache.
     */
    val dao: LibraryDao get() = settingsCache
    val romCache: LibraryDao get() = catalogCache
    val writeLock = Any()

    /** Backup registration previews waiting for, or answered by, the user. */
    val previews = BackupPreviews()

    /** The previews as the bridge's retention prompt reads them. */
    val pendingPlans: BackupPreviews get() = previews

    // LibrarySession reads these two views through getter calls.
    @JvmName("catalogCacheView")
    fun getCatalogCache(): LibraryDao = catalogCache

    @JvmName("syncTrackerView")
    fun getSyncTracker(): SettingsDao = syncTracker

    var catalogAttached = false
    var cheatsAttached = false
    var catalogSource: PackVersions? = null
    var catalogTempFile: File? = null
    var cheatsTempFile: File? = null
    // 目录数据包的附加方式：uri / copy / path
    var attachMode: String? = null
    /**
     * Goes up by one on each successful catalog attach and on each catalog detach that had
     * something to detach; cheats changes leave it unchanged.
     */
    var stateVersion: Long = 0L
    var cheatsSource: PackVersions? = null
    /** The schema the catalog pack is attached as; null while none is attached. */
    val catalogName: String? get() = if (catalogAttached) "catalog" else null
    /** The attached catalog pack's versions; null while no catalog is attached. */
    val catalog: PackVersions? get() = catalogSource
    val attachedCatalog: PackVersions? get() = catalogSource
    val db: SQLiteDatabase get() = database
    val romFiles: LibraryDao get() = library

    fun attachDatabase(
        schema: String,
        path: File,
        acceptedSchemaVersions: Set<Int>,
        forCatalog: Boolean,
    ): AttachResult {
        // The role's current pack is detached first, so every early return or throw below leaves
        // that role with nothing attached.
        if (forCatalog) detachCatalog() else detachCheats()

        val meta = PackDatabaseUtils.readPackInfo(path)
        // A ValidFileState returns a ReadyDatabaseResult carrying its message, and a
        // MissingFileState returns a FailedAttachResult with no version; neither attaches
        // anything.
        val packMeta = when (meta) {
            is ValidFileState -> return ReadyDatabaseResult(meta.message)
            is MissingFileState -> return FailedAttachResult(null)
            is PackMeta -> meta
            else -> throw NoWhenBranchMatchedException()
        }

        // The pack's startIndex is treated as its schema version and endIndex as the second stored
        // version. A version outside acceptedSchemaVersions returns FailedAttachResult carrying
        // that version.
        val schemaVersion = packMeta.startIndex
        if (schemaVersion !in acceptedSchemaVersions) return FailedAttachResult(schemaVersion)

        // 主路径：以只读 file: URI 附加，路径按 UTF-8 字节做 %XX 编码
        var tempFile: File? = null
        try {
            val authority = buildString {
                // Backslashes become slashes, then each UTF-8 byte is kept only if it is an ASCII
                // letter, an ASCII digit or one of / : . - _. Any other byte is written as %XX in
                // upper case: for example, /data/my pack.db becomes /data/my%20pack.db, and é
                // becomes %C3%A9.
                for (byte in path.absolutePath.replace('\\', '/').toByteArray(Charsets.UTF_8)) {
                    val code = byte.toInt() and 0xff
                    val char = code.toChar()
                    val safe = code < 0x80 && Character.isLetterOrDigit(char)
                    if (!safe && char != '/' && char != ':' && char != '.' && char != '-' && char != '_') {
                        append('%')
                        append(String.format("%02X", code))
                    } else {
                        append(char)
                    }
                }
            }
            val slash = if (authority.startsWith("/")) "" else "/"
            val uri = "file://$slash$authority?mode=ro"
            database.execSQL("ATTACH DATABASE '${uri.replace("'", "''")}' AS $schema")
            // The same statement given to execSQL is passed to rememberAttach under the schema
            // name; the detach methods later call forgetAttach for their role's name.
            database.rememberAttach(schema, "ATTACH DATABASE '${uri.replace("'", "''")}' AS $schema")
            if (schema == "catalog") {
                attachMode = "uri"
                Log.i(TAG, "目录数据包附加方式=uri")
            }
        } catch (error: SQLiteException) {
            if (schema == "catalog") {
                Log.i(TAG, "目录数据包 file: URI 附加失败：${error.message}")
            }
            // URI 附加失败：可写的数据包先复制成只读副本再附加，否则直接按路径附加
            if (path.canWrite()) {
                // The copy goes in packStorage's tempDir under a gba-pack- prefix with a .db
                // suffix. It is kept in tempFile so that the role's detach deletes it later.
                val copy = Files.createTempFile(packStorage.value.tempDir.toPath(), "gba-pack-", ".db").toFile()
                tempFile = copy
                try {
                    path.copyTo(copy, overwrite = true)
                    // If the copy cannot be marked read-only, check throws IllegalStateException.
                    // The catch below then deletes the copy and rethrows the original URI error.
                    check(copy.setReadOnly()) { "没法把数据包副本标成只读" }
                    val copyPath = "ATTACH DATABASE '${PackDatabaseUtils.escapedPath(copy)}' AS $schema"
                    database.execSQL(copyPath)
                    database.rememberAttach(schema, copyPath)
                    if (schema == "catalog") { this.attachMode = "copy"; Log.i(TAG, "目录数据包附加方式=copy") }
                } catch (fallbackError: Exception) {
                    // The copy may already be read-only, so it is made writable again before it is
                    // deleted.
                    copy.setWritable(true)
                    copy.delete()
                    // 副本附加本身的 SQLite 错误优先上抛，其余情况抛出原 URI 错误
                    if (fallbackError is SQLiteException) throw fallbackError
                    throw error
                }
            } else {
                // A pack file that is not writable is attached by its escaped path directly, and a
                // SQLiteException here propagates to the caller.
                val path2 = "ATTACH DATABASE '${PackDatabaseUtils.escapedPath(path)}' AS $schema"
                database.execSQL(path2)
                database.rememberAttach(schema, path2)
                if (schema == "catalog") { this.attachMode = "path"; Log.i(TAG, "目录数据包附加方式=path") }
            }
        }
        // State is recorded only after one of the three attach routes has succeeded.
        val valid = packMeta.endIndex
        if (forCatalog) {
            catalogAttached = true
            catalogSource = PackVersions(schemaVersion, valid)
            catalogTempFile = tempFile
            // 走了临时副本时记为 copy
            attachMode = if (tempFile != null) "copy" else attachMode
            stateVersion += 1
        } else {
            cheatsAttached = true
            cheatsSource = PackVersions(schemaVersion, valid)
            cheatsTempFile = tempFile
        }
        return AttachedDatabaseResult(schemaVersion, valid)
    }

    fun detachCatalog() {
        if (!catalogAttached) return
        // The bookkeeping in finally, including forgetAttach and deleting the temp copy, runs even
        // when DETACH throws, and the exception still reaches the caller.
        try {
            database.execSQL("DETACH DATABASE catalog")
        } finally {
            database.forgetAttach("catalog")
            catalogAttached = false
            catalogSource = null
            attachMode = null
            catalogTempFile?.let { it.setWritable(true); it.delete() }
            catalogTempFile = null
            stateVersion += 1
        }
    }

    fun detachCheats() {
        // Same steps as detachCatalog for the cheats schema, but it leaves attachMode and
        // stateVersion unchanged.
        if (!cheatsAttached) return
        try {
            database.execSQL("DETACH DATABASE cheats")
        } finally {
            database.forgetAttach("cheats")
            cheatsAttached = false
            cheatsSource = null
            cheatsTempFile?.let { it.setWritable(true); it.delete() }
            cheatsTempFile = null
        }
    }

    override fun close() {
        // runCatching swallows detach failures, so the connection is always closed.
        runCatching { detachCatalog() }
        runCatching { detachCheats() }
        database.close()
    }

    /** 用同一数据库文件新开一个连接（开启外键约束，busy_timeout = 5000）。 */
    fun reopen(): LibraryDatabase = LibraryDatabase(openDatabase(File(database.path), 0).apply {
        setForeignKeyConstraintsEnabled(true)
        rawQuery("PRAGMA busy_timeout = 5000", null).use { it.moveToFirst() }
    })

    private companion object {
        private const val TAG = "Library"
    }
}

/**
 * Writes a peer's play index into the library (SyncStore.indexWriter): BackgroundTask2 kind 17
 * reads and writes the play-session and external play rows through [library]'s dao, inside a
 * transaction on [helper]'s database.
 */
class SyncImporter(val library: LibraryDatabase) {
    /**
     * Returns the same LibraryDatabase as library, not a second connection.
     */
    val helper: LibraryDatabase get() = library
}
