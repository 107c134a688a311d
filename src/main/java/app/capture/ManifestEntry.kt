/*
 * One manifest record: a positive sequence, a SHA-256 hex hash and an optional written_at value.
 */
package app.capture

internal data class ManifestEntry(val sequence: Long, val hash: String, val writtenAt: Long?)
