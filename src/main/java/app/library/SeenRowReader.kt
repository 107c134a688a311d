/*
 * Maps the current cursor row to a SeenFilenameRow by column name. Only language_tag is read
 * through the nullable getter, so it alone may come back null.
 */
package app.library

import android.database.Cursor

internal object SeenRowReader : (Cursor) -> SeenFilenameRow {
    override fun invoke(cursor: Cursor): SeenFilenameRow = SeenFilenameRow(
        romFileId = cursor.getLong("rom_file_id"),
        fileName = cursor.getStringOrThrow("file_name"),
        parsedName = cursor.getStringOrThrow("parsed_name"),
        languageTag = cursor.getNullableString("language_tag"),
        lastSeenAt = cursor.getLong("last_seen_at"),
    )
}
