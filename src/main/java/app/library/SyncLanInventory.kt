/*
 * Pairs a LAN sync manifest with counts keyed by problem, null allowed.
 */
package app.library

data class SyncLanInventory(val manifest: SyncLanManifest, val problems: Map<String?, Int>)
