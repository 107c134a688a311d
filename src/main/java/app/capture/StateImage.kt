/*
 * A data class whose generated equality compares its state and shot arrays by reference.
 */
package app.capture

data class StateImage(val coreId: String, val coreVersion: String, val stateVersion: Long, val writtenAtUnixMs: Long, val fingerprint: SramFingerprint, val state: ByteArray, val shot: ByteArray?)
