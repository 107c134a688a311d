package app.lorbetix

import app.bridge.CheatUtils

/**
 * Result type carrying the exception of an operation that failed.
 */
data class Failed(val error: Exception) : CheatUtils()
