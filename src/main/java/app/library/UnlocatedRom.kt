/*
 * Holds one ROM entry with Chinese and English names and versions, save size, backup and settings
 * flags, play time and status flags. toJson turns it into a JSONObject with snake_case keys for
 * each field.
 */
package app.library

import org.json.JSONObject

/**
 * As a data class, equality and copy cover all fifteen fields, including sortAt and base.
 */
data class UnlocatedRom(
    val id: String,
    val nameZh: String,
    val nameEn: String,
    val versionZh: String,
    val versionEn: String,
    val seen: String,
    val saveBytes: Long,
    val hasBackup: Boolean,
    val playSeconds: Long,
    val hasSettings: Boolean,
    val orphan: Boolean,
    val unidentified: Boolean,
    val favorite: Boolean,
    val sortAt: Long,
    val base: String,
) {
    // sortAt and base are not part of the JSON form
    fun toJson(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("name_zh", nameZh)
            .put("name_en", nameEn)
            .put("version_zh", versionZh)
            .put("version_en", versionEn)
            .put("seen", seen)
            .put("save_bytes", saveBytes)
            .put("has_backup", hasBackup)
            .put("play_seconds", playSeconds)
            .put("has_settings", hasSettings)
            .put("orphan", orphan)
            .put("unidentified", unidentified)
            .put("favorite", favorite)
}
