/*
 * Holds a session key together with its prepared HistoryRetention.
 */
package app.library

import app.capture.HistoryRetention

internal data class ReadyState(
    val sessionKey: String,
    val prepared: HistoryRetention,
) : FileNames()
