/*
 * Wraps readRomFile as a function object that maps a cursor to a RomFileRow.
 */
package app.library

private object RomFileReadFunction : (android.database.Cursor) -> RomFileRow {
    override fun invoke(cursor: android.database.Cursor): RomFileRow = readRomFile(cursor)
}
