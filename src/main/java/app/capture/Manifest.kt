/*
 * Pairs a manifest's source string with its entries, as ManifestCodec reads and writes them.
 */
package app.capture

internal data class Manifest(val source: String, val entries: List<ManifestEntry>)
