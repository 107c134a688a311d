package app.library

/**
 * Catalog data version together with its region preferences and redirect maps.
 */
data class VideoCatalogSnapshot(
  val dataVersion: Long,
  val preferredRegions: Map<String, String>,
  val redirects: Map<String, String>,
)
