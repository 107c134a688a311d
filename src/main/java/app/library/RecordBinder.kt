/*
 * Turns an ExternalPlaytimeRow into callbacks that fill a StatementBinder or a ContentValues.
 */
package app.library

import android.content.ContentValues

/**
 * This binds four values, in a fixed order, so the statement's placeholders must follow that
 * order.
 */
internal fun ExternalPlaytimeRow.toBinder(): (StatementBinder) -> Unit = { b ->
    b.bindString(deviceId); b.bindString(retroarchFolderUri)
    b.bindString(core); b.bindBlob(sha1)
}

internal fun ExternalPlaytimeRow.toValues(): (ContentValues) -> Unit = { v ->
    v.put("device_id", deviceId); v.put("retroarch_folder_uri", retroarchFolderUri)
    v.put("core", core); v.put("sha1", sha1)
    v.put("accumulated_ms", accumulatedMs)
    val lastPlayed = lastPlayedAt
    if (lastPlayed == null) v.putNull("last_played_at") else v.put("last_played_at", lastPlayed)
    v.put("read_at", readAt)
}
