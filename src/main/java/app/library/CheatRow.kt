/*
 * Maps one row of a query joining cheats with their groups into an immutable value. It pairs each
 * cheat's description and code with its group's id, sort position and titles.
 */
package app.library

import android.database.Cursor

/** Flat cheat row together with the cheat's group. */
data class CheatRow(
    val cheatId: Long,
    val sortOrder: Long,
    val descriptionZh: String,
    val descriptionOriginal: String,
    val code: String,
    val groupId: Long,
    val groupSort: Long,
    val groupZh: String,
    val groupEn: String,
) {
    /**
     * Reads whichever row the cursor currently points at. Any null text column becomes an empty
     * string, and the codebreaker column fills code.
     */
    companion object {
        /** Reads the joined catalog_cheat / cheat_group row. */
        fun read(cursor: Cursor): CheatRow = CheatRow(
            cursor.longAt("cheat_id"),
            cursor.longAt("sort_order"),
            cursor.strOrNull("description_zh").orEmpty(),
            cursor.strOrNull("description_original").orEmpty(),
            cursor.strOrNull("codebreaker").orEmpty(),
            cursor.longAt("group_id"),
            cursor.longAt("group_sort"),
            cursor.strOrNull("title_zh").orEmpty(),
            cursor.strOrNull("title_original").orEmpty(),
        )
    }
}
