/*
 * Holds one setting's key, global and override values, and choices.
 */
package app.library

internal data class DetailSettingItem(
    val key: String,
    val global: String,
    val override: String,
    val choices: List<String>
)
