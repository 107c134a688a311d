package app.library

import android.database.sqlite.SQLiteDatabase
import app.data.CursorRow

/** Every row of [sql], each read through a [CursorRow]. */
internal fun <T> SQLiteDatabase.list(sql: String, args: Array<String>? = null, mapper: (CursorRow) -> T): List<T> =
    queryList(sql, args) { mapper(CursorRow(it)) }
