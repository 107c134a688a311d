/*
 * Wraps readSession as a function object that maps a cursor to a PlaySessionRow.
 */
package app.library

private object SessionReadFunction2 : (android.database.Cursor) -> PlaySessionRow {
    override fun invoke(cursor: android.database.Cursor): PlaySessionRow = readSession(cursor)
}
