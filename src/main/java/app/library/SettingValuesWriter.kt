/*
 * Fills a ContentValues with one setting row for a ROM file, under the columns rom_file_id,
 * setting_key and value.
 */
package app.library

import android.content.ContentValues

internal class SettingValuesWriter(
    private val romFileId: Long,
    private val settingKey: String,
    private val value: String
) : (ContentValues) -> Unit {
    override fun invoke(values: ContentValues) {
        values.put("rom_file_id", romFileId)
        values.put("setting_key", settingKey)
        values.put("value", value)
    }
}
