/*
 * Wraps one numbered line of text and, at construction, derives hex-digit facts about it; label
 * starts null and may be set later.
 */
package app.parse

import app.lorbetix.EmuHelpers

class CodeText(val lineNumber: Int, val text: String) {
    var label: String? = null
    val allPrintable = text.all { EmuHelpers.isHexDigit(it) || it.isWhitespace() }
    val cjkCount = text.count { EmuHelpers.isHexDigit(it) }
    /**
     * True only for text made of hex digits and whitespace that holds exactly 12 or 16 hex digits.
     */
    val fullWidth = allPrintable && (cjkCount == 12 || cjkCount == 16)
}
