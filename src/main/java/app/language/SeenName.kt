/*
 * Pairs a file or entry base name with its sighting time.
 */
package app.language

data class SeenName(val entryName: String, val seenAtMillis: Long)
