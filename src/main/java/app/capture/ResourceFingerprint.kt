/*
 * Fingerprints a resource by role, absence, length and CRC32 value.
 */
package app.capture

data class ResourceFingerprint(@JvmField val role: String, val absent: Boolean, val length: Long, val crc32: Long)
