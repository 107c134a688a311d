package app.bridge

/**
 * The "inputProfiles" and "systemFiles" sections of the built-in platform catalog; their keys
 * match the ones the platform entries name.
 */
object CatalogDefaults {
    fun inputProfiles(): List<Map<String, Any?>> = listOf("gba", "gb", "sfc", "ps1").map { key ->
        mapOf("key" to key, "revision" to 1)
    }

    // A GBA or GB core runs without a BIOS dump; a PS1 core needs one.
    fun systemFiles(): List<Map<String, Any?>> = listOf(
        mapOf("key" to "gba-bios", "required" to false, "platforms" to listOf("gba")),
        mapOf("key" to "gb-bios", "required" to false, "platforms" to listOf("gb")),
        mapOf("key" to "ps1-bios", "required" to true, "platforms" to listOf("ps1")),
    )
}
