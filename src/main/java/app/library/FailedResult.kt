/*
 * Carries a failure reason as a HoldCodec, printing as Failed(reason=...).
 */
package app.library

internal data class FailedResult(val reason: String) : HoldCodec() {
    override fun toString(): String = "Failed(reason=$reason)"
}
