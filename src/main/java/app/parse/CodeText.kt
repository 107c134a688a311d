package app.parse

import app.code.CodeUtils

class CodeText(val lineNumber: Int, val text: String) {
    var label: String? = null
    val allPrintable = text.all { CodeUtils.isHexChar(it) || it.isWhitespace() }
    val cjkCount = text.count { CodeUtils.isHexChar(it) }
    /**
     * True only for exactly 12 or 16 hex characters, e.g. "0123ABCD 4567".
     */
    val fullWidth = allPrintable && (cjkCount == 12 || cjkCount == 16)
}
