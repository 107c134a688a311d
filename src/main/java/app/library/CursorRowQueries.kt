package app.library

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDoneException
import android.database.sqlite.SQLiteStatement
import app.data.CursorRow

/** Every row of [sql], each read through a [CursorRow]. */
internal fun <T> SQLiteDatabase.list(sql: String, args: Array<String>? = null, mapper: (CursorRow) -> T): List<T> =
    queryList(sql, args) { mapper(CursorRow(it)) }

/** The first column of the first row of a one-value query, its arguments bound by [bind]; null when no row matches. */
internal fun SQLiteDatabase.first(sql: String, bind: (SQLiteStatement) -> Unit): Long? =
    compileStatement(sql).use { statement ->
        bind(statement)
        try {
            statement.simpleQueryForLong()
        } catch (e: SQLiteDoneException) {
            null
        }
    }

/** [queryList] in the form that takes the database as its first argument. */
internal fun <T> queryList(db: SQLiteDatabase, sql: String, args: Array<String>?, read: (Cursor) -> T): ArrayList<T> =
    db.queryList(sql, args, read)

/** The first row of [sql] read by [read], or null; the database comes first as RomLibrary2 calls it. */
internal fun <T> querySingle(db: SQLiteDatabase, sql: String, args: Array<String>?, read: (Cursor) -> T): T? =
    db.queryOne(sql, args, read)
