/*
 * Holds a save's display name, version note and original name as one value.
 */
package app.library

data class SaveNote(val displayName: String, val versionNote: String, val originalName: String)
