/*
 * Maps a cursor row to a FavoriteRow, with game and ROM ids nullable.
 */
package app.library

import android.database.Cursor

val FavoriteRowReader: (Cursor) -> FavoriteRow = { c ->
    FavoriteRow(
        c.getLong("favorite_id"),
        c.getNullableLong("game_id"),
        c.getNullableLong("rom_file_id"),
    )
}
