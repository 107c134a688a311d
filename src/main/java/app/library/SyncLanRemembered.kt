/*
 * Holds an id with an optional label; equality compares both.
 */
package app.library

data class SyncLanRemembered(val id: String, val label: String?)
