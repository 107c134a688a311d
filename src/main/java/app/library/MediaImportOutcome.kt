/*
 * Immutable result of a media import: whether it happened, a reason, and an optional status.
 */
package app.library

internal data class MediaImportOutcome(val imported: Boolean, val reason: String, val status: Ready?)
