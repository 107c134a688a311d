/*
 * Holds a role's core-sharing placement, optional group, tested cores and evidence reference.
 */
package app.capture

data class BatteryCompatibility(val role: String, val placement: CoreSharing, val group: String?, val testedCores: List<String>, val evidenceRef: String)
