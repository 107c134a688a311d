/*
 * Only allowed, noBiosPath and verified must be given; missing defaults to an empty list, askAgain
 * to false, and the text fields to empty strings.
 */
package app.library

data class SystemFilePrecheck(
    val allowed: Boolean,
    val missing: List<SystemFileItem> = emptyList(),
    val askAgain: Boolean = false,
    val noBiosPath: Boolean,
    val labelKey: String = "",
    val verified: Boolean,
    val continueAction: String = "",
    val detail: String = "",
)
