/*
 * Load state that carries the exception a failed load ended with.
 */
package app.lorbetix

import app.bridge.LoadState

data class FailedState(val error: Exception) : LoadState() {
    override fun toString(): String = "Failed(error=$error)"
}
