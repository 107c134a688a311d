/*
 * Where a cheat comes from; the catalog is the only source defined.
 */
package app.cheats

enum class CheatSource { CATALOG }
