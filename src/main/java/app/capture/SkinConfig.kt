/*
 * Defines a save profile from its layout, resources, battery entries, shot spec and per-core state
 * policies, checking uniqueness when constructed.
 */
package app.capture

data class SaveProfile(
    val key: String,
    val revision: Int = 1,
    val platform: String,
    val layout: SaveLayout,
    val containerVersion: Int,
    val resources: List<PersistentResource>,
    val battery: List<BatteryCompatibility>,
    val shot: ShotSpec,
    val cores: List<CoreStatePolicy>
) {
    init {
        // Roles and core keys must be unique, so findCore returns the only match or null.
        require(resources.map { it.role }.toSet().size == resources.size)
        require(battery.map { it.role }.toSet().size == battery.size)
        require(cores.map { it.coreKey }.toSet().size == cores.size)
    }

    fun findCore(coreKey: String): CoreStatePolicy? = cores.firstOrNull { it.coreKey == coreKey }
}
