/*
 * Bundles rank, state, coverage and first year as one value.
 */
package app.library

internal data class HallFact(val rank: Int, val state: String, val coverage: String, val firstYear: Int)
