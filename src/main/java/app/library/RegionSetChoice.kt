/*
 * Pairs an optional region with a by string; key returns region.
 */
package app.library

data class RegionSetChoice(val region: String?, val by: String) {
    val key: String? get() = region
}
