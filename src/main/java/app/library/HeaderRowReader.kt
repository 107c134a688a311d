/*
 * Maps the cursor's current row to a HeaderEvidenceRow, looking up every column by name. Columns
 * read directly use getColumnIndexOrThrow, so a missing column throws IllegalArgumentException
 * instead of reading a wrong index.
 */
package app.library

import android.database.Cursor

/// Decodes header_evidence columns into a HeaderEvidenceRow. BLOB columns are read only after an
/// explicit isNull check, so a SQL NULL stays null.
class HeaderRowReader : (Cursor) -> HeaderEvidenceRow {
    /**
     * The caller positions the cursor; this reads only the current row and never moves it.
     * complement_ok and logo_96_ok come out tri-state: NULL gives null, 0 gives false and any
     * other integer gives true. padded_fill and byte_bc are stored as longs, and toInt keeps only
     * their low 32 bits.
     */
    override fun invoke(cursor: Cursor) = HeaderEvidenceRow(
        romFileId = SqliteHelpers.getLong(cursor, "rom_file_id"),
        padChecked = SqliteHelpers.getBoolean(cursor, "pad_checked"),
        paddedHit = SqliteHelpers.getBoolean(cursor, "padded_hit"),
        paddedFill = SqliteHelpers.getNullableLong(cursor, "padded_fill")?.toInt(),
        paddedSize = SqliteHelpers.getNullableLong(cursor, "padded_size"),
        paddedSha1 = cursor.getColumnIndexOrThrow("padded_sha1").let { column ->
            if (cursor.isNull(column)) null else cursor.getBlob(column)
        },
        padEvidenceSize = SqliteHelpers.getNullableLong(cursor, "pad_evidence_size"),
        padSha1Zero = cursor.getColumnIndexOrThrow("pad_sha1_zero").let { column ->
            if (cursor.isNull(column)) null else cursor.getBlob(column)
        },
        padSha1Ff = cursor.getColumnIndexOrThrow("pad_sha1_ff").let { column ->
            if (cursor.isNull(column)) null else cursor.getBlob(column)
        },
        headerTitle = SqliteHelpers.getNullableString(cursor, "header_title"),
        gameCode = SqliteHelpers.getNullableString(cursor, "game_code"),
        makerCode = SqliteHelpers.getNullableString(cursor, "maker_code"),
        byteBc = SqliteHelpers.getNullableLong(cursor, "byte_bc")?.toInt(),
        complementOk = cursor.getColumnIndexOrThrow("complement_ok").let { column ->
            if (cursor.isNull(column)) null else cursor.getInt(column) != 0
        },
        logo96Ok = cursor.getColumnIndexOrThrow("logo_96_ok").let { column ->
            if (cursor.isNull(column)) null else cursor.getInt(column) != 0
        },
        screenscraperQueriedAt = SqliteHelpers.getNullableLong(cursor, "screenscraper_queried_at"),
        screenscraperResult = SqliteHelpers.getNullableString(cursor, "screenscraper_result"),
        screenscraperGameId = SqliteHelpers.getNullableLong(cursor, "screenscraper_game_id"),
    )

    companion object {
        // One shared instance serves every query, because the reader holds no fields and keeps no
        // state between calls.
        val READER = HeaderRowReader()
    }
}
