/*
 * Catalog data version with a preferred region and a redirect target per id.
 */
package app.library

data class VideoCatalogSnapshot(
  val dataVersion: Long,
  val preferredRegions: Map<Long, String>,
  val redirects: Map<Long, Long>,
) {
  val regionsById: Map<Long, String> get() = preferredRegions
}
