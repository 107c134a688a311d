/*
 * Successful load result pairing state bytes with their history retention; toString lists the
 * bytes.
 */
package app.lorbetix

import app.capture.HistoryRetention

data class ReadyState(val state: ByteArray, val retention: HistoryRetention) : LoadResult() {
    override fun toString(): String = "Ready(state=${state.contentToString()}, retention=$retention)"
}
