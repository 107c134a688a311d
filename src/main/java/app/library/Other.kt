/*
 * Session state variant pairing a file with SessionNoteData, compared by value.
 */
package app.library

import java.io.File

internal data class Other(val file: File, val data: SessionNoteData) : SessionState()
