/*
 * Builds a GameName from the cursor's current row. Chinese and English names come from their own
 * columns when non-blank. Otherwise display_name fills the Chinese slot if it contains Han
 * characters, or else the English slot. The initial falls back through those names. Aliases for
 * gameId are read from catalog.alias only when the library has a database.
 */
package app.library

import android.database.Cursor

class GameNameCursorMapper(
    private val library: RomLibrary2,
    private val gameId: Long,
) : (Cursor) -> GameName {
    override fun invoke(cursor: Cursor): GameName {
        val displayName = SqliteHelpers.getStringOrThrow(cursor, "display_name")
        val databaseChinese = SqliteHelpers.getNullableString(cursor, "display_name_zh")
        val databaseEnglish = SqliteHelpers.getNullableString(cursor, "display_name_en")
        // Example: display_name "Tetris" with null zh and en columns gives zh "" and en "Tetris".
        val chinese = when { databaseChinese != null && !databaseChinese.isBlank() -> databaseChinese; TitleSorter.containsHan(displayName) -> displayName; else -> "" }
        val english = when {
            databaseEnglish != null && !databaseEnglish.isBlank() -> databaseEnglish
            displayName.isNotBlank() && !TitleSorter.containsHan(displayName) -> displayName
            else -> ""
        }
        val databaseInitial = SqliteHelpers.getNullableString(cursor, "display_name_initial")
        // An empty Chinese name yields null from firstOrNull, so the English first character is
        // tried next; if both names are empty, the initial is "".
        val initial = databaseInitial?.takeIf { it.isNotBlank() } ?: chinese.firstOrNull()?.toString() ?: english.firstOrNull()?.toString() ?: ""
        val database = library.database
        val aliases: List<String> = if (database == null) {
            emptyList()
        } else {
            SqliteHelpers.queryList(
                database.database,
                "SELECT text FROM catalog.alias WHERE game_id = ? ORDER BY text",
                arrayOf(gameId.toString()),
                ColumnMapper(19),
            )
        }
        return GameName(
            zh = chinese,
            en = english,
            seriesZh = SqliteHelpers.getNullableString(cursor, "series_zh").orEmpty(),
            seriesEn = SqliteHelpers.getNullableString(cursor, "series_en").orEmpty(),
            initial = initial,
            aliases = aliases,
        )
    }
}
