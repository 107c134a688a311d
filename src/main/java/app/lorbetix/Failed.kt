/*
 * Load state carrying the exception that ended a failed load.
 */
package app.lorbetix

import app.bridge.LoadState

data class Failed(val error: Exception) : LoadState()
