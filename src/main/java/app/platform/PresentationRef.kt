/*
 * Groups a platform, key, revision number and placeholder text into one value.
 */
package app.platform

internal data class PresentationRef(
    val platform: String,
    val key: String,
    val revision: Int,
    val placeholder: String
)
