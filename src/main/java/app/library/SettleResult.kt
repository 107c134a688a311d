/*
 * Carries a settled play's outcome; every field defaults, so SettleResult() means not found.
 */
package app.library

data class SettleResult(
    val found: Boolean = false,
    val playTimeMs: Long? = null,
    val endMethod: String? = null,
    val exitDetail: String? = null,
) {
    // settlePlay's names for the fields.
    val recognized: Boolean get() = found
    /**
     * reason reads endMethod, while method reads exitDetail.
     */
    val reason: String? get() = endMethod
    val whenMs: Long? get() = playTimeMs
    val method: String? get() = exitDetail
}
