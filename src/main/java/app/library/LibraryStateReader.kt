/*
 * Turns the cursor's current row into a LibraryStateRow by reading three named columns, each as a
 * nullable value.
 */
package app.library

import android.database.Cursor

/**
 * Maps the cursor's current row to a [LibraryStateRow].
 */
class LibraryStateReader : (Cursor) -> LibraryStateRow {
    override fun invoke(cursor: Cursor) = LibraryStateRow(
        catalogDataVersion = cursor.getNullableLong("catalog_data_version"),
        normalizationVersion = cursor.getNullableString("normalization_version"),
        deviceId = cursor.getNullableString("device_id")
    )

    companion object {
        // The class itself is the mapping function, so this one shared instance can be passed
        // wherever a row mapper is expected.
        val reader = LibraryStateReader()
    }
}
