/*
 * Holds one version choice's id together with its three label fields.
 */
package app.library

data class DetailVersionChoice(
    val id: String,
    val label: String,
    val labelZh: String,
    val labelEn: String,
)
