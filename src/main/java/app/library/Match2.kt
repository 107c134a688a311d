/*
 * Session state variant carrying only SessionNoteData, compared by value.
 */
package app.library

internal data class Match(val data: SessionNoteData) : SessionState()
