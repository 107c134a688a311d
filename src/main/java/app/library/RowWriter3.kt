/*
 * Adapts one HeaderEvidenceRow to two write paths. One binds the row's rom file id to a statement
 * binder. The other fills ContentValues with the row's evidence columns. In ContentValues,
 * non-null booleans become 1 or 0. Nullable fields become explicit NULLs rather than being left
 * out.
 */
package app.library

import android.content.ContentValues

/**
 * Binds only romFileId as a single long; none of the other evidence fields reach the statement.
 */
internal class HeaderRowBinder(private val row: HeaderEvidenceRow) : (StatementBinder) -> Unit {
    override fun invoke(getBinder: StatementBinder) {
        getBinder.bindLong(row.romFileId)
}
}

internal class HeaderRowValues(private val row: HeaderEvidenceRow) : (ContentValues) -> Unit {
    override fun invoke(getValues: ContentValues) {
        getValues.put("rom_file_id", row.romFileId)
        // Booleans are stored as integers, 1 for true and 0 for false.
        getValues.put("pad_checked", if (row.padChecked) 1 else 0)
        getValues.put("padded_hit", if (row.paddedHit) 1 else 0)
        // putNull keeps the key present, so an update through these values overwrites an old
        // column value with NULL instead of leaving it unchanged.
        row.paddedFill?.let { getValues.put("padded_fill", it) } ?: getValues.putNull("padded_fill")
        row.paddedSize?.let { getValues.put("padded_size", it) } ?: getValues.putNull("padded_size")
        row.paddedSha1?.let { getValues.put("padded_sha1", it) } ?: getValues.putNull("padded_sha1")
        row.padEvidenceSize?.let { getValues.put("pad_evidence_size", it) } ?: getValues.putNull("pad_evidence_size")
        row.padSha1Zero?.let { getValues.put("pad_sha1_zero", it) } ?: getValues.putNull("pad_sha1_zero")
        row.padSha1Ff?.let { getValues.put("pad_sha1_ff", it) } ?: getValues.putNull("pad_sha1_ff")
        row.headerTitle?.let { getValues.put("header_title", it) } ?: getValues.putNull("header_title")
        row.gameCode?.let { getValues.put("game_code", it) } ?: getValues.putNull("game_code")
        row.makerCode?.let { getValues.put("maker_code", it) } ?: getValues.putNull("maker_code")
        row.byteBc?.let { getValues.put("byte_bc", it) } ?: getValues.putNull("byte_bc")
        // Nullable booleans map to three stored states: 1, 0, or NULL when the field is null.
        row.complementOk?.let { getValues.put("complement_ok", if (it) 1 else 0) } ?: getValues.putNull("complement_ok")
        row.logo96Ok?.let { getValues.put("logo_96_ok", if (it) 1 else 0) } ?: getValues.putNull("logo_96_ok")
        row.screenscraperQueriedAt?.let { getValues.put("screenscraper_queried_at", it) } ?: getValues.putNull("screenscraper_queried_at")
        row.screenscraperResult?.let { getValues.put("screenscraper_result", it) } ?: getValues.putNull("screenscraper_result")
        row.screenscraperGameId?.let { getValues.put("screenscraper_game_id", it) } ?: getValues.putNull("screenscraper_game_id")
    }
}
