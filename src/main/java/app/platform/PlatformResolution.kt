/*
 * Pairs an optional Fields value with a reason text, and both have defaults.
 */
package app.platform

data class PlatformResolution(
    val value: Fields? = null,
    val reason: String = ""
)
