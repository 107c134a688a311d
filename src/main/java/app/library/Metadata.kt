/*
 * Pairs a sync value with the device it came from.
 */
package app.library

data class Metadata(val value: SyncValue, val sourceDevice: String)
