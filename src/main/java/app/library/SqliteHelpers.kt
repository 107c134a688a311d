package app.library

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDoneException
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteStatement
import java.io.BufferedReader
import java.util.Collections
import java.util.WeakHashMap

/**
 * Set to true for a database once one of its writes fails as read-only. The weak keys let an entry
 * vanish along with its database object.
 */
internal val detachForWrite: MutableMap<SQLiteDatabase, Boolean> =
    Collections.synchronizedMap(WeakHashMap())

/**
 * For each database, lists every attached alias with the exact ATTACH statement that re-creates
 * it, in attach order.
 */
internal val rememberedAttaches: MutableMap<SQLiteDatabase, MutableList<Pair<String, String>>> =
    Collections.synchronizedMap(WeakHashMap())

// 按列名读取游标字段。
internal fun Cursor.str(name: String): String = getString(getColumnIndexOrThrow(name))
/**
 * Checks isNull first, so a SQL NULL comes back as null. A missing column throws, as it does in
 * every reader here.
 */
internal fun Cursor.strOrNull(name: String): String? {
    val index = getColumnIndexOrThrow(name)
    return if (isNull(index)) null else getString(index)
}
/**
 * getLong alone would not tell NULL apart from a stored number, hence the isNull check.
 */
internal fun Cursor.longOrNull(name: String): Long? {
    val index = getColumnIndexOrThrow(name)
    return if (isNull(index)) null else getLong(index)
}
internal fun Cursor.bool(name: String): Boolean = getInt(getColumnIndexOrThrow(name)) != 0
internal fun Cursor.blob(name: String): ByteArray = getBlob(getColumnIndexOrThrow(name))

internal fun Cursor.longAt(col: String): Long = getLong(getColumnIndexOrThrow(col))

// The same readers under the names that other callers use.
@JvmName("getLongOf") internal fun Cursor.getLong(name: String): Long = longAt(name)
@JvmName("getNullableLongOf") internal fun Cursor.getNullableLong(name: String): Long? = longOrNull(name)
@JvmName("getNullableStringOf") internal fun Cursor.getNullableString(name: String): String? = strOrNull(name)
@JvmName("readBlobOf") internal fun Cursor.readBlob(name: String): ByteArray = blob(name)
@JvmName("getStringOrThrowOf") internal fun Cursor.getStringOrThrow(name: String): String = str(name)
@JvmName("getStrOf") internal fun Cursor.getStr(name: String): String = str(name)
@JvmName("getBooleanOf") internal fun Cursor.getBoolean(name: String): Boolean = bool(name)
internal fun getLong(cursor: Cursor, name: String): Long = cursor.longAt(name)
internal fun getNullableLong(cursor: Cursor, name: String): Long? = cursor.longOrNull(name)
internal fun getStringOrThrow(cursor: Cursor, name: String): String = cursor.str(name)
internal fun getNullableString(cursor: Cursor, name: String): String? = cursor.strOrNull(name)
internal fun getBoolean(cursor: Cursor, name: String): Boolean = cursor.bool(name)
internal fun readBlob(cursor: Cursor, name: String): ByteArray = cursor.blob(name)

// 逐条执行 SQL 脚本：按分号切分，跳过 -- 注释，单引号字符串内的内容原样保留。
internal fun SQLiteDatabase.execScript(script: String) {
    // The whole script is split before the first execSQL runs. For example, "CREATE TABLE a(x); --
    // note\nINSERT INTO a VALUES('a;b')" yields two statements, and the semicolon inside the
    // literal is kept.
    val statements = ArrayList<String>()
    val builder = StringBuilder()
    var index = 0
    // True while inside a single-quoted literal, where semicolons and double dashes are plain
    // text.
    var inString = false
    while (index < script.length) {
        val ch = script[index]
        if (inString) {
            builder.append(ch)
            if (ch == '\'') {
                // 两个连续单引号是字符串里转义的单引号
                if (index + 1 < script.length && script[index + 1] == '\'') {
                    builder.append('\'')
                    // Both quotes are kept and the literal continues, so 'it''s' stays one
                    // literal.
                    index += 2
                    continue
                }
                inString = false
            }
        } else {
            if (ch == '-' && index + 1 < script.length && script[index + 1] == '-') {
                // Jumps to the newline without consuming it, so the newline is appended next and
                // the lines around the comment do not fuse. A comment with no newline ends the
                // script.
                index = script.indexOf('\n', index)
                if (index < 0) index = script.length
                continue
            }
            if (ch == '\'') {
                builder.append(ch)
                index++
                inString = true
                continue
            }
            if (ch == ';') {
                val statement = builder.toString().trim()
                // Empty pieces are dropped after trimming, such as those from ";;" or a
                // comment-only stretch. The semicolon itself is never appended.
                if (statement.isNotEmpty()) statements += statement
                builder.setLength(0)
            } else {
                builder.append(ch)
            }
        }
        index++
    }
    val statement = builder.toString().trim()
    // Text after the last semicolon still runs as a final statement.
    if (statement.isNotEmpty()) statements += statement
    statements.forEach { execSQL(it) }
}

/**
 * The cursor is closed by use even if read throws. A query with no rows gives an empty list.
 */
internal inline fun <T> SQLiteDatabase.queryList(
    sql: String,
    args: Array<String>?,
    read: (Cursor) -> T,
): ArrayList<T> = rawQuery(sql, args).use { cursor ->
    ArrayList<T>().also { list ->
        while (cursor.moveToNext()) list += read(cursor)
    }
}

internal inline fun <T> SQLiteDatabase.queryOne(
    sql: String,
    args: Array<String>?,
    read: (Cursor) -> T,
): T? = queryFirstOrNull(sql, args, read)

/**
 * Reads only the first row. A null result means either there were no rows or read itself returned
 * null.
 */
internal inline fun <T> SQLiteDatabase.queryFirstOrNull(
    sql: String,
    args: Array<String>?,
    read: (Cursor) -> T,
): T? = rawQuery(sql, args).use { cursor ->
    if (cursor.moveToNext()) read(cursor) else null
}

// 没有结果行时返回 null。
internal inline fun SQLiteDatabase.queryLongOrNull(
    sql: String,
    bindStatement: (StatementBinder) -> Unit,
): Long? =
    compileStatement(sql).use { statement: SQLiteStatement ->
        bindStatement(StatementBinder(statement))
        try {
            // simpleQueryForLong reads the first column of the first row and throws
            // SQLiteDoneException when there is no row; that exception becomes null here.
            statement.simpleQueryForLong()
        } catch (_: SQLiteDoneException) {
            null
        }
    }

// 在事务中执行一条写语句；若因只读而失败，记下该库，之后先分离附加库再写。
internal fun SQLiteDatabase.runWriteTransaction(
    sql: String,
    bindStatement: (StatementBinder) -> Unit,
    executed: () -> Unit,
) {
    // 已在外层事务中：直接执行，不另开事务。
    if (inTransaction()) {
        // This path has no begin or end of its own, so the caller's transaction decides commit or
        // rollback. It uses neither the counters nor the read-only fallback.
        compileStatement(sql).use { statement: SQLiteStatement ->
            bindStatement(StatementBinder(statement))
            statement.execute()
        }
        executed()
        return
    }
    // A database already flagged skips the first attempt and writes with its attaches detached.
    if (detachForWrite[this] == true) {
        ZoneRegistry.detachedWrites++
        withAttachesDetached {
            beginTransactionNonExclusive()
            try {
                compileStatement(sql).use { statement: SQLiteStatement ->
                    bindStatement(StatementBinder(statement))
                    statement.execute()
                }
                executed()
                // Marked successful only after executed returns, so an exception from executed
                // rolls the write back.
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
        return
    }
    // First attempt, with attaches in place. bindStatement and executed run again on the retry
    // below, so both must be repeatable.
    try {
        beginTransactionNonExclusive()
        try {
            compileStatement(sql).use { statement: SQLiteStatement ->
                bindStatement(StatementBinder(statement))
                statement.execute()
            }
            executed()
            setTransactionSuccessful()
        } finally {
            endTransaction()
        }
        ZoneRegistry.transactionWrites++
    } catch (error: SQLiteException) {
        val message: String = error.message?.lowercase().orEmpty()
        // The message is matched case-insensitively. Any other SQLite error is rethrown unchanged.
        if (!message.contains("readonly") && !message.contains("read-only")) throw error
        // Closes a transaction left open by the failed attempt and ignores any error from doing
        // so.
        runCatching { if (inTransaction()) endTransaction() }
        // Stored before the retry, so the flag stays set even if the retry fails. A failed retry
        // propagates its error.
        detachForWrite[this] = true
        ZoneRegistry.detachedWrites++
        withAttachesDetached {
            beginTransactionNonExclusive()
            try {
                compileStatement(sql).use { statement: SQLiteStatement ->
                    bindStatement(StatementBinder(statement))
                    statement.execute()
                }
                executed()
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }
}

// 暂时分离记住的附加库，执行完后按原附加语句重新附加。
internal fun <T> SQLiteDatabase.withAttachesDetached(block: () -> T): T {
    // Copied with toList, so remembering or forgetting attaches inside block does not change which
    // ones are re-attached.
    val attaches: List<Pair<String, String>> = (rememberedAttaches[this] ?: emptyList()).toList()
    attaches.forEach { (alias: String, _) ->
        execSQL("DETACH DATABASE $alias")
    }
    return try {
        block()
    } finally {
        // Runs even when block throws, and replays the stored statements in remembered order.
        attaches.forEach { (_: String, sql: String) ->
            execSQL(sql)
        }
    }
}

internal fun readResourceText(path: String): String {
    // The resource is looked up through the library classes' loader; a missing path fails with an
    // error.
    val stream = ZoneRegistry::class.java.classLoader!!
        .getResourceAsStream(path)
        ?: error("缺少资源 $path")
    // Read as UTF-8, which is Kotlin's default for bufferedReader, and closed by use.
    return stream.bufferedReader().use(BufferedReader::readText)
}

internal fun extractRecomputableSql(createSql: String, table: String): String {
    val opener = "-- BEGIN RECOMPUTABLE $table"
    val closer = "-- END RECOMPUTABLE $table"
    // Both markers are searched from the start of the string, so the first matching END must
    // follow the first matching BEGIN.
    val start = createSql.indexOfMarker(opener)
    val end = createSql.indexOfMarker(closer)
    require(start >= 0 && end > start) { "完整建表语句里没有可重算表 $table" }
    // Returns the rest of the BEGIN line and everything up to END, trimmed. For table tags, "--
    // BEGIN RECOMPUTABLE tags\nCREATE TABLE tags(t);\n-- END RECOMPUTABLE tags" gives "CREATE
    // TABLE tags(t);".
    return createSql.substring(start + opener.length, end).trim()
}

// Finds a marker whose table name is not followed by further name characters.
private fun String.indexOfMarker(marker: String): Int {
    var index = indexOf(marker)
    while (index >= 0) {
        val after = index + marker.length
        // For example, with table tag, a hit followed by _map is rejected and the search resumes
        // one character later. A hit at the very end of the string is accepted.
        if (after == length || !(this[after].isLetterOrDigit() || this[after] == '_')) return index
        index = indexOf(marker, index + 1)
    }
    return -1
}

internal fun SQLiteDatabase.rememberAttach(alias: String, sql: String) {
    val list: MutableList<Pair<String, String>> = rememberedAttaches
        .getOrPut(this) { mutableListOf() }
    // An alias remembered again replaces its old entry and moves to the end of the replay order.
    list.removeAll { it.first == alias }
    // withAttachesDetached replays sql verbatim, so it must be the complete ATTACH statement.
    list += alias to sql
}

internal fun SQLiteDatabase.forgetAttach(alias: String) {
    // Bookkeeping only: no DETACH runs here. An unknown database or alias changes nothing.
    rememberedAttaches[this]?.removeAll { it.first == alias }
}

// quick_check 只返回一行 "ok" 时才算通过。
internal fun SQLiteDatabase.quickCheckPassed(): Boolean =
    rawQuery("PRAGMA quick_check", null).use { cursor ->
        if (!cursor.moveToFirst()) return@use false
        if (cursor.getString(0) != "ok") return@use false
        // A second row means quick_check listed problems, so the check fails. An empty result
        // fails above.
        !cursor.moveToNext()
    }

internal fun SQLiteDatabase.setJournalModeDelete() {
    rawQuery("PRAGMA journal_mode = DELETE", null).use { cursor ->
        cursor.moveToFirst()
    }
}

internal fun parseLongList(value: String): List<Long> =
    if (value.isEmpty()) emptyList() else value.split(',').map(String::toLong)

internal fun SQLiteDatabase.getUserVersion(): Int =
    rawQuery("PRAGMA user_version", null).use { cursor ->
        check(cursor.moveToFirst()) { "读不到 user_version" }
        cursor.getInt(0)
    }

internal fun SQLiteDatabase.setUserVersion(version: Int) {
    // The value is an Int, so the interpolated text holds only digits and an optional minus sign.
    execSQL("PRAGMA user_version = $version")
}

/**
 * Returns every schema entry tied to the table, such as its indexes and triggers, and skips
 * entries with NULL sql. Ordering by the text makes the list independent of creation order.
 */
internal fun SQLiteDatabase.querySchemaSql(table: String): MutableList<String> =
    queryList(
        sql = "SELECT sql FROM sqlite_master WHERE tbl_name = ? AND sql IS NOT NULL ORDER BY sql",
        args = arrayOf(table),
    ) { cursor -> cursor.getString(0) }

// Inserts one row from column/value pairs; a constraint conflict throws.
internal fun SQLiteDatabase.insertRow(table: String, vararg values: Pair<String, Any?>): Long =
    insertOrThrow(table, null, ContentValues().apply {
        // Booleans are stored as 1 or 0, and any other unlisted type as its toString text; for
        // example, 1.5 becomes "1.5". The new row id is returned.
        for ((column, value) in values) when (value) {
            null -> putNull(column)
            is String -> put(column, value)
            is Long -> put(column, value)
            is Int -> put(column, value)
            is Boolean -> put(column, if (value) 1 else 0)
            is ByteArray -> put(column, value)
            else -> put(column, value.toString())
        }
    })

internal inline fun contentValuesOf(block: ContentValues.() -> Unit): ContentValues =
    ContentValues().apply(block)

/** The helpers above under the names that object-style callers use. */
object SqliteHelpers {
    @JvmStatic fun getLong(cursor: Cursor, name: String): Long = cursor.longAt(name)
    @JvmStatic fun getNullableLong(cursor: Cursor, name: String): Long? = cursor.longOrNull(name)
    @JvmStatic fun getStringOrThrow(cursor: Cursor, name: String): String = cursor.str(name)
    @JvmStatic fun getNullableString(cursor: Cursor, name: String): String? = cursor.strOrNull(name)
    @JvmStatic fun getBoolean(cursor: Cursor, name: String): Boolean = cursor.bool(name)
    @JvmStatic fun readBlob(cursor: Cursor, name: String): ByteArray = cursor.blob(name)
    // SyncUtils' names (as CursorColumns).
    @JvmStatic fun text(cursor: Cursor, name: String): String = cursor.str(name)
    @JvmStatic fun number(cursor: Cursor, name: String): Long = cursor.longAt(name)
    @JvmStatic fun flag(cursor: Cursor, name: String): Boolean = cursor.bool(name)

    @JvmStatic fun <T> queryList(db: SQLiteDatabase, sql: String, args: Array<String>?, read: (Cursor) -> T): ArrayList<T> =
        db.queryList(sql, args, read)
    @JvmStatic fun <T> query(db: SQLiteDatabase, sql: String, args: Array<String>?, read: (Cursor) -> T): ArrayList<T> =
        db.queryList(sql, args, read)
    @JvmStatic fun <T> queryFirstOrNull(db: SQLiteDatabase, sql: String, args: Array<String>?, read: (Cursor) -> T): T? =
        db.queryFirstOrNull(sql, args, read)
    // Returns null when the query yields no row.
    @JvmStatic fun queryFirst(db: SQLiteDatabase, sql: String, bind: (StatementBinder) -> Unit): Long? =
        db.queryLongOrNull(sql, bind)
    @JvmStatic fun runLockedWrite(db: SQLiteDatabase, sql: String, bind: (StatementBinder) -> Unit, executed: () -> Any?) =
        db.runWriteTransaction(sql, bind) { executed() }

    // WebDavClient's names (as Sql); replace binds its arguments as strings, then runs [executed].
    @JvmStatic fun <T> list(db: SQLiteDatabase, sql: String, args: Array<String>?, read: (Cursor) -> T): ArrayList<T> =
        db.queryList(sql, args, read)
    @JvmStatic fun <T> single(db: SQLiteDatabase, sql: String, args: Array<String>?, read: (Cursor) -> T): T? =
        db.queryFirstOrNull(sql, args, read)
    // args is called on every binding, so the read-only retry evaluates it a second time. Each
    // value is bound as a string.
    @JvmStatic fun replace(db: SQLiteDatabase, sql: String, args: () -> Array<String>, executed: () -> Unit) =
        db.runWriteTransaction(sql, { binder -> args().forEach(binder::bindString) }, executed)
    // The return value of block is ignored; only its changes to the ContentValues count.
    @JvmStatic fun contentValues(block: (ContentValues) -> Any?): ContentValues = ContentValues().also { block(it) }

    @JvmStatic fun executeScript(db: SQLiteDatabase, script: String) = db.execScript(script)
    @JvmStatic fun isIntegrityOk(db: SQLiteDatabase): Boolean = db.quickCheckPassed()
    @JvmStatic fun setJournalModeDelete(db: SQLiteDatabase) = db.setJournalModeDelete()
    @JvmStatic fun getUserVersion(db: SQLiteDatabase): Int = db.getUserVersion()
    @JvmStatic fun setUserVersion(db: SQLiteDatabase, version: Int) = db.setUserVersion(version)
    @JvmStatic fun querySchemaSql(db: SQLiteDatabase, table: String): MutableList<String> = db.querySchemaSql(table)
    @JvmStatic fun extractRecomputableSql(createSql: String, table: String): String =
        app.library.extractRecomputableSql(createSql, table)
    @JvmStatic fun readResourceText(path: String): String = app.library.readResourceText(path)
    @JvmStatic fun parseLongList(value: String): List<Long> = app.library.parseLongList(value)
}
