/*
 * Successful load state whose toString prints the byte contents themselves.
 */
package app.lorbetix

import app.bridge.LoadState

data class ReadyBytes(val state: ByteArray) : LoadState() {
    override fun toString(): String = "Ready(state=${state.contentToString()})"
}
