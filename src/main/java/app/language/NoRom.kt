package app.language

import app.bridge.CheatUtils

/**
 * Outcome carrying only the file name, with no records or reason.
 */
data class NoRom(val fileName: String) : CheatUtils()
